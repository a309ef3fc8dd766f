/*
 * Checks the third-party login flows that MJThirdLoginMgr runs for account types 11 (WeChat), 12
 * (QQ) and 13 (TapTap). It also checks the WeChat entry activities that turn OpenSDK responses
 * into callbacks. Before each test, the static state those flows read is cleared and a fresh game
 * activity is launched. Results are read back through sent, which polls the recorded Unity
 * messages and parses the JSON payload for one method. QQ answers go through
 * SdkApplication.onActivityForResult with request code 11101, as an activity result would.
 */
package com.dradania.thirdlogin

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.util.Base64
import com.dradania.app.MJUnityActivity
import com.dradania.app.launchGame
import com.lorrobex.crosscore.wxapi.WXEntryActivity
import com.lorrobex.crosscore.wxapi.WXPayEntryActivity
import com.pribenia.sdk.core.app.SdkApplication
import com.pribenia.sdk.core.callback.ThirdLoginCallback
import com.pribenia.sdk.core.http.FakeHttps
import com.pribenia.sdk.core.util.SharedPreferencesUtils
import com.pribenia.wechat.activity.MJBaseWXEntryActivity
import com.taptap.sdk.login.AccessToken
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.TapTapLogin
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.tauth.Tencent
import com.unity3d.player.UnityPlayer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ThirdLoginTest {
    /**
     * The cast requires the test application to be an SdkApplication.
     */
    private lateinit var app: SdkApplication
    /**
     * The controller is kept so that a test can pause and resume the game.
     */
    private lateinit var game: ActivityController<MJUnityActivity>

    @Before
    fun launch() {
        UnityPlayer.sentMessages.clear()
        // All of these are static, so a login, account or callback from an earlier test would
        // otherwise answer this one.
        TapTapLogin.signedInAccount = null
        MJBaseWXEntryActivity.onThirdLoginCallback = null
        MJBaseWXEntryActivity.onWXShareFinished = null
        MJBaseWXEntryActivity.onWXPayFinished = null
        app = RuntimeEnvironment.getApplication() as SdkApplication
        game = launchGame()
    }

    /** The messages Unity got for [method] so far, parsed, after waiting (bounded) for [count]. */
    private fun sent(method: String, count: Int = 1): List<JSONObject> {
        // The loop idles the main looper each pass so that posted answers run. It gives up after 5
        // s of real time and then returns whatever it found.
        val end = System.currentTimeMillis() + 5000
        var got: List<JSONObject>
        do {
            shadowOf(Looper.getMainLooper()).idle()
            // toList takes a copy before filtering.
            got = UnityPlayer.sentMessages.toList().filter { it[1] == method }.map {
                // Every message for the method must be addressed to MJSDKCallback.
                assertEquals("MJSDKCallback", it[0]); JSONObject(it[2])
            }
            // The loop stops once count is reached, but the returned list holds every match so
            // far, so index 1 is the second answer overall.
            if (got.size >= count) break
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
        return got
    }

    private fun qqAnswer(resultCode: Int, response: String?) {
        MJThirdLoginMgr.onThirdLogin("12")
        // The login starts first so that MJQQMgr is registered to receive this result. The
        // response extra is left out when response is null.
        app.onActivityForResult(game.get(), 11101, resultCode,
            Intent().apply { if (response != null) putExtra(Tencent.KEY_RESPONSE, response) })
    }

    @Test
    fun tapTapLoginAnswersFailOrAccountAndLogoutSignsOut() {
        // There is no account yet, so this first login gives the -500 failure.
        MJThirdLoginMgr.onThirdLogin("13")
        TapTapLogin.signedInAccount = TapTapAccount("OPEN", "UNION", "Tapper",
            AccessToken("KID", "mac", "KEY", "hmac-sha-1", setOf("public_profile")))
        MJThirdLoginMgr.onThirdLogin("13")
        MJThirdLoginMgr.onThirdLogout("13")
        // Destructuring needs at least two answers and fails if the wait ran out first.
        val (fail, ok) = sent("OnThirdLoginResult", 2)
        assertEquals("""{"acctType":13,"code":-500,"msg":"no TapTap account signed in"}""", fail.toString())
        assertEquals(200, ok.getInt("code"))
        assertEquals("OPEN", ok.getString("openId"))
        assertEquals("Tapper", ok.getString("nickName"))
        assertEquals("UNION", ok.getJSONObject("openIds").getString("unionId"))
        // accessToken is itself a JSON string, built from the AccessToken fields.
        assertEquals("KID", JSONObject(ok.getString("accessToken")).getString("kid"))
        assertEquals("""{"acctType":13,"code":200,"msg":"登出成功！"}""", sent("OnThirdLogoutResult")[0].toString())
        // Logout also clears the SDK's signed-in account.
        assertNull(TapTapLogin.signedInAccount)
    }

    @Test
    fun qqLoginAnsweredThroughActivityResultKeepsCachedNicknameWhenFetchFails() {
        // The cached nickname is stored Base64-encoded under a key that ends with the openid. On
        // login it is decoded back.
        SharedPreferencesUtils.setString("qq_nick_name_OID",
            Base64.encodeToString("小明".toByteArray(), Base64.DEFAULT))
        qqAnswer(Activity.RESULT_OK, """{"ret":0,"access_token":"TOKEN","openid":"OID"}""")
        val ok = sent("OnThirdLoginResult")[0]
        assertEquals(12, ok.getInt("acctType"))
        assertEquals(200, ok.getInt("code"))
        assertEquals("OID", ok.getString("openId"))
        assertEquals("TOKEN", ok.getString("accessToken"))
        assertEquals("小明", ok.getString("nickName"))
        // an hour on, the nickname is fetched again; an error answer keeps the cached one
        SharedPreferencesUtils.setLong("qq_login_time_OID", 0)
        // The nickname request gets this error body, so the cached value must survive.
        FakeHttps.answers["graph.qq.inv"] = """{"ret":-1,"msg":"access token invalid"}"""
        qqAnswer(Activity.RESULT_OK, """{"ret":0,"access_token":"TOKEN","openid":"OID"}""")
        assertEquals("小明", sent("OnThirdLoginResult", 2)[1].getString("nickName"))
        // The canned answers are cleared so that later tests do not get this error body.
        FakeHttps.answers.clear()
        MJThirdLoginMgr.onThirdLogout("12")
        assertEquals("""{"acctType":12,"code":200,"msg":"登出成功！"}""", sent("OnThirdLogoutResult")[0].toString())
    }

    @Test
    fun qqAnswersWithoutTokenOrOpenIdOrWithErrorFail() {
        MJThirdLoginMgr.onThirdLogout("12") // clears the session token the ret-only answer falls back to
        // Worked cases: an empty token and a ret-only answer both give -500, a nonzero ret is
        // passed through as code 100030, and a cancelled result gives -1.
        qqAnswer(Activity.RESULT_OK, """{"ret":0,"access_token":"","openid":"OID"}""")
        qqAnswer(Activity.RESULT_OK, """{"ret":0}""")
        qqAnswer(Activity.RESULT_OK, """{"ret":100030}""")
        qqAnswer(Activity.RESULT_CANCELED, null)
        val codes = sent("OnThirdLoginResult", 4).map { it.getInt("acctType") to it.getInt("code") }
        assertEquals(listOf(12 to -500, 12 to -500, 12 to 100030, 12 to -1), codes)
        // Each answer unregistered MJQQMgr: a late result reaches nobody.
        app.onActivityForResult(game.get(), 11101, Activity.RESULT_CANCELED, null)
        // sent returns after one idle because four answers already exist, so a fifth answer posted
        // by the late result would have been counted.
        assertEquals(4, sent("OnThirdLoginResult").size)
    }

    @Test
    fun weChatLoginWithoutAppIsNotInstalledAndLogoutSucceeds() {
        MJThirdLoginMgr.onThirdLogin("11")
        MJThirdLoginMgr.onThirdLogout("11")
        // WeChat is not installed, so login fails with -500 while logout still answers 200.
        assertEquals(listOf(11 to -500), sent("OnThirdLoginResult").map { it.getInt("acctType") to it.getInt("code") })
        assertEquals("""{"acctType":11,"code":200,"msg":"登出成功！"}""", sent("OnThirdLogoutResult")[0].toString())
    }

    @Test
    fun weChatLoginLeftUnansweredIsCancelledOnceAfterReturningToTheGame() {
        // With WeChat installed, the login goes out to the app and waits for an answer.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })
        MJThirdLoginMgr.onThirdLogin("11")
        // Pausing and resuming is how the game looks after coming back from WeChat. The looper is
        // idled 400 ms each time so that any delayed cancel can run.
        game.pause().resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        game.pause().resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        // Two returns still give a single -1 answer.
        assertEquals(listOf(11 to -1), sent("OnThirdLoginResult").map { it.getInt("acctType") to it.getInt("code") })
    }

    @Test
    fun entryActivitiesTurnSharePayAndAuthResponsesIntoCallbacksAndFinish() {
        val got = mutableListOf<String>()
        val entry = Robolectric.buildActivity(WXEntryActivity::class.java).setup().get()
        val payEntry = Robolectric.buildActivity(WXPayEntryActivity::class.java).setup().get()
        fun share(err: Int) {
            // Each helper installs a new callback just before its response. The auth callback is
            // cleared once it has been used.
            MJBaseWXEntryActivity.onWXShareFinished = { c, _ -> got += "share $c" }
            entry.onResp(SendMessageToWX.Resp().apply { errCode = err })
        }
        fun pay(err: Int) {
            MJBaseWXEntryActivity.onWXPayFinished = { c, _ -> got += "pay $c" }
            payEntry.onResp(PayResp().apply { errCode = err })
        }
        fun auth(err: Int) {
            MJBaseWXEntryActivity.onThirdLoginCallback = object : ThirdLoginCallback {
                override fun onSuccess(acctType: Byte, openId: String, accessToken: String, nickName: String?, openIds: Map<String, String>?) { got += "auth ok $acctType $accessToken" }
                override fun onFail(acctType: Byte, code: Int, msg: String) { got += "auth fail $code" }
                override fun onCancel(acctType: Byte) { got += "auth cancel" }
            }
            entry.onResp(SendAuth.Resp().apply { errCode = err; code = "CODE" })
        }
        share(0); share(-2); pay(0); pay(-1); pay(-2); pay(-5)
        auth(0); auth(-2); auth(-4); auth(-6)
        entry.onResp(SendMessageToWX.Resp()) // nothing pending: answered to nobody
        // Worked mapping: share 0 gives 200 and -2 stays -2. Pay 0 gives 200, -1 gives 10001, -2
        // gives -1 and -5 gives 10002. Auth 0 succeeds with acctType 11 and the auth code as the
        // token. Auth -2 and -4 both cancel, and -6 fails with -6.
        assertEquals(listOf("share 200", "share -2", "pay 200", "pay 10001", "pay -1", "pay 10002",
            "auth ok 11 CODE", "auth cancel", "auth cancel", "auth fail -6"), got)
        // Both entry activities finish after handling responses.
        assertTrue(entry.isFinishing && payEntry.isFinishing)
        assertNull(MJBaseWXEntryActivity.onThirdLoginCallback)
    }
}
