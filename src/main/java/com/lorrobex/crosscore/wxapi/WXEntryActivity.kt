/*
 * Declares a WeChat entry activity; all behavior comes from MJBaseWXEntryActivity.
 */
package com.lorrobex.crosscore.wxapi

import com.pribenia.wechat.activity.MJBaseWXEntryActivity

class WXEntryActivity : MJBaseWXEntryActivity()
