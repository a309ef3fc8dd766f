/*
 * On any broadcast, registers the app id from MJBaseWXEntryActivity with its shared WeChat api
 * object.
 */
package com.pribenia.wechat.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.pribenia.wechat.activity.MJBaseWXEntryActivity

class WeChatReceiver : BroadcastReceiver()
{
    override fun onReceive(context: Context?, intent: Intent?)
    {
        // The safe call skips registration while api is null; the intent is not checked.
        MJBaseWXEntryActivity.api?.registerApp(MJBaseWXEntryActivity.getAppId())
    }
}
