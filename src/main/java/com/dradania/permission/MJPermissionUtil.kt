/*
 * Bridges Unity permission queries to PermissionChecker. Each entry point takes a comma-separated
 * permission string and trims each piece into an array. It reports back either as a JSON string
 * return value or as an OnRequestPermissionsResult message to Unity. requestPermissions first
 * classifies the current status of each permission, and it triggers a runtime request only when
 * none is forbidden and at least one is not granted.
 */
package com.dradania.permission

import com.pribenia.sdk.core.permission.PermissionChecker
import com.pribenia.sdk.core.util.ContextUtil
import com.dradania.util.UnityUtil
import org.json.JSONObject

object MJPermissionUtil {

    @JvmStatic
    fun checkPermissions(permissions: String): String {
        // For example "CAMERA, RECORD_AUDIO" becomes ["CAMERA", "RECORD_AUDIO"], and an empty
        // string yields one empty entry.
        val permsList = permissions.split(",")
        val permsArray: Array<String> = permsList.map { it.trim() }.toTypedArray()
        //根据数组查询权限
        val result = PermissionChecker.check(ContextUtil.currentActivity , permsArray)

        // If check returns null, obj stays null and Kotlin's nullable toString returns the text
        // "null".
        var obj = result?.let {
            JSONObject(it)
        }

        return obj.toString()
    }

    /**
     * 请求权限
     */
    @JvmStatic
    fun requestPermissions(permissions: String) {
        val permsList = permissions.split(",")
        val permsArray: Array<String> = permsList.map { it.trim() }.toTypedArray()
        //根据数组查询权限
        val result = PermissionChecker.check(ContextUtil.currentActivity, permsArray)
        var isOpenSeting = false
        val waitingList = mutableMapOf<String, Boolean>()
        var allGranted = true

        // Status 1 means granted, 2 means not granted but requestable, and 3 means forbidden; any
        // other value is skipped and leaves allGranted unchanged.
        for (entry in result) {
            when (entry.value) {
                1->{
                    //已授权
                    waitingList[entry.key] = true
                }
                2->{
                    allGranted = false
                    waitingList[entry.key] = false
                }
                3->{
                    //已禁止
                    isOpenSeting = true
                    allGranted = false
                    waitingList[entry.key] = false
                }
            }
        }
        //如果有禁止 则提示去设置界面
        if (isOpenSeting) {
            // The map sent here marks a permission true only for status 1. No request is made; the
            // user is sent to system settings instead.
            UnityUtil.sendMessageToUnity("OnRequestPermissionsResult", waitingList)
           toPermissionSettings()
            return
        }
        //如果是全部已授权 则不需要调用请求 直接返回即可
        if (allGranted) {
            UnityUtil.sendMessageToUnity("OnRequestPermissionsResult", waitingList)
            return
        }
        //如果没有禁止的权限 则执行请求操作
        PermissionChecker.request(
            ContextUtil.currentActivity,
            permsArray,
            object : PermissionChecker.PermissionListener {
                override fun onPermissionCallback(results: MutableMap<String, Boolean>) {
                    UnityUtil.sendMessageToUnity("OnRequestPermissionsResult", results)
                }
            })
    }

    /**
     * 去系统设置界面权限设置页面
     */
    @JvmStatic
    fun toPermissionSettings() {
        PermissionChecker.toPermissionSettings(ContextUtil.currentActivity)
    }
}
