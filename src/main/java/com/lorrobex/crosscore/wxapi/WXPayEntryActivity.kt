/*
 * Declares a second entry activity that reuses MJBaseWXEntryActivity unchanged.
 */
package com.lorrobex.crosscore.wxapi

import com.pribenia.wechat.activity.MJBaseWXEntryActivity

class WXPayEntryActivity : MJBaseWXEntryActivity()
