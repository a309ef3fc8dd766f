/*
 * Reports install, login, registration, order and custom events to the Reyun Tracking SDK, copying
 * identifiers from CommonDataDepot into fixed param keys. onSDKInit must run first: it
 * pre-initialises and then initialises Tracking with the app key read from resources and an
 * install map of param1 to param5. The login and order methods then build maps that start with the
 * same param1 to param5 and add param6 onward from the user, role and order. Custom events pass
 * two filters, so only names event_1 to event_30 and keys param1 to param10 reach Tracking.
 */
package com.pribenia.reyun

import android.app.Application
import com.pribenia.sdk.core.app.IGameLifecycle
import com.pribenia.sdk.core.been.AppInfo
import com.pribenia.sdk.core.been.OrderInfo
import com.pribenia.sdk.core.been.UserInfo
import com.pribenia.sdk.core.depot.CommonDataDepot
import com.pribenia.sdk.core.util.ContextUtil
import com.pribenia.sdk.core.util.ResourceUtil
import com.reyun.tracking.sdk.InitParameters
import com.reyun.tracking.sdk.Tracking
import java.math.BigDecimal
import java.util.HashMap
import java.util.LinkedHashMap

object ReyunUtil : IGameLifecycle{

    /**
     * Cached app key; stays null until getAppKey first succeeds.
     */
    private var ryAppKey: String? = null
    /**
     * Looks up the string resource mj_ry_app_key once and caches it; if the lookup yields null,
     * the !! throws and the next call tries the lookup again.
     */
    fun getAppKey(): String {
        if(ryAppKey == null)
            ryAppKey = ResourceUtil.findStringByName("mj_ry_app_key")
        return ryAppKey!!
    }

    fun onSDKInit(mAppInfo: AppInfo) {

        // preInit runs before the InitParameters are built and handed to initWithKeyAndChannelId,
        // and both calls use the same key.
        Tracking.preInit(ContextUtil.getApplicationContext(), getAppKey())

        //根据平台规则，配置相应的工程参数
        val mParameter = InitParameters()
        //配置应用的APPKEY
        mParameter.appKey = getAppKey()

        //配置用户的渠道参数
        mParameter.channelId = "${mAppInfo.cid}_${mAppInfo.cid2}"

        // 有adid时作为oaid上报
        if(!CommonDataDepot.getAppInfo()!!.adid.isNullOrEmpty()) {
            // adid is reported as the oaid only when non-empty; the channel id above joins the
            // passed cid and cid2 with an underscore, so cid 10 and cid2 3 give 10_3.
            mParameter.oaid = CommonDataDepot.getAppInfo()!!.adid
        }

        // param1 to param4 are cid, cid2, iid and did, read from the stored app info, which must
        // be non-null with did set or !! throws; param5 is added only for a non-empty adid.
        val installMap = HashMap<String, Any>()
        installMap["param1"] = CommonDataDepot.getAppInfo()!!.cid
        installMap["param2"] = CommonDataDepot.getAppInfo()!!.cid2
        installMap["param3"] = CommonDataDepot.getAppInfo()!!.iid
        installMap["param4"] = CommonDataDepot.getAppInfo()!!.did!!
        if(!CommonDataDepot.getAppInfo()!!.adid.isNullOrEmpty()) {
            installMap["param5"] = CommonDataDepot.getAppInfo()!!.adid!!
        }

        // The same map instance is used for both the install and the startup params.
        mParameter.installParams = installMap

        //启动参数
        mParameter.startupParams = installMap
        // The cast needs the stored context to be an Application, which
        // SdkApplication.attachBaseContext provides by storing itself.
        Tracking.initWithKeyAndChannelId(ContextUtil.getApplicationContext() as Application, mParameter)
    }

    fun onAccountLogined(userInfo: UserInfo) {
        // Same param1 to param5 as at init, plus the uid (must be non-null) as param6 and the
        // account type as param7.
        val trackUserProperty = HashMap<String, Any>()
        trackUserProperty["param1"] = CommonDataDepot.getAppInfo()!!.cid
        trackUserProperty["param2"] = CommonDataDepot.getAppInfo()!!.cid2
        trackUserProperty["param3"] = CommonDataDepot.getAppInfo()!!.iid
        trackUserProperty["param4"] = CommonDataDepot.getAppInfo()!!.did!!
        if(!CommonDataDepot.getAppInfo()!!.adid.isNullOrEmpty()) {
            trackUserProperty["param5"] = CommonDataDepot.getAppInfo()!!.adid!!
        }
        trackUserProperty["param6"] = userInfo.uid!!
        trackUserProperty["param7"] = userInfo.acctType
        // A first join reports registration and then login; later logins report login only.
        if(userInfo.firstJoin) {
            Tracking.setRegisterWithAccountID(userInfo.uid, trackUserProperty)
        }
        Tracking.setLoginSuccessBusiness(userInfo.uid, trackUserProperty)
    }


    fun onOrderCreated(orderInfo: OrderInfo) {
        val trackUserProperty = HashMap<String, Any>()
        trackUserProperty["param1"] = CommonDataDepot.getAppInfo()!!.cid
        trackUserProperty["param2"] = CommonDataDepot.getAppInfo()!!.cid2
        trackUserProperty["param3"] = CommonDataDepot.getAppInfo()!!.iid
        trackUserProperty["param4"] = CommonDataDepot.getAppInfo()!!.did!!
        if(!CommonDataDepot.getAppInfo()!!.adid.isNullOrEmpty()) {
            trackUserProperty["param5"] = CommonDataDepot.getAppInfo()!!.adid!!
        }
        // Needs the stored user info and role info as well as the app info; a null for any of
        // them, or for payCid, skuCode or amount, makes !! throw.
        trackUserProperty["param6"] = CommonDataDepot.getUserInfo()!!.uid!!
        trackUserProperty["param7"] = CommonDataDepot.getUserInfo()!!.acctType

        val roleInfo = CommonDataDepot.getRoleInfo()!!
        trackUserProperty["param8"] = roleInfo.roleId

        trackUserProperty["param9"] = orderInfo.payCid!!
        trackUserProperty["param10"] = orderInfo.skuCode!!
        // 金额单位为分，换算为元
        val amount = BigDecimal(orderInfo.amount!!).divide(BigDecimal(100.0)).toFloat()

        // amount arrives in fen and is divided by 100 before sending, so 1999 is reported as 19.99
        // in orderInfo.currency.
        Tracking.setOrder(orderInfo.orderId, orderInfo.currency, amount, trackUserProperty)
    }

    /**
     * 是否为跟踪io上报设定的事件
     */
    private fun isTrackingIOEvent(code:String):Boolean {
        // Exact string match, so event_7 passes while event_31 or event_07 does not.
        for ( i in 1..30) {
            if(code == "event_$i")
                return true
        }
        return false
    }

    /**
     * 是否为跟踪io上报设定的事件参数
     */
    private fun isTrackingIOParam(code:String):Boolean {
        // Accepts param1 to param10 only; param0, param11 and any other spelling are rejected.
        for ( i in 1..10) {
            if(code == "param$i")
                return true
        }
        return false
    }
    /**
     * 打点事件
     */
    fun onTrackEvent(eventName:String, params: Map<String, Any>) {

        // Unsupported event names are dropped silently, without any call to Tracking.
        if(!isTrackingIOEvent(eventName))
            return

        val eventParams = LinkedHashMap<String, Any>()  //自定义的属性标签集合
        // Keys outside param1 to param10 are dropped and kept ones follow the input map's
        // iteration order; an empty result still sends the event.
        for ((key, value) in params.entries) {
            if(isTrackingIOParam(key)){
                eventParams[key] = value
            }
        }

        Tracking.setEvent(eventName, eventParams)

    }

}
