/*
 * Looks up Android resources by string name, reads manifest meta-data, app label and icon,
 * switches the app locale and decodes bitmaps. Most resource getters first turn a name into an id
 * through getResourcesIdByName, then fetch the value from the context's Resources, turning
 * failures into defaults such as "", 0, -1, null or a caller-supplied value. The meta-data and
 * package readers share one lazily cached PackageManager taken from
 * ContextUtil.applicationContext, so that context must be available before their first call.
 * changeLocale keeps the chosen locale in a shared field across calls and returns a new wrapping
 * context.
 */
package com.pribenia.sdk.core.util

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View

import androidx.appcompat.view.ContextThemeWrapper

import java.io.FileInputStream
import java.io.IOException
import java.util.Locale

import kotlin.jvm.JvmStatic
import kotlin.math.roundToInt

import org.json.JSONException
import org.json.JSONObject

/**
 * 资源文件操作类
 */
object ResourceUtil {

    /**
     * 获取资源id
     * @param defType 例如color、string
     */
    fun getResourcesIdByName(context: Context, defType: String, resourcesName: String): Int {
        val resources = getAppResources(context)
        val packageName = context.packageName
        // The lookup is done in the caller's own package, so a resource from a library merged into
        // the app resolves, but one from a different package does not.
        val resourcesId = resources.getIdentifier(resourcesName, defType, packageName)

        // getIdentifier reports a missing name by returning 0, not by throwing; the 0 is logged
        // and returned, so callers that pass it to a Resources getter get a NotFoundException
        // there instead.
        if (0 == resourcesId) {
            MJLog.e("资源文件读取不到 resourcesName:$resourcesName")
        }
        return resourcesId
    }

    fun findLayoutIdByName(context: Context, resourcesName: String): Int {
        return getResourcesIdByName(context, "layout", resourcesName)
    }

    fun findXMLIdByName(context: Context, resourcesName: String): Int {
        return getResourcesIdByName(context, "xml", resourcesName)
    }

    fun findLayoutByName(activity: Activity, resourcesName: String): View {
        // Inflating with a null root gives a detached view, so the layout params declared on the
        // XML root are not applied until the view is added to a parent.
        return activity.layoutInflater.inflate(findLayoutIdByName(activity, resourcesName), null)
    }



    /**
     * Cached PackageManager shared by every meta-data, label, icon and package query below; filled
     * on first use by getPackageManager.
     */
    private var mPackageManager: PackageManager? = null

    private fun getPackageManager(): PackageManager? {
        // Checked both outside and inside the lock, so only the first callers take the lock and
        // later calls just return the cached instance.
        if (mPackageManager == null) {
            synchronized(ResourceUtil::class.java) {
                if (mPackageManager == null) {
                    mPackageManager = ContextUtil.applicationContext.packageManager
                }
            }
        }
        return mPackageManager
    }

    @JvmStatic
    fun findColorStateListByName(context: Context, resourcesName: String): ColorStateList {
        // No catch here: a missing name gives id 0 and the Resources call throws NotFoundException
        // to the caller.
        return getAppResources(context).getColorStateList(getResourcesIdByName(context, "color", resourcesName))
    }

    @JvmStatic
    fun findColorByName(context: Context, resourcesName: String): Int {
        try {
            // A missing color is caught and -1 is returned, which as an ARGB int is 0xFFFFFFFF,
            // opaque white.
            return getAppResources(context).getColor(getResourcesIdByName(context, "color", resourcesName))
        } catch (e: Resources.NotFoundException) {
            e.printStackTrace()
        }

        return -1
    }

    @JvmStatic
    fun findStringArrayByName(context: Context, resourcesName: String): Array<String>?{
        return try {
            // Returns null instead of throwing when no array resource has this name.
            getAppResources(context).getStringArray(getResourcesIdByName(context, "array", resourcesName))
        } catch (ignored: Resources.NotFoundException) {
            null
        }
    }

    fun findArrayIdByName(context: Context, resourcesName: String): Int {
        return getResourcesIdByName(context, "array", resourcesName)
    }


    fun findStyleableByName(context: Context, resourcesName: String): Int {
        return getResourcesIdByName(context, "styleable", resourcesName)
    }

    @JvmStatic
    fun findStringIdByName(context: Context, resourcesName: String): Int {
        return getResourcesIdByName(context, "string", resourcesName)
    }

    @JvmStatic
    fun findStringByName( resourcesName: String): String{
        // Resolves against ContextUtil.applicationContext, so the text follows the application's
        // configuration rather than an activity's.
        return findStringByName(ContextUtil.applicationContext, resourcesName)
    }

    @JvmStatic
    fun findIntegerByName(resourcesName: String): Int {
        return findIntegerByName(ContextUtil.applicationContext, resourcesName)
    }


    @JvmStatic
    fun findBoolByName(context: Context, resourcesName: String, defaultValue: Boolean): Boolean {
        try {
            // Any exception, not only NotFoundException, falls back to defaultValue, and it is
            // logged only at debug level.
            return getAppResources(context).getBoolean(getResourcesIdByName(context, "bool", resourcesName))
        } catch (e: Exception) {
            MJLog.d("读取不到资源：$resourcesName")
        }

        return defaultValue
    }

    @JvmStatic
    fun findStringByName(context: Context, resourcesName: String): String {
        // Stays "" when the name is missing or the lookup fails, so callers can't tell a missing
        // string from an empty one.
        var result = ""
        try {
            result = getAppResources(context).getString(getResourcesIdByName(context, "string", resourcesName))
        } catch (e: Exception) {
            MJLog.e("resourcesName:$resourcesName")
        }

        return result
    }

    /**
     * Single point through which every value getter here obtains Resources.
     */
    fun getAppResources(context: Context): Resources {
        return context.resources
    }

    fun findIntegerByName(context: Context, resourcesName: String): Int {
        // Returns 0 on any failure, which cannot be told apart from an integer resource whose
        // value is 0.
        var result = 0
        try {
            result = getAppResources(context).getInteger(getResourcesIdByName(context, "integer", resourcesName))
        } catch (e: Exception) {
            MJLog.e("resourcesName:$resourcesName")
        }

        return result
    }

    @JvmStatic
    fun findViewByName(activity: Activity, resourcesName: String): View {
        // findViewById searches the activity's current view hierarchy, so this needs
        // setContentView to have run first.
        return activity.findViewById(
            getResourcesIdByName(activity, "id", resourcesName)
        )
    }

    @JvmStatic
    fun findViewIdByName(context: Context, resourcesName: String): Int {
        return getResourcesIdByName(context, "id", resourcesName)
    }


    @JvmStatic
    fun findDrawableIdByName(context: Context, resourcesName: String): Int {
        try {
            // A missing name yields 0 rather than -1 here, because the id lookup reports absence
            // by returning 0 instead of throwing.
            return getResourcesIdByName(context, "drawable", resourcesName)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return -1

    }

    fun findDrawableById(context: Context, resourcesId: Int): Drawable? {
        try {
            // getDrawable(int) without a theme inflates the drawable with no theme attributes
            // applied.
            return getAppResources(context).getDrawable(resourcesId)
        } catch (e: Resources.NotFoundException) {
            e.printStackTrace()
        }

        return null
    }

    @JvmStatic
    fun findDrawableByName(context: Context, resourcesName: String): Drawable? {
        try {
            // A missing name gives id 0, which getDrawable rejects with NotFoundException; that is
            // caught and turned into null.
            return getAppResources(context).getDrawable(findDrawableIdByName(context, resourcesName))
        } catch (e: Resources.NotFoundException) {
            e.printStackTrace()
        }

        return null
    }


    @JvmStatic
    fun findMipmapById(context: Context, id: Int): Drawable? {
        try {
            return getAppResources(context).getDrawable(id)
        } catch (e: Resources.NotFoundException) {
            e.printStackTrace()
        }

        return null
    }

    @JvmStatic
    fun findMipmapByName(context: Context,resourcesName: String): Drawable? {
        try {
            // Same path as findDrawableByName, but resolved under the mipmap type, so launcher
            // icons kept in mipmap folders are found.
            return getAppResources(context).getDrawable(findMipmapIdByName(context, resourcesName))
        } catch (e: Resources.NotFoundException) {
            e.printStackTrace()
        }

        return null
    }

    fun findMipmapIdByName(context: Context, resourcesName: String): Int {
        return getResourcesIdByName(context, "mipmap", resourcesName)
    }

    fun findAnimIdByName(context: Context, resourcesName: String): Int {
        return getResourcesIdByName(context, "anim", resourcesName)
    }

    @JvmStatic
    fun findStyleIdByName(context: Context, resourcesName: String): Int {
        return getResourcesIdByName(context, "style", resourcesName)
    }





    fun findDimenByName(context: Context, resourcesName: String): Float {
        // getDimension returns the value already converted to pixels for the current display
        // metrics; a missing name throws, as nothing is caught.
        return getAppResources(context).getDimension(getResourcesIdByName(context, "dimen", resourcesName))
    }

    /**
     * 获取assets下面的字符串内容
     * @param fileName 文件名（不含扩展名）
     * @param format 例如：json
     */
    fun getStringFromAssets(fileName: String, format: String?): String {
        return try {
            // The asset path is fileName + "." + format; a null format is appended as the text
            // "null", giving for example "config.null".
            val inputStream = ContextUtil.applicationContext.assets.open(
                StringBuilder(fileName).append(".").append(format).toString()
            )
            // The buffer is sized by available() and filled with a single read call.
            val bytes = ByteArray(inputStream.available())
            inputStream.read(bytes)
            inputStream.close()
            // Kotlin's String(bytes) decodes as UTF-8; the trim then drops every leading and
            // trailing char whose code is at most a space, including control characters.
            String(bytes).trim { it <= ' ' }
        } catch (e: IOException) {
            // Unlike the resource getters, a missing or unreadable asset is not defaulted but
            // rethrown as an unchecked exception.
            throw RuntimeException(e)
        }

    }


    @JvmStatic
    fun getApplicationMetaData(metadata: String): String {
        var applicationInfo: ApplicationInfo? = null
        try {
            // Only NameNotFoundException is caught, so a null cached manager makes !! throw out of
            // this method.
            val packageManager = this.getPackageManager()!!
            applicationInfo = packageManager.getApplicationInfo(
                ContextUtil.applicationContext.packageName, PackageManager.GET_META_DATA
            )
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        var value = ""
        // metaData is null when the application tag has no meta-data entries; the null-safe
        // containsKey check covers both that and a missing key.
        if (applicationInfo != null && applicationInfo.metaData?.containsKey(metadata) == true) {
            // Bundle.getString yields null when the stored value is not a String, for example a
            // number, and that becomes "".
            value = applicationInfo.metaData.getString(metadata) ?: ""
            // Strips an "x_" or "X_" prefix, so "x_12345" comes back as "12345" and "12345" stays
            // as it is.
            if (!TextUtils.isEmpty(value) && (value!!.startsWith("x_") || value.startsWith("X_"))) {
                value = value.substring(2)
            }
        }

        return value
    }

    fun getApplicationLongMetaData(metadata: String?): Long {
        var applicationInfo: ApplicationInfo? = null
        try {
            val packageManager = this.getPackageManager()!!
            applicationInfo = packageManager.getApplicationInfo(
                ContextUtil.applicationContext.packageName, PackageManager.GET_META_DATA
            )
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        if (applicationInfo != null && applicationInfo.metaData?.containsKey(metadata) == true) {
            val rawValue = applicationInfo.metaData[metadata]
            // A value already stored as a Long is returned directly; any other type goes through
            // its string form below.
            if (rawValue != null && rawValue is Long) {
                return rawValue
            }
            // An Integer 42 becomes "42", but only prefixed text is parsed: "x_9000000000" gives
            // 9000000000L, while "42" falls through to 0. A prefixed value with non-digits makes
            // toLong throw, and nothing catches it.
            val value = "" + rawValue
            if (!TextUtils.isEmpty(value) && (value.startsWith("x_") || value.startsWith("X_"))) {
                return value.substring(2).toLong()
            }
        }

        return 0
    }


    @JvmStatic
    fun getApplicationIntMetaData(metadata: String): Int {
        var applicationInfo: ApplicationInfo? = null
        try {
            val packageManager = this.getPackageManager()!!
            applicationInfo = packageManager.getApplicationInfo(
                ContextUtil.applicationContext.packageName, PackageManager.GET_META_DATA
            )
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        var value = 0
        if (applicationInfo != null) {
            // Bundle.getInt gives 0 for a missing key or a non-int value, as does a null bundle.
            value = applicationInfo.metaData?.getInt(metadata) ?: 0
        }

        return value
    }

    fun getApplicationMetaBooleanData(metadata: String): Boolean {
        var applicationInfo: ApplicationInfo? = null
        try {
            val packageManager = this.getPackageManager()!!
            applicationInfo = packageManager.getApplicationInfo(
                ContextUtil.applicationContext.packageName, PackageManager.GET_META_DATA
            )
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        // true is kept only when the application info can't be read; a missing bundle gives false,
        // and a missing key gives false from getBoolean.
        var value = true
        if (applicationInfo != null) {
            value = applicationInfo.metaData?.getBoolean(metadata) ?: false
        }

        return value
    }

    fun getActivityBooleanMetaData(activity: Activity, metadata: String): Boolean {
        var activityInfo: ActivityInfo? = null
        var bundle: Bundle? = null
        try {
            val packageManager = this.getPackageManager()!!
            // Reads the meta-data declared on this activity's own manifest entry, not on the
            // application tag.
            activityInfo = packageManager.getActivityInfo(activity.componentName, PackageManager.GET_META_DATA)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        if (activityInfo != null) {
            bundle = activityInfo.metaData
            if (bundle != null) {
                // getBoolean returns false for a missing key, the same value as a failed lookup.
                return bundle.getBoolean(metadata)
            }
        }

        return false
    }

    fun getActivityMetaData(activity: Activity, metadata: String?): String? {
        var activityInfo: ActivityInfo? = null
        var bundle: Bundle? = null
        try {
            val packageManager = this.getPackageManager()!!
            activityInfo = packageManager.getActivityInfo(activity.componentName, PackageManager.GET_META_DATA)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        if (activityInfo != null) {
            bundle = activityInfo.metaData
            if (bundle != null) {
                return bundle.getString(metadata)
            }
        }
        return null
    }


    fun getActivityMetaData(activity: Activity?, metadata: String?, clazz: Class<*>?): String? {
        var activityInfo: ActivityInfo? = null
        var bundle: Bundle? = null
        try {
            val packageManager = this.getPackageManager()!!
            // The component is built from the activity's package and the given class; null
            // arguments make !! throw NullPointerException, which the NameNotFoundException catch
            // does not handle.
            activityInfo = packageManager.getActivityInfo(
                ComponentName(activity!!, clazz!!),
                PackageManager.GET_META_DATA
            )
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        if (activityInfo != null) {
            bundle = activityInfo.metaData
            if (bundle != null) {
                return bundle.getString(metadata)
            }
        }
        return null
    }


    fun getActivityMetaData(activity: Activity, metadata: Array<String>): JSONObject? {
        var jsonObject: JSONObject? = null
        try {
            val packageManager = this.getPackageManager()!!
            val activityInfo = packageManager.getActivityInfo(activity.componentName, PackageManager.GET_META_DATA)
            if (activityInfo != null) {
                jsonObject = JSONObject()
                // Every requested key is put in turn; org.json's put removes a key whose value is
                // null, so missing keys are absent from the result rather than mapped to null.
                for (i in 0 until metadata.size) {
                    jsonObject.put(metadata[i], activityInfo.metaData?.getString(metadata[i]))
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // null only when the activity info can't be read; otherwise an object holding the keys
        // that were found.
        return jsonObject
    }

    fun getServiceMetaData(metadata: String?, serviceClass: Class<*>?): String? {
        // Built before the try, so a null class throws here rather than returning null.
        val componentName: ComponentName = ComponentName(ContextUtil.applicationContext, serviceClass!!)
        var serviceInfo: ServiceInfo? = null
        var bundle: Bundle? = null
        try {
            val packageManager = this.getPackageManager()!!
            serviceInfo = packageManager.getServiceInfo(componentName, PackageManager.GET_META_DATA)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        if (serviceInfo != null) {
            bundle = serviceInfo.metaData
            if (bundle != null) {
                return bundle.getString(metadata)
            }
        }
        return null
    }


    fun getReceiverMetaData(metadata: String?, serviceClass: Class<*>?): String? {
        val componentName: ComponentName = ComponentName(ContextUtil.applicationContext, serviceClass!!)
        var receiverInfo: ActivityInfo? = null
        var bundle: Bundle? = null
        try {
            val packageManager = this.getPackageManager()!!
            // Same shape as getServiceMetaData, but the component is looked up as a broadcast
            // receiver.
            receiverInfo = packageManager.getReceiverInfo(componentName, PackageManager.GET_META_DATA)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        if (receiverInfo != null) {
            bundle = receiverInfo.metaData
            if (bundle != null) {
                return bundle.getString(metadata)
            }
        }
        return null
    }

    fun getLocalAppName(): String {
        val packageManager = this.getPackageManager()
        try {
            var info: ApplicationInfo
            info = packageManager!!.getApplicationInfo(
                ContextUtil.applicationContext.packageName,
                PackageManager.GET_META_DATA
            )
            // loadLabel uses the literal label or label resource and falls back to the package
            // name, so this returns "" only when an exception is thrown.
            return info.loadLabel(packageManager).toString()
        } catch (e: Exception) {
            MJLog.e(e.localizedMessage)
        }

        return ""
    }

    fun getAppName(context: Context): String? {
        val packageManager = this.getPackageManager()

        var appName: String? = null
        try {
            val applicationInfo = packageManager!!.getPackageInfo(ContextUtil.applicationContext.packageName, 0).applicationInfo
            // labelRes is 0 when the manifest label is a literal string; getString(0) then throws,
            // is caught, and the app_name string resource is used instead.
            appName = ResourceUtil.getAppResources(context).getString(applicationInfo.labelRes)
        } catch (e: Exception) {
            MJLog.e(e.localizedMessage)
        }

        return if (TextUtils.isEmpty(appName)) {
            findStringByName("app_name")
        } else appName
    }

    @JvmStatic
    fun getAppIcon(context: Context): Int {
        val packageManager = this.getPackageManager()

        var appIcon = 0
        try {
            val packageInfo = packageManager!!.getPackageInfo(ContextUtil.applicationContext.packageName, 0)
            // icon is 0 when the manifest declares no icon.
            appIcon = packageInfo.applicationInfo.icon
        } catch (e: Exception) {
            MJLog.e(e.localizedMessage)
        }

        if (appIcon <= 0) {
            // Fallback order is the manifest icon, then mipmap ic_launcher_round, then drawable
            // ic_launcher; 0 comes back if none exists.
            appIcon = ResourceUtil.findMipmapIdByName(context, "ic_launcher_round")
        }

        return if (appIcon <= 0) {
            ResourceUtil.findDrawableIdByName(context, "ic_launcher")
        } else appIcon
    }

    /**
     * Locale string remembered across changeLocale calls and shared by all callers.
     */
    private var mDefaultLocale: String? = null

    /**
     * 修改 locale
     */
    @JvmStatic
    fun changeLocale(ctx: Context, defaultLocale: String?): Context {
        var ctx = ctx
        // While the field is null it takes any argument, even null or empty; after that, only a
        // non-empty, different value replaces it. Example: first "zh_CN", later null leaves
        // "zh_CN".
        if (mDefaultLocale == null || !TextUtils.isEmpty(defaultLocale) && defaultLocale != mDefaultLocale) {
            mDefaultLocale = defaultLocale
        }

        if (TextUtils.isEmpty(mDefaultLocale)) {
            // Falls back to the default_locale string resource; if that resource is missing its id
            // is 0 and getString throws, since nothing here catches it.
            mDefaultLocale = ctx.resources.getString(
                ctx.resources.getIdentifier("default_locale", "string", ctx.packageName)
            )
            if (TextUtils.isEmpty(mDefaultLocale)) {
                return ctx
            }
        }

        if (!TextUtils.isEmpty(mDefaultLocale)) {
            // Example: "zh_CN" splits on "_" to ["zh","CN"], "en-US" splits on "-" to ["en","US"],
            // and "fr" stays ["fr"].
            val splitStr = if (mDefaultLocale!!.contains("_")) "_" else "-"
            val split = mDefaultLocale!!.split(splitStr).toTypedArray()

            val configuration = ctx.resources.configuration
            val currentLanguage = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                configuration.locales.get(0).language
            else configuration.locale.language


            // Compares only the current language code with the whole stored string, so "en" stored
            // on an "en" device returns early, while "en-US" never equals "en" and continues. The
            // early return also skips the wrapper below.
            if (currentLanguage == mDefaultLocale) {
                return ctx
            }

            // The country is taken from the string only when there are exactly two parts;
            // otherwise the current default country is kept, so "fr" on a US default gives fr_US.
            val locale = Locale(
                split[0],
                if (split.size == 2) split[1] else Locale.getDefault().country
            )
            // Changes the process-wide default, which later Locale.getDefault calls see, including
            // the country fallback above on the next call.
            Locale.setDefault(locale)
            val dm = ctx.resources.displayMetrics
            configuration.setLocale(locale)
            // configuration is the Resources' own object, changed in place; updateConfiguration
            // applies it to this Resources, and createConfigurationContext returns a context built
            // on the new locale.
            ctx.resources.updateConfiguration(configuration, dm)
            ctx = ctx.createConfigurationContext(configuration)
        }
        val context = ctx
        // Any override configuration later applied to the returned wrapper is first overwritten
        // with the captured context's configuration, so an override cannot replace the chosen
        // locale.
        ctx = object : ContextThemeWrapper(ctx, ctx.theme) {
            override fun applyOverrideConfiguration(overrideConfiguration: Configuration?) {
                if (overrideConfiguration != null) {
                    overrideConfiguration.setTo(context.resources.configuration)
                }
                super.applyOverrideConfiguration(overrideConfiguration)
            }
        }
        return ctx
    }

    @JvmStatic
    fun getAppLocale(context: Context): String {
        // Reads the same default_locale resource as changeLocale and likewise throws if it is
        // missing.
        var sLocale = context.resources.getString(
            context.resources.getIdentifier("default_locale", "string", context.packageName)
        )

        if (TextUtils.isEmpty(sLocale)) {
            val locale = Locale.getDefault()
            if (TextUtils.isEmpty(locale.country)) {
                sLocale = locale.language
            } else {
                // Builds a hyphenated tag, for example "en" and "US" give "en-US"; a device locale
                // without a country gives just "en".
                sLocale = locale.language + "-" + locale.country
            }
        }

        return sLocale
    }

    @JvmStatic
    fun decodeBitmap(path: String, maxSize: Int?): Bitmap? {
        var inputStream: FileInputStream? = null
        var bitmap: Bitmap? = null
        try {
            inputStream = FileInputStream(path)

            var opts: BitmapFactory.Options? = null
            // With a null maxSize, opts stays null and the image is decoded at full size in one
            // pass.
            if (maxSize != null) {
                opts = BitmapFactory.Options()
                // The bounds-only pass reads the dimensions without allocating pixels, but it
                // consumes the stream, which is why the file is reopened before the real decode.
                opts.inJustDecodeBounds = true
                BitmapFactory.decodeStream(inputStream, null, opts)
                val outWidth = opts.outWidth
                val outHeight = opts.outHeight
                val sampleSize: Int
                // The longer side sets the ratio: 4000x3000 with maxSize 1080 gives 4000/1080 =
                // 3.70, rounded to 4; an image within maxSize keeps 1.
                if (outWidth > outHeight) {
                    if (outWidth > maxSize) {
                        sampleSize = (outWidth * 1f / maxSize).roundToInt()//处理非int类型问题
                    } else {
                        sampleSize = 1
                    }
                } else {
                    if (outHeight > maxSize) {
                        sampleSize = (outHeight * 1f / maxSize).roundToInt()
                    } else {
                        sampleSize = 1
                    }
                }
                opts.inJustDecodeBounds = false
                // Clamped so the sample size is never below 1.
                opts.inSampleSize = if (sampleSize >= 1) sampleSize else 1
                try {
                    inputStream.close()
                } catch (e: IOException) {
                    MJLog.e("关闭文件流失败：$path")
                }

                inputStream = FileInputStream(path)
            }
            // decodeStream returns null for undecodable data; any exception is logged and bitmap
            // stays null.
            bitmap = BitmapFactory.decodeStream(inputStream, null, opts)
            inputStream.close()
        } catch (e: Exception) {
            MJLog.e("读取图片失败：$path")
        } finally {
            // Runs after the explicit close too, so the stream is closed on every path; closing an
            // already-closed FileInputStream has no effect.
            if (inputStream != null) {
                try {
                    inputStream.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
        return bitmap
    }

    /**
     * 判断指定包名的应用是否已安装
     */
    @Deprecated(message="可能检测不准确，不建议使用")
    @JvmStatic
    fun isAppInstalled(context: Context?, packageName: String?): Boolean {
        try {
            val packageManager = this.getPackageManager()!!
            // A missing package throws NameNotFoundException and a null packageName throws from
            // !!; the catch turns both into false.
            val packageInfo = packageManager.getPackageInfo(packageName!!, 0)
            return packageInfo != null
        } catch (e: Exception) {

        }

        return false
    }

    /**
     * 获取指定包名应用的版本号
     */
    fun getApkVersionCode(
        context: Context?,
        packageName: String?
    ): Int {
        var versionCode = 0;
        try {
            val packageManager = this.getPackageManager()!!
            // Reads the Int versionCode field; only NameNotFoundException is caught, so a null
            // packageName still throws, while a missing package returns 0.
            versionCode = packageManager
                .getPackageInfo(packageName!!, 0)
                .versionCode;
        } catch (e: PackageManager.NameNotFoundException) {
            MJLog.e("Package not found. could not get version code.");
        }

        return versionCode
    }

}
