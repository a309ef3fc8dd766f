/*
 * Checks, under Robolectric, how the channel and store managers answer Unity. Each test drives
 * MJChannelMgr or MJStoreMgr through its public calls. It then compares the messages recorded on
 * UnityPlayer.sentMessages with exact strings, and sometimes also the BSGameSdk lines printed to
 * System.out. setUp launches the game and resets the static state that tests share, so each test
 * sees only its own traffic. Channel 8 is expected to reach BSGameSdk and channel 3 to stay
 * silent. The store tests cover SKU parsing, pay answers per payCid, price display and app-pay
 * support per installed package.
 */
package com.dradania.store

import android.app.Activity
import android.content.pm.PackageInfo
import android.os.Looper
import com.bsgamesdk.android.BSGameSdk
import com.dradania.app.launchGame
import com.dradania.mgr.MJChannelMgr
import com.unity3d.player.UnityPlayer
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChannelAndStoreTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        // The activity is kept so that the Bilibili test can check that exitGame finished it.
        activity = launchGame().get()
        // These values are static and outlive a test, so an account or paid flag left by an
        // earlier test would change the expected login and pay answers.
        BSGameSdk.testAccount = null
        BSGameSdk.testPayPaid = false
        UnityPlayer.sentMessages.clear()
    }

    /**
     * Each recorded message is an array: index 1 is the method and index 2 the payload, joined by
     * a space. Index 0 is not compared here.
     */
    private fun sent() = UnityPlayer.sentMessages.map { it[1] + " " + it[2] }

    // What the Bilibili SDK stand-in printed while block ran.
    private fun sdkCalls(block: () -> Unit): List<String> {
        val out = ByteArrayOutputStream()
        val old = System.out
        // Autoflush is on, so every println reaches the buffer before it is read.
        System.setOut(PrintStream(out, true))
        // The finally block restores System.out even when block throws, so later output is not
        // captured.
        try { block() } finally { System.setOut(old) }
        return out.toString().lines().filter { it.startsWith("BSGameSdk.") }
    }

    /**
     * The order matters because it yields the five expected answers in sequence: init, a login
     * with no account (fails), a login with an account (succeeds), then logout and delete account.
     */
    private fun allChannelCalls(exit: Boolean) {
        MJChannelMgr.doChannelSDKInit()
        MJChannelMgr.doChannelSDKLogin()
        // These three values come back as uid, username and access_token in the successful login
        // payload.
        BSGameSdk.testAccount = BSGameSdk.Account("42", "bili", "tok")
        MJChannelMgr.doChannelSDKLogin()
        // The account is cleared again so that logout and later steps run with no signed-in
        // account.
        BSGameSdk.testAccount = null
        MJChannelMgr.doChannelSDKLogout()
        MJChannelMgr.doChannelDeleteAccount()
        // exitGame posts System.exit(0) 360 ms ahead on the main looper: the looper is not advanced after this.
        if (exit) MJChannelMgr.doChannelSDKExitGame()
    }

    @Test
    fun bilibiliChannelAnswersUnity() {
        MJChannelMgr.setCid("8")
        val calls = sdkCalls { allChannelCalls(exit = true) }
        assertEquals(listOf(
            """OnChannelSDKInitResult {"code":200,"msg":"初始化成功"}""",
            """OnChannelLoginResult {"code":7001,"msg":"no account signed in"}""",
            """OnChannelLoginResult {"code":200,"msg":"登录成功","uid":"42","username":"bili","access_token":"tok"}""",
            """OnChannleLogoutResult {"code":200,"msg":"登出成功"}""",
            """OnDeleteAccountResult {"code":200,"msg":"注销成功"}"""), sent())
        // containsAll checks only that these two calls happened; other BSGameSdk lines may also
        // appear.
        assertTrue(calls.containsAll(listOf("BSGameSdk.setAccountListener()", "BSGameSdk.exit()")))
        // The activity is already finishing even though the delayed System.exit never runs.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun otherChannelSendsNothing() {
        MJChannelMgr.setCid("3")
        // With channel 3 even exitGame prints no BSGameSdk line.
        assertEquals(emptyList<String>(), sdkCalls { allChannelCalls(exit = true) })
        assertEquals(emptyList<String>(), sent())
    }

    @Test
    fun serverSkusReachUnityAndBilibiliPayAnswers() {
        // The number before the -_- separator becomes MJStoreMgr.skVer, which is why the pay
        // answer below carries skVer 3. The JSON array after it becomes the SKU list.
        MJStoreMgr.onServerSkus("""3-_-[{"goodsId":"g1","skuName":"Coins","amount":600,"currency":"CNY","gameCoins":60},{"goodsId":"g2","amount":1200,"gameCoins":120}]""")
        MJStoreMgr.onStoreSkus()
        // Each SKU gains skuType 0. Fields missing from the input, such as skuName and currency
        // for g2, stay missing.
        assertEquals(listOf("""OnStoreSkus [{"goodsId":"g1","skuName":"Coins","skuType":0,"amount":600,"currency":"CNY","gameCoins":60},""" +
            """{"goodsId":"g2","skuType":0,"amount":1200,"gameCoins":120}]"""), sent())

        MJChannelMgr.setCid("8")
        MJChannelMgr.doChannelSDKInit()
        // The init answer is dropped so that only the pay answer is compared.
        UnityPlayer.sentMessages.clear()
        val calls = sdkCalls {
            MJStoreMgr.launchStorePay("""{"payCid":5,"goodsId":"g2","uid":"7","amount":1200,"currency":"CNY","orderId":"o9","skuCode":"c2","skuName":"Pack"}""")
        }
        // testPayPaid is false after setUp, so the answer is code 8001. The order's own fields
        // follow the result fields unchanged.
        assertEquals(listOf("""OnStorePayResult {"skVer":3,"code":8001,"msg":"order not paid","purchaseData":"","purchaseSign":"",""" +
            """"payCid":5,"goodsId":"g2","uid":"7","amount":1200,"currency":"CNY","orderId":"o9","skuCode":"c2","skuName":"Pack"}"""), sent())
        // Worked mapping: amount 1200 becomes total_fee, orderId o9 becomes out_trade_no and
        // skuName Pack becomes subject. game_money=120 is not in the order: it is the gameCoins of
        // g2 from the SKU list loaded above.
        assertTrue(calls.single(), calls.single().contains("total_fee=1200, game_money=120, out_trade_no=o9, subject=Pack"))
        MJStoreMgr.removeOrder("{}")
    }

    @Test
    fun alipayAndWeChatPayAnswerUnity() {
        // skVer is static, so the test reads whatever value is current instead of assuming one.
        val v = MJStoreMgr.skVer
        // Under Robolectric the clock is < 3 s, so the Alipay SDK's repeat guard answers 5000 (memo "重复请求") at once.
        MJStoreMgr.launchStorePay("""{"payCid":3,"goodsId":"g1","orderId":"o1","orderInfo":"app_id=1&sign=x"}""")
        // The Alipay answer arrives asynchronously. The loop idles the main looper every 20 ms
        // until a message appears, for at most 5 s.
        val end = System.currentTimeMillis() + 5000
        while (UnityPlayer.sentMessages.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // WeChat is not installed: the OpenSDK's sendReq refuses the PayReq.
        MJStoreMgr.launchStorePay("""{"payCid":1,"orderId":"o2","payload":{"appid":"a","partnerid":"p","prepayid":"pp","package":"k","noncestr":"n","timestamp":"1","sign":"s"}}""")
        // The Alipay result status fills both code and msg, and its memo goes to purchaseSign.
        // Orders without an amount get "amount":0.
        assertEquals(listOf(
            """OnStorePayResult {"skVer":$v,"code":5000,"msg":"5000","purchaseData":"","purchaseSign":"重复请求",""" +
                """"payCid":3,"goodsId":"g1","amount":0,"orderId":"o1","orderInfo":"app_id=1&sign=x"}""",
            """OnStorePayResult {"skVer":$v,"code":-1,"msg":"调用微信支付接口失败！","purchaseData":"","purchaseSign":"","payCid":1,""" +
                """"payload":{"appid":"a","partnerid":"p","prepayid":"pp","package":"k","noncestr":"n","timestamp":"1","sign":"s"},"amount":0,"orderId":"o2"}"""),
            sent())
    }

    @Test
    fun goodsDisplayPriceAndCurrencyFallBack() {
        val g = MJGoods().apply { currency = "CNY" }
        // amount is in hundredths: 12345 gives "123.45", 100000 gives "1,000" (grouped, trailing
        // zeros dropped), 1050 gives "10.5" and 0 gives "0".
        assertEquals(listOf("123.45", "1,000", "10.5", "0"), listOf(12345, 100000, 1050, 0).map { g.amount = it; g.displayPrice })
        // A set displayPrice replaces the computed one.
        g.displayPrice = "¥6"
        assertEquals("¥6", g.displayPrice)
        // displayCurrency falls back to currency until it is set.
        assertEquals("CNY", g.displayCurrency)
        g.displayCurrency = "元"
        assertEquals("元", g.displayCurrency)
    }

    @Test
    fun appPayIsSupportedPerInstalledApp() {
        val ids = listOf("3", "1", "5")
        // None of the three pay ids count as supported while no matching app is installed.
        assertEquals(listOf(false, false, false), ids.map { MJStoreMgr.isSupportAppPay(it) })
        for (pkg in listOf("hk.alipay.wallet", "com.tencent.mm")) {
            shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg })
        }
        // Installing the two packages turns on ids 3 and 1, but id 5 stays unsupported.
        assertEquals(listOf(true, true, false), ids.map { MJStoreMgr.isSupportAppPay(it) })
    }

    @Test
    fun serverSkusWithoutSeparatorThrowsAndKeepsTheList() {
        MJStoreMgr.onServerSkus("""2-_-[{"goodsId":"g1"}]""")
        val kept = MJStoreMgr.skuList
        // Without the separator the whole text is parsed as the version number, which throws.
        assertThrows(NumberFormatException::class.java) { MJStoreMgr.onServerSkus("""[{"goodsId":"g2"}]""") }
        // The identity check shows that the failed parse left the earlier list object in place.
        assertTrue(kept === MJStoreMgr.skuList)
    }
}
