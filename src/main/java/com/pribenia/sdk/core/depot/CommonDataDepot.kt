/*
 * Keeps the current user, role and app info in one shared object; each starts null until assigned,
 * and the renamed getters let the explicit getters below coexist on the JVM.
 */
package com.pribenia.sdk.core.depot

import com.pribenia.sdk.core.been.AppInfo
import com.pribenia.sdk.core.been.RoleInfo
import com.pribenia.sdk.core.been.UserInfo

object CommonDataDepot {

    @get:JvmName("userInfoValue") var userInfo: UserInfo? = null
    @get:JvmName("roleInfoValue") var roleInfo: RoleInfo? = null
    @get:JvmName("appInfoValue") var appInfo: AppInfo? = null

    fun getUserInfo() = userInfo
    fun getRoleInfo() = roleInfo
    fun getAppInfo() = appInfo

}
