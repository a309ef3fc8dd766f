/*
 * Shows a full-screen splash image over an activity and keeps it up until the game reports ready
 * or a hard time cap passes. showSplashView adds the view to the decor view. A 100 ms tick loop
 * then advances the elapsed time and steps the background through its child images. It closes once
 * the minimum time has passed with the game ready, or after 5000 ms whether ready or not. All
 * state lives in the companion object, so only one splash runs at a time, and onGameReady may come
 * before or during the display.
 */
package com.pribenia.sdk.core.ui

import android.app.Activity
import android.content.Context
import android.graphics.Paint
import android.graphics.drawable.AnimatedVectorDrawable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.DrawableContainer
import android.graphics.drawable.LayerDrawable
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.animation.ValueAnimator
import androidx.appcompat.widget.AppCompatImageView
import com.pribenia.sdk.core.util.MJLog
import com.pribenia.sdk.core.util.ResourceUtil
import com.pribenia.sdk.core.util.RunnableHandler
import com.pribenia.sdk.core.util.ScreenUtil

class SplashView(context: Context) : AppCompatImageView(context) {
    /**
     * Clears the image drawable of the companion's current splash and detaches this view from its
     * parent; it is called only once the fade-out has ended.
     */
    private fun removeFromParent() {
        splashView!!.setImageDrawable(null)
        val parent = this@SplashView.parent
        if (parent != null) {
            (parent as ViewGroup).removeView(this@SplashView)
        }
    }

    interface SplashFinishListener {
        fun onFinish()
    }

    companion object {
        /**
         * The one splash being shown. show sets it and it is cleared after removal; the fade
         * listener checks it so it can stop early.
         */
        private var splashView: SplashView? = null

        private var gameReady = false

        private var splashFinishListener: SplashFinishListener? = null

        /**
         * Hard cap in ms: the splash closes at this elapsed time even if the game is not ready.
         */
        private var timeLimit = 5000

        /**
         * Least display time in ms before readiness may close the splash; show sets it from the
         * number of images.
         */
        private var miniTime = 0

        /**
         * Elapsed ms, raised by 100 on each tick and reset by show.
         */
        private var curTime = 0

        fun onGameReady() {
            gameReady = true
            MJLog.d("游戏加载完成")
        }

        @JvmStatic
        fun showSplashView(activity: Activity, splashFinishListener: SplashFinishListener?) {
            this.splashFinishListener = splashFinishListener
            show(
                activity.window.decorView as ViewGroup,
                activity
            )
        }

        /**
         * If the game is already ready, no view is made and closing runs at once, which then only
         * calls the listener.
         */
        private fun show(viewGroup: ViewGroup, context: Context) {
            curTime = 0
            if (gameReady) {
                closeSplash()
                return
            }
            splashView = SplashView(context)
            splashView!!.setBackgroundResource(
                ResourceUtil.findDrawableIdByName(
                    context,
                    "launch_screens"
                )
            )
            viewGroup.addView(splashView)
            miniTime = 2500
            var count = 1
            // The minimum time scales with the image count taken from the background's container
            // state. For example, 3 images give 5700 ms, which is past timeLimit, so the cap
            // closes the splash first. A background whose state is not a container state throws on
            // the cast, which leaves count at 1 and miniTime at 2500; a null state also gives 1.
            try {
                val state =
                    splashView!!.background.constantState as DrawableContainer.DrawableContainerState?
                count = state?.childCount ?: 1
                if (count > 1) {
                    miniTime = count * 1900
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
            tick(count)
        }

        private fun tick(count: Int) {
            RunnableHandler.postDelayed({
                curTime += 100
                // The tag holds the last level applied, so the image work runs only when the level
                // changes; null means no level has been applied yet.
                var tag = splashView?.tag
                if (tag == null) {
                    tag = 0
                }
                // Closing needs both the minimum time and readiness, or the hard cap alone.
                if (curTime >= miniTime && gameReady || curTime >= timeLimit) {
                    closeSplash()
                    return@postDelayed
                }
                // Each image in the container gets an equal share of the minimum display time
                val level = curTime / (miniTime / count) + 1
                // With 2 images and miniTime 3800, each image gets 1900 ms, so curTime 2000 gives
                // level 2. Once curTime reaches miniTime the level exceeds count and the last
                // image stays.
                if ((tag !is Int || level != tag) && level <= count) {
                    splashView?.tag = level
                    splashView?.background?.level = level
                    // Setting the level makes the container pick a child. current is then the
                    // child being shown, and only a layered child gets the extra work below.
                    val currentDrawable = splashView?.background?.current
                    if (currentDrawable is LayerDrawable) {
                        for (i in 0 until currentDrawable.numberOfLayers) {
                            val drawable = currentDrawable.getDrawable(i)
                            if (drawable is AnimatedVectorDrawable) {
                                drawable.start()
                            } else if (drawable is BitmapDrawable) {
                                // Bitmap layers are resized to 95% of the screen height, keep the
                                // aspect ratio of their current bounds and are centred. On a
                                // 1080x1920 screen a 2:1 layer gets height 1824 and width 3648, so
                                // x is -1284 and the layer spills past both sides.
                                val widthHeight = drawable.bounds.width() * 1f /
                                        drawable.bounds.height()
                                val height = ScreenUtil.screenY * 0.95
                                val width = widthHeight * height
                                val x = (ScreenUtil.screenX - width) / 2.0
                                val y = (ScreenUtil.screenY - height) / 2.0
                                drawable.setBounds(
                                    x.toInt(), y.toInt(),
                                    (ScreenUtil.screenX - x).toInt(), (ScreenUtil.screenY - y).toInt()
                                )
                            }
                        }
                    }
                }
                // Reschedules itself; the loop ends only through the closeSplash branch above.
                tick(count)
            }, 100)
        }

        private fun closeSplash() {
            MJLog.d(
                "闪屏关闭了, miniTime:" + miniTime + " timeLimit:" + timeLimit + " curTime:"
                        + curTime + " gameReady:" + gameReady
            )
            if (splashView != null) {
                // Fades out over 200 ms, removes the view 50 ms later and calls the listener once,
                // then clears the listener so it cannot fire again.
                val anim = ValueAnimator.ofFloat(0f, 1f)
                anim.interpolator = LinearInterpolator()
                anim.duration = 200
                anim.addUpdateListener { animation: ValueAnimator ->
                    val progress = animation.animatedValue as Float
                    if (splashView == null) {
                        animation.cancel()
                    } else if (progress < 1) {
                        splashView!!.alpha = 1 - progress
                    } else {
                        animation.cancel()
                        splashView!!.alpha = 0f
                        RunnableHandler.postDelayed({
                            if (splashView != null) {
                                splashView!!.removeFromParent()
                                splashView = null
                            }
                            if (splashFinishListener != null) {
                                splashFinishListener!!.onFinish()
                                splashFinishListener = null
                            }
                        }, 50)
                    }
                }
                anim.start()
            } else if (splashFinishListener != null) {
                splashFinishListener!!.onFinish()
                splashFinishListener = null
            }
        }
    }

    /**
     * Draws on a hardware layer with antialiasing and bitmap filtering, and stretches any image to
     * fill the view.
     */
    init {
        val paint = Paint()
        paint.isAntiAlias = true
        paint.isFilterBitmap = true
        this.setLayerType(LAYER_TYPE_HARDWARE, paint)
        this.scaleType = ImageView.ScaleType.FIT_XY
    }
}
