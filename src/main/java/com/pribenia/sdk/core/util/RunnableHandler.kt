/*
 * Routes work to the main thread, to a background HandlerThread started on first use, or to a
 * coroutine that runs a block on the IO dispatcher and hands its result back on the main
 * dispatcher. Delayed main-thread posts share one main-looper Handler, and postDelayed returns it
 * so the caller can cancel through removeCallbacks. The single-callback runWithCoroutine delegates
 * to the weak-reference overload.
 */
package com.pribenia.sdk.core.util

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import java.lang.ref.WeakReference
import kotlin.LazyThreadSafetyMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object RunnableHandler {
    private val mHandler = Handler(Looper.getMainLooper())
    /**
     * Built on first access; SYNCHRONIZED means concurrent first callers get one thread and one
     * handler.
     */
    private val mWorkThreadHandler: WorkThreadHandler by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        val handlerThread = HandlerThread("SdkWorkThread").apply { start() }
        WorkThreadHandler(handlerThread.looper)
    }

    class WorkThreadHandler(looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            // Messages without an obj are ignored, and any obj present must be a Runnable.
            if (msg.obj != null) {
                (msg.obj as Runnable).run()
            }
        }
    }

    @JvmStatic
    fun runOnUiThread(runnable: Runnable) {
        // Off the main thread the runnable is queued through the current activity; on the main
        // thread it runs at once, before this call returns.
        if (Thread.currentThread() != Looper.getMainLooper().thread) {
            ContextUtil.getCurrentActivity().runOnUiThread(runnable)
        } else {
            runnable.run()
        }
    }

    @JvmStatic
    fun postDelayed(runnable: Runnable, delayMillis: Long): Handler {
        // Returns the shared main handler so the same runnable can later be removed with
        // removeCallbacks.
        mHandler.postDelayed(runnable, delayMillis)
        return mHandler
    }

    fun removeCallbacks(handler: Handler, runnable: Runnable?) {
        // A null runnable leaves the handler untouched.
        runnable?.let {
            handler.removeCallbacks(it)
        }
    }

    /**
     * 协程
     */
    fun <T> runWithCoroutine(
            coroutineScope: CoroutineScope? = MainScope(),
            preBlock: (() -> Unit)? = {},
            block: suspend () -> T,
            callback: (result: T) -> Unit = {}) {

        // The weak reference is null here, so the second argument is always null. A null scope or
        // preBlock takes the default.
        runWithCoroutine<T, Any>(coroutineScope ?: MainScope(), preBlock ?: {}, block, null) { result, _ ->
            callback(result)
        }
    }

    /**
     * 协程
     * @param weakObject 可能执行不到结束的类
     * @param postBlockWithWeakObject 协程结束时执行，传入结果和weakObject持有的对象
     */
    fun <T, W> runWithCoroutine(
            coroutineScope: CoroutineScope = MainScope(),
            preBlock: () -> Unit = {},
            suspendBlock: suspend () -> T,//协程执行函数
            weakObject: WeakReference<W>?,//可能执行不到结束的类
            postBlockWithWeakObject: (result: T, W?) -> Unit = { _: T, _: W? -> }) {//协程结束执行函数

        // preBlock and the post block run on the main dispatcher and suspendBlock on IO; if
        // suspendBlock throws, the post block is skipped.
        coroutineScope.launch(Dispatchers.Main) {
            preBlock()
            val result: T = withContext(Dispatchers.IO) {
                suspendBlock()
            }
            // The referent is read only on completion, so the post block gets null if it was
            // collected meanwhile.
            postBlockWithWeakObject(result, weakObject?.get())
        }
    }
}
