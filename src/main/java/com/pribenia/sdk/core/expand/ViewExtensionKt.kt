package com.pribenia.sdk.core.expand

import android.content.res.Configuration
import android.view.View

fun View.isPad() = ViewExtension.isPad(this.context)

fun View.getUiScale(): Float = ViewExtension.getUiScale(this.context)

/**
 * The mask isolates the night bits, so other uiMode flags do not affect the result.
 */
fun View.isNightMode(): Boolean = (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
