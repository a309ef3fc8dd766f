/*
 * Static entry points, marked @JvmStatic so Java callers can reach them as plain static methods.
 * Each takes a JSON string, turns it into an SDK bean with GsonUtil, logs it and stores app, user
 * or role data in CommonDataDepot as shared state. ReLiUtil receives init, login, order and track
 * events, while role events go to BilibiliUtil only on one channel id. OnSDKInit must run before
 * the role callbacks, because they read appInfo with !! and throw if it is still null.
 */
package com.dradania.event

import android.util.Log

import com.pribenia.bilibili.BilibiliUtil
import com.pribenia.reli.ReLiUtil
import com.pribenia.sdk.core.been.AppInfo
import com.pribenia.sdk.core.been.OrderInfo
import com.pribenia.sdk.core.been.RoleInfo
import com.pribenia.sdk.core.been.TrackEventInfo
import com.pribenia.sdk.core.been.UserInfo
import com.pribenia.sdk.core.depot.CommonDataDepot
import com.pribenia.sdk.core.util.GsonUtil
import com.pribenia.sdk.core.util.MJLog

import org.json.JSONException

object MJUnityEventMgr
{
    // Role callbacks call BilibiliUtil only when appInfo.cid equals this value.
    private const val BILIBILI_CID = 8

    @JvmStatic
    fun OnSDKInit(infoJson: String)
    {
        // Stored first because the ReLiUtil call below reads it back from the depot with !!.
        CommonDataDepot.appInfo = GsonUtil.fromJson(infoJson, AppInfo::class.java)

        MJLog.d("OnSDKInit：" + infoJson)

        ReLiUtil.onSDKInit(CommonDataDepot.appInfo!!)
    }

    @JvmStatic
    fun OnSDKInited(initedJson: String)
    {
        MJLog.d("OnSDKInited：" + initedJson)
    }

    @JvmStatic
    @Throws(JSONException::class)
    fun OnAccountLogined(loginJson: String)
    {
        MJLog.d("OnAccountLogined：" + loginJson)

        // Replaces any user stored by an earlier login before ReLiUtil is told.
        CommonDataDepot.userInfo = GsonUtil.fromJson(loginJson, UserInfo::class.java)
        ReLiUtil.onAccountLogined(CommonDataDepot.userInfo!!)
    }

    @JvmStatic
    fun OnRoleCreated(roleJson: String)
    {
        CommonDataDepot.roleInfo = GsonUtil.fromJson(roleJson, RoleInfo::class.java)
        MJLog.d("OnRoleCreated：" + roleJson)

        // appInfo!! throws NullPointerException if OnSDKInit has not stored app info yet.
        if(CommonDataDepot.appInfo!!.cid == BILIBILI_CID)
        {
            BilibiliUtil.onCreateRole()
        }
    }

    @JvmStatic
    fun OnRoleLogined(roleJson: String)
    {
        CommonDataDepot.roleInfo = GsonUtil.fromJson(roleJson, RoleInfo::class.java)
        MJLog.d("OnRoleLogined：" + roleJson)

        if(CommonDataDepot.appInfo!!.cid == BILIBILI_CID)
        {
            BilibiliUtil.onRoleLogin()
        }
    }

    @JvmStatic
    fun OnRoleUpdated(roleJson: String)
    {
        // Only refreshes the stored role; no channel call is made for updates.
        CommonDataDepot.roleInfo = GsonUtil.fromJson(roleJson, RoleInfo::class.java)
        MJLog.d("OnRoleUpdated：" + roleJson)
    }

    @JvmStatic
    fun OnRoleOffline(roleJson: String)
    {
        CommonDataDepot.roleInfo = GsonUtil.fromJson(roleJson, RoleInfo::class.java)
        MJLog.d("OnRoleOffline：" + roleJson)

        if(CommonDataDepot.appInfo!!.cid == BILIBILI_CID)
        {
            BilibiliUtil.onRoleOffline()
        }
    }

    @JvmStatic
    fun OnRoleOnline(roleJson: String)
    {
        CommonDataDepot.roleInfo = GsonUtil.fromJson(roleJson, RoleInfo::class.java)
        MJLog.d("OnRoleOnline：" + roleJson)

        if(CommonDataDepot.appInfo!!.cid == BILIBILI_CID)
        {
            BilibiliUtil.onRoleOnline()
        }
    }

    @JvmStatic
    @Throws(JSONException::class)
    fun OnOrderCreated(orderInfo: String)
    {
        MJLog.d("OnOrderCreated：" + orderInfo)
        // The order is passed straight on to ReLiUtil and is not kept in CommonDataDepot.
        val info = GsonUtil.fromJson(orderInfo, OrderInfo::class.java)
        ReLiUtil.onOrderCreated(info)
    }

    //json串，eventInfo可为空，其中为空的值会被跳过。
    @JvmStatic
    fun OnTrackEvent(eventDic: String)
    {
        MJLog.d("OnTrackEvent：" + eventDic)
        Log.i("DRADANIA","eventDic =" + eventDic)
        val info = GsonUtil.fromJson(eventDic, TrackEventInfo::class.java)
        val eventName = info.eventName
        val eventInfo = info.eventInfo

        // Only keys with non-null values are copied, so {"a":"x","b":null} reaches ReLiUtil as
        // {a=x}; a null eventInfo gives an empty map.
        val dics = hashMapOf<String, Any>()

        if(eventInfo != null)
        {
            for (key in eventInfo.keys)
            {
                if(eventInfo[key] != null)
                {
                    dics[key] = eventInfo[key]!!
                }
            }
        }
        // A missing eventName throws here, after the map has already been built.
        ReLiUtil.onTrackEvent(eventName!!, dics)
    }

}
