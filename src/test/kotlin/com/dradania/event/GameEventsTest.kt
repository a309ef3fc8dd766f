/*
 * Drives MJUnityEventMgr with the JSON Unity sends, then checks what reaches the recording
 * SolarEngine and Tracking classes, the data depot and Unity's message list. setUp launches the
 * game and empties the recorded lists, the OAID and ReLiUtil's app key, so each test starts from
 * the same state. login() replays init, account login and role creation, which the order and
 * tracking tests rely on.
 */
package com.dradania.event

import com.dradania.app.launchGame
import com.dradania.mgr.MJChannelMgr
import com.dradania.util.UnityUtil
import com.pribenia.reli.ReLiUtil
import com.pribenia.reyun.ReyunUtil
import com.pribenia.sdk.core.been.AppInfo
import com.pribenia.sdk.core.been.OrderInfo
import com.pribenia.sdk.core.been.UserInfo
import com.pribenia.sdk.core.depot.CommonDataDepot
import com.pribenia.sdk.core.util.GsonUtil
import com.pribenia.sdk.core.util.SharedPreferencesUtils
import com.reyun.plugin.oaid.GetOaidManager
import com.reyun.solar.engine.SolarEngineManager
import com.reyun.solar.engine.infos.SELoginEventModel
import com.reyun.solar.engine.infos.SEOrderEventModel
import com.reyun.solar.engine.infos.SERegisterEventModel
import com.reyun.tracking.sdk.Tracking
import com.unity3d.player.UnityPlayer
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GameEventsTest {
    /**
     * A shared instance whose recorded events and settings persist between tests, hence the clears
     * in setUp.
     */
    private val se = SolarEngineManager.getInstance()
    /**
     * cid 3 and cid2 5 give the channel "3_5", and adid becomes the OAID.
     */
    private val app = """{"cid":3,"cid2":5,"iid":"i1","did":"d1","adid":"oa1"}"""
    private val role = """{"uid":"u1","serverId":"s1","serverName":"S1","roleId":"r1","roleName":"Hero"}"""

    @Before
    fun setUp() {
        launchGame()
        UnityPlayer.sentMessages.clear()
        se.events.clear()
        Tracking.events.clear()
        GetOaidManager.getInstance().oaid = null
        // Resets a private field by reflection so an app key set by an earlier test cannot carry
        // over.
        ReLiUtil::class.java.getDeclaredField("ryAppKey").apply { isAccessible = true }.set(ReLiUtil, null)
    }

    private fun login() {
        MJUnityEventMgr.OnSDKInit(app)
        MJUnityEventMgr.OnAccountLogined("""{"uid":"u1","acctType":2,"firstJoin":true}""")
        MJUnityEventMgr.OnRoleCreated(role)
    }

    /**
     * Returns the last event cast to an order model; any other kind of last event fails the cast.
     */
    private fun order(payCid: Int, amount: Int): SEOrderEventModel {
        MJUnityEventMgr.OnOrderCreated("""{"payCid":$payCid,"skuCode":"sku1","amount":$amount,"currency":"CNY","orderId":"o1"}""")
        return se.events.last() as SEOrderEventModel
    }

    /**
     * Clears first so only this call's events are returned, each as its name followed by its
     * properties text.
     */
    private fun track(json: String): List<Any> {
        se.events.clear()
        MJUnityEventMgr.OnTrackEvent(json)
        return se.events.map { (it as SolarEngineManager.CustomEvent).eventName + " " + it.properties }
    }

    @Test
    fun unityEventsReachSolarEngineAndTheDepot() {
        MJUnityEventMgr.OnSDKInit(app)
        // Both calls run before the assertions, so their combined effect is what is checked.
        MJUnityEventMgr.OnSDKInited("{}")
        assertEquals("3_5", se.channel)
        assertEquals("rl_app_key", se.preInitAppKey)
        assertEquals("rl_app_key", se.appKey)
        assertEquals("oa1", GetOaidManager.getInstance().oaid)
        // The SDK's distinct id must also be stored under the shared-preference key tid.
        assertEquals(se.distinctId, SharedPreferencesUtils.getString("tid"))

        MJUnityEventMgr.OnAccountLogined("""{"uid":"u1","acctType":2,"firstJoin":true}""")
        assertEquals("u1", CommonDataDepot.userInfo!!.uid)
        assertEquals("u1", se.accountId)
        // A first join gives a register event before the login event, both carrying the app fields
        // param1–param5 followed by uid and account type.
        val register = se.events[0] as SERegisterEventModel
        val login = se.events[1] as SELoginEventModel
        assertEquals("MJAccount success", "${login.loginType} ${login.loginStatus}")
        assertEquals("""{"param1":3,"param2":5,"param3":"i1","param4":"d1","param5":"oa1","param6":"u1","param7":2}""",
            register.customProperties.toString())
        assertEquals(register.customProperties.toString(), login.customProperties.toString())

        MJUnityEventMgr.OnRoleCreated(role)
        // An update with a new name replaces the stored role, which later order events read.
        MJUnityEventMgr.OnRoleUpdated(role.replace("Hero", "Hero2"))
        assertEquals("Hero2", CommonDataDepot.roleInfo!!.roleName)

        // Amount is in fen, so 648 becomes 6.48, and payCid 3 maps to alipay.
        val o = order(3, 648)
        assertEquals("o1 6.48 CNY alipay created", "${o.orderId} ${o.payAmount} ${o.currencyType} ${o.payType} ${o.status}")
        // param8 is the role id, param9 the payCid and param10 the sku.
        assertEquals("r1 3 sku1", "${o.customProperties["param8"]} ${o.customProperties["param9"]} ${o.customProperties["param10"]}")

        // Null property values are dropped, so param2 is absent from the event.
        assertEquals(listOf("""event_3 {"param1":"a"}"""),
            track("""{"eventName":"event_3","eventInfo":{"param1":"a","param2":null}}"""))
        // None of these events sends anything back to Unity.
        assertTrue(UnityPlayer.sentMessages.isEmpty())
    }

    @Test
    fun reyunReportsToTrackingIO() {
        CommonDataDepot.appInfo = GsonUtil.fromJson(app, AppInfo::class.java)
        // Tracking init gets the app key, channel 3_5 and the OAID, with identical install and
        // startup params.
        ReyunUtil.onSDKInit(CommonDataDepot.appInfo!!)
        val p = Tracking.initParameters
        assertEquals("ry_app_key ry_app_key 3_5 oa1", "${Tracking.preInitAppKey} ${p.appKey} ${p.channelId} ${p.oaid}")
        assertEquals(mapOf("param1" to 3, "param2" to 5, "param3" to "i1", "param4" to "d1", "param5" to "oa1"), p.installParams)
        assertEquals(p.installParams, p.startupParams)

        val user = GsonUtil.fromJson("""{"uid":"u1","acctType":2,"firstJoin":true}""", UserInfo::class.java)
        CommonDataDepot.userInfo = user
        ReyunUtil.onAccountLogined(user)
        // With firstJoin false the second login adds only a login, so register appears once.
        user.firstJoin = false
        ReyunUtil.onAccountLogined(user)
        assertEquals(listOf("register u1", "login u1", "login u1"), Tracking.events.map { it.kind + " " + it.name })
        assertEquals("u1 2", "${Tracking.events[0].params["param6"]} ${Tracking.events[0].params["param7"]}")

        MJUnityEventMgr.OnRoleCreated(role)
        // payCid 5 shows up as param9, and 648 fen becomes 6.48 as in the SolarEngine path.
        ReyunUtil.onOrderCreated(GsonUtil.fromJson("""{"payCid":5,"skuCode":"sku1","amount":648,"currency":"CNY","orderId":"o1"}""", OrderInfo::class.java))
        val o = Tracking.events.last()
        assertEquals("order o1 CNY 6.48 r1 5 sku1", "${o.kind} ${o.name} ${o.currency} ${o.amount} ${o.params["param8"]} ${o.params["param9"]} ${o.params["param10"]}")

        Tracking.events.clear()
        ReyunUtil.onTrackEvent("event_31", mapOf("param1" to 1))
        // event_31 is dropped entirely, and of event_1's params only param10 falls within
        // param1–param10.
        ReyunUtil.onTrackEvent("event_1", mapOf("param10" to 1, "param11" to 2, "param0" to 3))
        assertEquals(listOf("event_1 {param10=1}"), Tracking.events.map { it.name + " " + it.params })
    }

    @Test
    fun unityUtilSendsStringsAsIsOthersAsJsonNullAsEmpty() {
        UnityUtil.sendMessageToUnity("M1", "a\"b")
        // The expected JSON keeps <&> unescaped, and the String keeps its quote as it is.
        UnityUtil.sendMessageToUnity("M2", mapOf("k" to 1, "s" to "<&>"))
        // null becomes an empty message, so the joined text ends with a space.
        UnityUtil.sendMessageToUnity("M3", null)
        assertEquals(listOf("MJSDKCallback M1 a\"b", "MJSDKCallback M2 {\"k\":1,\"s\":\"<&>\"}", "MJSDKCallback M3 "),
            UnityPlayer.sentMessages.map { it.joinToString(" ") })
    }

    @Test
    fun onlyEvent1To30AndParam1To10AreTracked() {
        login()
        // The name must be event_ followed by 1–30: 31, 0 and a capital E are all dropped.
        assertEquals(emptyList<Any>(), track("""{"eventName":"event_31","eventInfo":{"param1":"a"}}"""))
        assertEquals(emptyList<Any>(), track("""{"eventName":"event_0"}"""))
        assertEquals(emptyList<Any>(), track("""{"eventName":"Event_1"}"""))
        // Keys outside param1–param10, such as param0, param11 and p1, are removed.
        assertEquals(listOf("""event_30 {"param10":1}"""),
            track("""{"eventName":"event_30","eventInfo":{"param10":1,"param11":2,"param0":3,"p1":4}}"""))
        // An event without eventInfo is still sent, with empty properties.
        assertEquals(listOf("event_1 {}"), track("""{"eventName":"event_1"}"""))
    }

    @Test
    fun orderAmountIsFenToYuanAndPayTypeFollowsPayCid() {
        login()
        // 1 fen gives 0.01, and payCid 1 maps to weixin.
        assertEquals("0.01 weixin", order(1, 1).let { "${it.payAmount} ${it.payType}" })
        // 100050 fen gives 1000.5, and payCid 5 maps to bili.
        assertEquals("1000.5 bili", order(5, 100050).let { "${it.payAmount} ${it.payType}" })
        // An unmapped payCid falls back to payType_ plus the number; 600 fen gives 6.0.
        assertEquals("6.0 payType_2", order(2, 600).let { "${it.payAmount} ${it.payType}" })
    }

    @Test
    fun roleEventsReachBilibiliOnlyForCid8() {
        // cid 8 selects the Bilibili channel before channel init.
        MJChannelMgr.setCid("8")
        MJChannelMgr.doChannelSDKInit()
        val out = ByteArrayOutputStream()
        val old = System.out
        // The BSGameSdk used here prints each call, so standard output is captured and then
        // filtered by prefix.
        System.setOut(PrintStream(out, true))
        try {
            MJUnityEventMgr.OnSDKInit(app.replace("\"cid\":3", "\"cid\":8"))
            MJUnityEventMgr.OnRoleCreated(role)
            MJUnityEventMgr.OnRoleLogined(role)
            // An update produces no Bilibili call; only creation and role login appear in the
            // expected list.
            MJUnityEventMgr.OnRoleUpdated(role)
            // Switching back to cid 3 stops role events from reaching Bilibili, so this second
            // creation adds no call.
            MJUnityEventMgr.OnSDKInit(app)
            MJUnityEventMgr.OnRoleCreated(role)
        } finally {
            System.setOut(old)
        }
        // The cid 8 init picks the bilibili-prefixed app key.
        assertEquals("bilibili_rl_app_key", se.appKey)
        val calls = out.toString().lines().filter { it.startsWith("BSGameSdk.") }
        assertEquals(listOf("BSGameSdk.createRole(roleName=Hero, roleId=r1)",
            "BSGameSdk.notifyZone(serverId=s1, serverName=S1, roleId=r1, roleName=Hero)"), calls)
    }
}
