/*
 * Forwards channel SDK actions (init, login, logout, account deletion, exit) to BilibiliUtil only
 * when the stored channel id equals the Bilibili channel's cid, and relays each SDK callback
 * result to Unity as a named message. setCid must run first: cid starts at 0, so until it is set
 * no call matches a channel and none does anything.
 */
package com.dradania.mgr

import com.pribenia.bilibili.BilibiliUtil
import com.pribenia.sdk.core.constant.MJChannel
import com.pribenia.sdk.core.util.MJLog
import com.dradania.util.UnityUtil

object MJChannelMgr {
    private var cid: Int = 0

    @JvmStatic
    fun setCid(cid: String) {
        // Throws NumberFormatException if the string is not a decimal integer, which leaves the
        // previous cid in place.
        this.cid = cid.toInt()
    }

    @JvmStatic
    fun doChannelSDKInit() {
        if (cid == MJChannel.MJ_CHANNEL_BILIBILI.cid) {
            BilibiliUtil.doChannelSDKInit {
                UnityUtil.sendMessageToUnity("OnChannelSDKInitResult", it)
            }
            // Account changes reported by the SDK reach Unity under the same message name that
            // doChannelSDKLogout uses.
            BilibiliUtil.setAccountListener {
                UnityUtil.sendMessageToUnity("OnChannleLogoutResult", it)
            }
        }

    }

    @JvmStatic
    fun doChannelDeleteAccount() {
        MJLog.d("doChannelDeleteAccount")
        if (cid == MJChannel.MJ_CHANNEL_BILIBILI.cid) {
            BilibiliUtil.onCloseAccountWithUserInfo {
                UnityUtil.sendMessageToUnity("OnDeleteAccountResult", it)
            }
        }
    }

    @JvmStatic
    fun doChannelSDKLogin() {
        MJLog.d("doChannelSDKLogin")
        if (cid == MJChannel.MJ_CHANNEL_BILIBILI.cid) {
            // Only params is sent to Unity; the uid argument is not used.
            BilibiliUtil.onLoginSdk { uid, params ->
                UnityUtil.sendMessageToUnity("OnChannelLoginResult", params)
            }
        }
    }

    @JvmStatic
    fun doChannelSDKLogout() {
        MJLog.d("doChannelSDKLogout")
        if (cid == MJChannel.MJ_CHANNEL_BILIBILI.cid) {
            BilibiliUtil.onLogout {
                UnityUtil.sendMessageToUnity("OnChannleLogoutResult", it)
            }
        }
    }

    @JvmStatic
    fun doChannelSDKExitGame() {
        MJLog.d("doChannelSDKExitGame")
        if (cid == MJChannel.MJ_CHANNEL_BILIBILI.cid) {
            BilibiliUtil.onExitGame()
        }
    }
}
