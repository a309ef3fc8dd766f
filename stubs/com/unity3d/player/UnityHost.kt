// Stand-in for Unity's side of the game: boots the app under Robolectric as Android does (the
// Application from the manifest, then its launcher activity, setup to resumed), then reads Unity's
// calls from standard input, one a line, and makes each as AndroidJavaClass.CallStatic would:
//   <class> <method> [argument]   the argument is the rest of the line, passed as one string
//   wait <ms>                     lets that much time pass on the main looper
// Every UnitySendMessage is printed as it is sent (UnityPlayer); each call's return value follows it.
package com.unity3d.player

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.ViewGroup
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Modifier
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class UnityHost {

    @Test
    fun play() {
        val app = RuntimeEnvironment.getApplication()
        installBrowser(app)
        grantInstallPermissions(app)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
        Robolectric.buildActivity(activityClass, launch).setup()
        println("started ${app.javaClass.name} and ${activityClass.name}")
        settle()
        System.`in`.bufferedReader().forEachLine { line -> play(line.trim()) }
    }

    private fun play(line: String) {
        if (line.isEmpty() || line.startsWith("#")) return
        val parts = line.split(" ", limit = 3)
        if (parts[0] == "wait") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(parts[1].toLong()))
            settle()
            return
        }
        try {
            val result = callStatic(Class.forName(parts[0]), parts[1], parts.drop(2))
            settle()
            println("return ${parts[0]}.${parts[1]}: $result")
        } catch (e: InvocationTargetException) {
            println("error ${parts[0]}.${parts[1]}: ${e.targetException}")
        } catch (e: Exception) {
            println("error ${parts[0]}.${parts[1]}: $e")
        }
    }

    /** A static method, else the method of the Kotlin object's INSTANCE or of the class's Companion. */
    private fun callStatic(cls: Class<*>, name: String, args: List<String>): Any? {
        val holders = cls.declaredFields.filter {
            Modifier.isStatic(it.modifiers) && (it.name == "INSTANCE" || it.name == "Companion")
        }.map { it.get(null) }
        for (target in listOf<Any?>(null) + holders) {
            val method = (target?.javaClass ?: cls).methods.firstOrNull {
                it.name == name && it.parameterCount == args.size && (target != null || Modifier.isStatic(it.modifiers))
            } ?: continue
            return method.invoke(target, *args.toTypedArray())
        }
        throw NoSuchMethodException("${cls.name}.$name with ${args.size} argument(s)")
    }

    /** Runs what is due on the main looper while background threads finish their work. */
    private fun settle() {
        val looper = shadowOf(Looper.getMainLooper())
        repeat(20) {
            looper.idle()
            Thread.sleep(25)
        }
        looper.idle()
        showViews()
        val request = UnityPlayer.currentActivity?.let { shadowOf(it).lastRequestedPermission }
        if (request != null && request !== shownRequest) {
            shownRequest = request
            println("requestPermissions ${request.requestedPermissions.joinToString(",")} (code ${request.requestCode})")
        }
        val app = RuntimeEnvironment.getApplication()
        while (true) {
            val started = shadowOf(app).nextStartedActivity ?: break
            println("startActivity $started")
        }
    }

    /** The device's browser, which opens http(s) links as on a phone. */
    private fun installBrowser(app: Application) {
        val browser = ComponentName("com.android.browser", "com.android.browser.BrowserActivity")
        val filter = IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("http")
            addDataScheme("https")
        }
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(browser)
            addIntentFilterForActivity(browser, filter)
        }
    }

    /** Install-time permissions that a device grants with the app. */
    private fun grantInstallPermissions(app: Application) {
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET)
    }

    private var shownViews = ""
    private var shownRequest: Any? = null

    /** Prints the views laid over the game activity's decor view (splash, web view, progress) when they change. */
    private fun showViews() {
        val decor = UnityPlayer.currentActivity?.window?.decorView as? ViewGroup ?: return
        val views = (0 until decor.childCount).map { decor.getChildAt(it) }.joinToString(", ") {
            if (it.id > 0) it.resources.getResourceEntryName(it.id) else it.javaClass.simpleName
        }
        if (views != shownViews) {
            shownViews = views
            println("views over the game: [$views]")
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(UnityHost::class.java)
            result.failures.forEach { println("host failed: ${it.trace}") }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
