/*
 * Checks MJShareMgr.doShare for each platform code. A missing app gives a failure result, WeChat
 * answers through its entry activity and QQ through activity results forwarded by SdkApplication,
 * each exactly once, and unknown codes send nothing. Each test starts with a fresh game and uses
 * an 8×8 PNG in a temp file as the image path. results() runs the main looper before reading,
 * since answers may be posted there.
 */
package com.dradania.share

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.os.Looper
import com.dradania.app.MJUnityActivity
import com.dradania.app.launchGame
import com.lorrobex.crosscore.wxapi.WXEntryActivity
import com.pribenia.qq.MJQQMgr
import com.pribenia.wechat.activity.MJBaseWXEntryActivity
import com.pribenia.sdk.core.app.SdkApplication
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.tauth.Tencent
import com.unity3d.player.UnityPlayer
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ShareTest {
    private lateinit var app: SdkApplication
    private lateinit var controller: ActivityController<MJUnityActivity>
    /**
     * A getter, so it always returns the current controller's activity.
     */
    private val game get() = controller.get()
    private lateinit var img: String

    @Before
    fun launch() {
        UnityPlayer.sentMessages.clear()
        // Clears a static listener that a previous test may have left set.
        MJBaseWXEntryActivity.onWXShareFinished = null
        app = RuntimeEnvironment.getApplication() as SdkApplication
        controller = launchGame()
        val file = File.createTempFile("share", ".png")
        file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        img = file.absolutePath
    }

    private fun share(platform: Int) =
        MJShareMgr.doShare("""{"sharePlatform":$platform,"imgPath":"$img","title":"T","des":"D"}""")

    private fun results(): List<String> {
        shadowOf(Looper.getMainLooper()).idle()
        return UnityPlayer.sentMessages.filter { it[1] == "OnShareResult" }.map { it[2] }
    }

    private fun installed(pkg: String) =
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg })

    @Test
    fun everyPlatformWithoutItsAppAnswersAndUnknownCodesSendNothing() {
        // Codes 1 and 2 need WeChat, 3 Weibo, and 4 and 5 QQ; 0 and 9 send nothing, so seven calls
        // give five results, with Weibo failing as -1 and the others as -500.
        for (platform in listOf(1, 2, 3, 4, 5, 0, 9)) share(platform)
        assertEquals(listOf(
            """{"code":-500,"msg":"分享失败，您没有安装微信！"}""",
            """{"code":-500,"msg":"分享失败，您没有安装微信！"}""",
            """{"code":-1,"msg":"分享失败，您没有安装微博！"}""",
            """{"code":-500,"msg":"分享失败，您没有安装QQ！"}""",
            """{"code":-500,"msg":"分享失败，您没有安装QQ！"}"""), results())
    }

    @Test
    fun weChatSessionWithAppAnswersThroughTheEntryActivityOnce() {
        installed("com.tencent.mm")
        share(1)
        // With WeChat installed, nothing is sent until the entry activity gets WeChat's response.
        assertEquals(listOf<String>(), results())
        val entry = Robolectric.buildActivity(WXEntryActivity::class.java).setup().get()
        entry.onResp(SendMessageToWX.Resp().apply { errCode = 0 })
        controller.pause().resume() // back in the game: the 360 ms check finds nothing left to report
        // 400 ms runs past the 360 ms check, so any second answer would already have been posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertEquals(listOf("""{"code":200,"msg":"分享成功"}"""), results())
    }

    @Test
    fun qqAndQzoneWithQQPresentAnswerThroughActivityResult() {
        installed("com.tencent.mobileqq")
        share(4)
        val tencent = MJQQMgr::class.java.getDeclaredField("mTencent").apply { isAccessible = true }.get(null) as Tencent
        // Code 4 passes the image as a local path; code 5 below passes it inside a list.
        assertEquals(img, tencent.lastShareParams.getString("imageLocalUrl"))
        // Request code 10103 answers the code-4 share and 10104 the code-5 share, both forwarded
        // through SdkApplication.
        app.onActivityForResult(game, 10103, Activity.RESULT_OK, Intent().putExtra(Tencent.KEY_RESPONSE, """{"ret":0}"""))
        share(5)
        assertEquals(arrayListOf(img), tencent.lastShareParams.getStringArrayList("imageUrl"))
        app.onActivityForResult(game, 10104, Activity.RESULT_CANCELED, null)
        // answered: MJQQMgr no longer listens, a late result reaches nobody
        app.onActivityForResult(game, 10103, Activity.RESULT_OK, Intent().putExtra(Tencent.KEY_RESPONSE, """{"ret":0}"""))
        // One success and one cancel; the late third result adds nothing.
        assertEquals(listOf("""{"code":200,"msg":"分享成功！"}""", """{"code":-1,"msg":"取消分享！"}"""), results())
    }
}
