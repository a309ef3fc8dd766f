/*
 * Forwards the game SDK's lifecycle events to the SolarEngine analytics SDK: SDK start-up, account
 * login and registration, order creation, and a whitelisted set of custom events. Each report
 * builds a JSONObject with numbered keys, filled from the app, user and role info held in
 * CommonDataDepot, so that info must be stored before these callbacks run or the !! calls throw.
 * The SolarEngine app key is read once from string resources and cached in ryAppKey for every
 * later call. onSDKInit configures and initialises the SolarEngine singleton, and the other
 * methods report through that same instance.
 */
package com.pribenia.reli

import com.pribenia.sdk.core.app.IGameLifecycle
import com.pribenia.sdk.core.been.AppInfo
import com.pribenia.sdk.core.been.OrderInfo
import com.pribenia.sdk.core.been.UserInfo
import com.pribenia.sdk.core.constant.MJPayChannel
import com.pribenia.sdk.core.depot.CommonDataDepot
import com.pribenia.sdk.core.util.ContextUtil
import com.pribenia.sdk.core.util.MJLog
import com.pribenia.sdk.core.util.ResourceUtil
import com.pribenia.sdk.core.util.SharedPreferencesUtils
import com.reyun.plugin.oaid.GetOaidManager
import com.reyun.solar.engine.OnAttributionListener
import com.reyun.solar.engine.SolarEngineConfig
import com.reyun.solar.engine.SolarEngineManager
import com.reyun.solar.engine.infos.SELoginEventModel
import com.reyun.solar.engine.infos.SEOrderEventModel
import com.reyun.solar.engine.infos.SERegisterEventModel
import java.math.BigDecimal
import org.json.JSONObject

object ReLiUtil  : IGameLifecycle {

    /**
     * Compared with AppInfo.cid to choose which app-key string resource is read.
     */
    private const val BILIBILI_CID = 8

    private var ryAppKey: String? = null

    /**
     * Resolved lazily: the first access picks the resource by the cid stored at that moment and
     * caches it, so a later cid change does not switch the key.
     */
    private val appKey: String
        get() {
            if (ryAppKey == null) {
                ryAppKey = if (CommonDataDepot.getAppInfo()!!.cid == BILIBILI_CID) {
                    ResourceUtil.findStringByName("mj_bilibili_rl_app_key")
                } else {
                    ResourceUtil.findStringByName("mj_rl_app_key")
                }
            }
            return ryAppKey!!
        }

    fun onSDKInit(mAppInfo: AppInfo) {
        // The channel label joins both channel ids, so cid 8 and cid2 3 give "8_3".
        SolarEngineManager.getInstance().setChannel("${mAppInfo.cid}_${mAppInfo.cid2}")
        // preInit receives the same key as initialize below and runs before the config is built.
        SolarEngineManager.getInstance().preInit(ContextUtil.applicationContext, appKey)

        val builder = SolarEngineConfig.Builder()
        // SolarEngine logging is turned on only when the SDK's own logging is enabled.
        if (MJLog.IsLogEnable()) {
            builder.logEnabled()
        }
        val config: SolarEngineConfig = builder.build()
        config.setOnAttributionListener(object : OnAttributionListener {
            override fun onAttributionSuccess(attribution: JSONObject) {
                MJLog.i("获取归因结果成功: $attribution")
            }

            override fun onAttributionFail(errorCode: Int) {
                MJLog.i("获取归因结果失败： $errorCode")
            }
        })
        // The OAID is set before initialisation and again in the success callback; a null or empty
        // adid leaves it unset both times.
        if (!mAppInfo.adid.isNullOrEmpty()) {
            GetOaidManager.getInstance().setOaid(mAppInfo.adid)
        }
        // Callback code 0 means success; any other code is only logged.
        SolarEngineManager.getInstance().initialize(ContextUtil.applicationContext, appKey, config) { code ->
            if (code == 0) {
                MJLog.i("初始化热力sdk成功 appKey = $appKey")
                // 设置开发者自有的OAID值
                if (!mAppInfo.adid.isNullOrEmpty()) {
                    GetOaidManager.getInstance().setOaid(mAppInfo.adid)
                }
                val distinctId = SolarEngineManager.getInstance().distinctId
                // Stores the SolarEngine distinct id under the key "tid" in shared preferences.
                SharedPreferencesUtils.setString("tid", distinctId)
                MJLog.i("_distinct_id  = $distinctId")
            } else {
                MJLog.i("初始化热力sdk失败 code = $code")
            }
        }
    }

    /**
     * A first-time account sends a register event and then the login event, and both carry the
     * same parameter object.
     */
    fun onAccountLogined(userInfo: UserInfo) {
        SolarEngineManager.getInstance().login(userInfo.uid)
        val obj = JSONObject()
        // param1 to param7 are read from the stored app and user info rather than from the
        // userInfo argument, which supplies only the login uid; param5 is left out when adid is
        // null or empty.
        obj.put("param1", CommonDataDepot.getAppInfo()!!.cid)
        obj.put("param2", CommonDataDepot.getAppInfo()!!.cid2)
        obj.put("param3", CommonDataDepot.getAppInfo()!!.iid)
        obj.put("param4", CommonDataDepot.getAppInfo()!!.did)
        if (!CommonDataDepot.getAppInfo()!!.adid.isNullOrEmpty()){
            obj.put("param5", CommonDataDepot.getAppInfo()!!.adid)
        }
        obj.put("param6", CommonDataDepot.getUserInfo()!!.uid!!)
        obj.put("param7", CommonDataDepot.getUserInfo()!!.acctType)
        if (userInfo.firstJoin){
            // 创建注册事件模型 --注册类事件
            val model = SERegisterEventModel("MJAccount", "success", obj)
            SolarEngineManager.getInstance().trackAppRegister(model)
        }
        // 创建登录事件模型 --登录类事件
        val model = SELoginEventModel("MJAccount", "success", obj)
        SolarEngineManager.getInstance().trackAppLogin(model)
    }

    /**
     * 订单
     */
    fun onOrderCreated(orderInfo: OrderInfo) {
        val obj = JSONObject()
        obj.put("param1", CommonDataDepot.getAppInfo()!!.cid)
        obj.put("param2", CommonDataDepot.getAppInfo()!!.cid2)
        obj.put("param3", CommonDataDepot.getAppInfo()!!.iid)
        obj.put("param4", CommonDataDepot.getAppInfo()!!.did)
        if (!CommonDataDepot.getAppInfo()!!.adid.isNullOrEmpty()){
            obj.put("param5", CommonDataDepot.getAppInfo()!!.adid)
        }
        obj.put("param6", CommonDataDepot.getUserInfo()!!.uid!!)
        obj.put("param7", CommonDataDepot.getUserInfo()!!.acctType)
        // Order events add the role id as param8, then the pay channel and sku as param9 and
        // param10.
        obj.put("param8", CommonDataDepot.getRoleInfo()!!.roleId)

        obj.put("param9", orderInfo.payCid!!)
        obj.put("param10", orderInfo.skuCode!!)

        // The amount is divided by 100, so 648 becomes 6.48; division by 100 always gives a
        // terminating decimal, so divide needs no rounding mode.
        val total = BigDecimal(orderInfo.amount!!).divide(BigDecimal(100)).toDouble()
        // pay channel ids are compared as bytes
        val payCid = orderInfo.payCid!!.toByte()
        // Known channels map to fixed labels; any other id becomes "payType_" plus the raw id, for
        // example "payType_7".
        val payType: String = when {
            payCid == MJPayChannel.PAY_CHANNEL_ALIPAY.payCid -> {
                "alipay"
            }
            payCid == MJPayChannel.PAY_CHANNEL_WECHAT.payCid -> {
                "weixin"
            }
            payCid == MJPayChannel.PAY_CHANNEL_BILIBILI.payCid -> {
                "bili"
            }
            else -> {
                "payType_" + orderInfo.payCid
            }
        }
        val model = SEOrderEventModel(orderInfo.orderId, total, orderInfo.currency, payType, "created", obj)
        SolarEngineManager.getInstance().trackOrder(model)
    }

    /**
     * True only for the exact names event_1 through event_30, so "event_01" and "event_31" both
     * fail.
     */
    private fun isTrackingIOEvent(eventName: String): Boolean {
        for (i in 1..30) {
            if (eventName == "event_$i") {
                return true
            }
        }
        return false
    }

    /**
     * Accepts only the exact keys param1 through param10, so "param11" and "Param1" are rejected.
     */
    private fun isTrackingIOParam(key : String): Boolean {
        for (i in 1..10) {
            if (key == "param$i") {
                return true
            }
        }
        return false
    }

    fun onTrackEvent(eventName: String, params: Map<String, Any?>) {
        // Events outside the whitelist are dropped without any log, and kept events lose every
        // parameter whose key is not param1 to param10.
        if (isTrackingIOEvent(eventName)){
            SolarEngineManager.getInstance().track(eventName, JSONObject(params.filter { isTrackingIOParam(it.key) }))
        }
    }
}
