package com.pribenia.sdk.core.depot

import com.pribenia.sdk.core.been.AppInfo
import com.pribenia.sdk.core.been.RoleInfo
import com.pribenia.sdk.core.been.UserInfo

/**
 * Process-wide holders that stay null until assigned, so every read must handle null.
 */
object CommonDataDepot {

    var userInfo: UserInfo? = null
    var roleInfo: RoleInfo? = null
    var appInfo: AppInfo? = null

}
