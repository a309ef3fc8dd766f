/*
 * Application subclass that registers itself for activity lifecycle callbacks and fans each event
 * out to IGameLifecycle listeners. The listener list is built lazily on first use from class names
 * in the sdk_game_lifecycle string array, and can be changed later through add and remove. Before
 * forwarding, it keeps ContextUtil told of created, started, resumed, paused and destroyed
 * activities. Activity and permission results are not framework callbacks here, so activities have
 * to pass them in through onActivityForResult and onActivityPermissionResult.
 */
package com.pribenia.sdk.core.app

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.pribenia.sdk.core.permission.PermissionChecker
import com.pribenia.sdk.core.util.ContextUtil
import com.pribenia.sdk.core.util.MJLog
import com.pribenia.sdk.core.util.MJUpdateGameUtil
import com.pribenia.sdk.core.util.ReflectUtil
import com.pribenia.sdk.core.util.ResourceUtil
import com.pribenia.sdk.core.util.ScreenUtil
import java.io.File

/**
 * 托管Activity生命周期，提供能感知Activity生命周期的接口
 */
class SdkApplication : Application(), Application.ActivityLifecycleCallbacks {

    /**
     * Filled on first access, which in normal startup is the loop in onCreate.
     */
    private val gameLifecycles: MutableList<IGameLifecycle> by lazy {
        getGameLifecycleListeners()
    }

    override fun attachBaseContext(base: Context) {
        // The context is stored before the meta-data lookup below, which takes no context
        // argument.
        ContextUtil.setApplicationContext(this)
        super.attachBaseContext(base)

        //预加载msaoaidsec.so，异常不做抛出
        try {
            val oaidVer =  ResourceUtil.getApplicationIntMetaData("mj_oaid_ver")
            // The native library is loaded unless the mj_oaid_ver meta-data equals 1; any
            // Throwable, such as a missing-library error, is logged and startup goes on.
            if (oaidVer != 1) {
                System.loadLibrary("msaoaidsec")
            }
        }catch (e: Throwable){
            MJLog.e(e,"加载OAID安全库发生错误！")
        }

    }

    private fun getGameLifecycleListeners() : MutableList<IGameLifecycle> {
        val list = mutableListOf<IGameLifecycle>()
        // Names are trimmed before reflection; a null array yields an empty list, and names that
        // give null or an object that is not an IGameLifecycle are skipped.
        val classNames = ResourceUtil.findStringArrayByName(this, "sdk_game_lifecycle")
        classNames?.forEach { className ->
            val obj = ReflectUtil.getClassInstance<Any?>(className.trim())
            if(obj != null) {
                if(obj is IGameLifecycle) {
                    list.add(obj)
                }
            }
        }
        return list
    }

    fun addGameLifecycleListener(gameLifecycle: IGameLifecycle) {
        // Adding a listener already in the list does nothing, so it is not notified twice per
        // event.
        if(!gameLifecycles.contains(gameLifecycle)) {
            gameLifecycles.add(gameLifecycle)
        }
    }

    fun removeGameLifecycleListener(gameLifecycle: IGameLifecycle) {
        if(gameLifecycles.contains(gameLifecycle)) {
            gameLifecycles.remove(gameLifecycle)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Callbacks are registered before listeners get onApplicationCreate, and this loop is what
        // triggers the lazy listener load.
        registerActivityLifecycleCallbacks(this)

        for (gameLifecycle in gameLifecycles) {
            gameLifecycle.onApplicationCreate(this)
        }
        // 删除更新文件
        delUpdatedApk()
    }

    /**
     * 删除已经安装的更新游戏包
     */
    private fun delUpdatedApk() {
        try {
            // The key is the package name, an underscore and the installed versionCode, so version
            // 12 looks up the package name followed by _12 and only an APK recorded under that key
            // is deleted.
            val pi = packageManager.getPackageInfo(packageName, 0)
            val key = packageName + "_" + pi.versionCode
            val apkFile = MJUpdateGameUtil.getDownloadedApk(key)
            if (!apkFile.isNullOrEmpty()) {
                val uri = Uri.parse(apkFile)
                // The stored value is parsed as a URI and its path used as the file; any failure
                // here is logged and never thrown.
                val apk = File(uri.path!!)
                if (apk.exists()) {
                    apk.delete()
                }
            }
        } catch (e: Throwable) {
            MJLog.e(e, "删除更新apk文件发生错误")
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // Created and started register the activity with false, resumed with true;
        // ScreenUtil.countPx runs once for each created activity.
        ContextUtil.addActivity(activity,false)
        ScreenUtil.countPx(activity)
        for (gameLifecycle in gameLifecycles) {
            gameLifecycle.onActivityCreated(activity)
        }
    }

    override fun onActivityStarted(activity: Activity) {
        ContextUtil.addActivity(activity,false)
        for (gameLifecycle in gameLifecycles) {
            gameLifecycle.onActivityStarted(activity)
        }
    }

    override fun onActivityResumed(activity: Activity) {
        ContextUtil.addActivity(activity, true)
        ContextUtil.onActivityResume(activity)
        for (gameLifecycle in gameLifecycles) {
            gameLifecycle.onActivityResumed(activity)
        }
    }

    override fun onActivityPaused(activity: Activity) {
        // ContextUtil hears of the pause before listeners do, the same order as on resume.
        ContextUtil.onActivityPaused(activity)
        for (gameLifecycle in gameLifecycles) {
            gameLifecycle.onActivityPaused(activity)
        }
    }

    override fun onActivityStopped(activity: Activity) {
        for (gameLifecycle in gameLifecycles) {
            gameLifecycle.onActivityStopped(activity)
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
        ContextUtil.destroyActivity(activity)
        for (gameLifecycle in gameLifecycles) {
            gameLifecycle.onActivityDestroyed(activity)
        }
    }

    /**
     * Not an ActivityLifecycleCallbacks method and nothing here calls it, so an activity has to
     * forward its own results.
     */
    fun onActivityForResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        // A copy: listeners that handle a result remove themselves during the loop.
        for (gameLifecycle in gameLifecycles.toList()) {
            gameLifecycle.onActivityResult(activity, requestCode, resultCode, data)
        }
    }

    fun onActivityPermissionResult(activity: Activity, requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // PermissionChecker sees the result before listeners; unlike results, this loop walks the
        // live list, so a listener must not remove itself here or the iteration fails.
        PermissionChecker.onRequestPermissionsResult(requestCode, permissions, grantResults)
        for (gameLifecycle in gameLifecycles) {
            gameLifecycle.onActivityPermissionResult(activity, requestCode, permissions, grantResults)
        }
    }
}
