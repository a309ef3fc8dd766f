/*
 * Derives a UI scale factor from the shorter screen side and caches it in the object, and adds
 * View helpers for tablet and night-mode checks.
 */
package com.pribenia.sdk.core.expand

import android.content.Context
import android.content.res.Configuration
import android.view.View

import com.pribenia.sdk.core.util.ScreenUtil
import kotlin.math.min

object ViewExtension {

    private var uiScale: Float? = null

    fun isPad(context: Context): Boolean {
        // True for large and xlarge size classes; the mask is applied before the comparison
        // because the infix and binds tighter than >=.
        return context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK >= Configuration.SCREENLAYOUT_SIZE_LARGE
    }

    fun getUiScale(context: Context): Float {
        // Returns the cached scale if one exists; countUiScale recomputes and overwrites it on
        // every call.
        return uiScale ?: countUiScale(context)
    }

    fun countUiScale(context: Context): Float {
        val metrics = context.resources.displayMetrics
        // Example: a 1080x2400 phone gives 1080*1/1080 = 1.0, and a 1600x2560 tablet in landscape
        // gives 1600*0.8/1080 ≈ 1.19.
        val size = min(metrics.widthPixels, metrics.heightPixels) * if (isPad(context)) {
            if (ScreenUtil.isLandscape(context)) {
                0.8f
            } else {
                0.85f
            }
        } else {
            1f
        }
        return (size / 1080).apply {
            uiScale = this
        }
    }

}

fun View.isPad() = ViewExtension.isPad(this.context)

fun View.getUiScale(): Float = ViewExtension.getUiScale(this.context)

fun View.isNightMode(): Boolean = (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
