/*
 * Handles an in-game update request: it parses a JSON map, then opens an external app page for
 * links carrying "hygid=", installs an already downloaded APK, or queues a download with the
 * system DownloadManager. State shared in the object ties the steps together. updateGame sets url,
 * downLoadApk sets downloadId and downloading, and a background thread calls checkStatus every 150
 * ms. Each poll fills localFilename and feeds MJUpdateProgressView, and a successful download goes
 * to installApp. installApp and openUrl both fall back to url, so updateGame is expected to run
 * first.
 */
package com.pribenia.sdk.core.util

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment

import androidx.core.content.FileProvider

import com.google.gson.reflect.TypeToken
import com.pribenia.sdk.core.ui.MJUpdateProgressView

import java.io.File

import kotlin.jvm.JvmStatic

/**
 * 游戏更新相关
 */
object MJUpdateGameUtil {

    /**
     * Set by updateGame and read by openUrl as the fallback address whenever handing off,
     * downloading or installing does not work out.
     */
    var url: String? = null
    /**
     * Computed once, on first access, from the app-specific external files directory; downloads
     * are saved here as "<package>_<ver>.apk".
     */
    val dataFilePath: String by lazy {
        ContextUtil.applicationContext.getExternalFilesDir(null)!!.path
    }

    /**
     * Stops a second enqueue in downLoadApk and keeps the polling thread looping; checkStatus
     * clears it on success or failure.
     */
    var downloading: Boolean = false
    /**
     * Local URI or path of the current download, rewritten on each poll by checkStatus and passed
     * to installApp by the progress view callback.
     */
    var localFilename: String? = null
    /**
     * Stays -1 until downLoadApk enqueues a request; checkStatus filters its query by this id.
     */
    private var downloadId: Long = -1

    /**
     * 更新游戏
     *
     *  参数列表：
     *  url 类型：string 含义：下载前往地址 其中 hygid中混
     *  有游戏ID 需调三方拉起链接
     *  ver 类型：int 含义：下载版本号
     */
    @JvmStatic
    fun updateGame(json: String) {
        // Both "url" and "ver" are read with !!, and this parse and the url read sit outside any
        // try.
        val map: Map<String, String> =
            GsonUtil.fromJson(json, object : TypeToken<Map<String, String>>() {}.type)
        url = map["url"]!!

        if (url!!.contains("hygid=")) {//需调三方拉起链接
            if (AppUtil.isAppInstalled("com.xmcy.hykb")) {
                try {
                    // Takes the text after the first "hygid=" and cuts it at any later "hygid";
                    // for example "...?hygid=123" gives gameId "123".
                    val gameId = url!!.split("hygid=")[1].split("hygid")[0]
                    val hykb = "hykb://openTopic?type=gamedetail&gameId=${gameId}"
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(hykb)
                    // If no activity handles the hykb scheme, the plain URL is opened instead.
                    if (intent.resolveActivity(ContextUtil.gameActivity.packageManager) != null) {
                        ContextUtil.gameActivity.startActivity(intent)
                    } else {
                        openUrl()
                    }
                } catch (ex: Throwable) {
                    ex.printStackTrace()
                    openUrl()
                }
            } else {
                openUrl()
            }

            // The hygid branch never downloads, so "ver" is not read for it.
            return
        }

        // Parsed outside the try, so a missing or non-numeric ver is thrown out of updateGame
        // rather than falling back to openUrl.
        val ver = map["ver"]!!.toInt()

        try {
            //apk名称
            val fileName = "${ContextUtil.applicationContext.packageName}_$ver"

            // Looks for a successful earlier download of this version; with package "com.a" and
            // ver 3 it searches for a name starting "com.a_3" and ending ".apk".
            val downApk = getDownloadedApk(fileName)

            if (null != downApk && downApk.isNotEmpty()) {
                //本地存在要安装的apk
                installApp(downApk)
            } else {
                //本地不存在要安装的apk
                //下载更新
                downLoadApk(url!!, ver)
            }
        } catch (ex: Throwable) {
            MJLog.e(ex, "更新失败!")
            //失败跳转到浏览器
            openUrl()
        }
    }

    /**
     * Opens url in whatever app handles it; if none does, the game is exited through
     * ContextUtil.exitGame. Exceptions are only logged.
     */
    private fun openUrl() {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setData(Uri.parse(url))
            if (intent.resolveActivity(ContextUtil.gameActivity.packageManager) != null) {
                ContextUtil.gameActivity.startActivity(intent)
            } else {
                ContextUtil.exitGame()
            }
        } catch (ex: Throwable) {
            MJLog.e(ex, "打开Url失败:${url}!")
        }
    }

    /**
     * 下载
     * @param downloadUrl
     * @param ver
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun downLoadApk(downloadUrl: String, ver: Int) {
        // Only the flag is checked, so a second call during a running download returns without
        // doing anything.
        if(downloading){
            //正在下载，退出，避免重复下载
            return
        }
        // apk名称
        val fileName = "${ContextUtil.applicationContext.packageName}_$ver"
        // 下载地址
        val uri = Uri.parse(downloadUrl)
        val request = DownloadManager.Request(uri)
        // 通知栏显示下载状态
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        // 在系统下载界面中显示
        request.setVisibleInDownloadsUi(true)
        val pm = ContextUtil.applicationContext.packageManager
        // Used only to get the app label for the notification title; a NameNotFoundException here
        // is declared by @Throws.
        val info: ApplicationInfo = pm.getApplicationInfo(
            ContextUtil.applicationContext.packageName,
            0
        )
        // 通知栏标题
        request.setTitle(pm.getApplicationLabel(info).toString())
        request.setDescription("正在下载更新包...")
        // 下载保存类型
        request.setMimeType("application/vnd.android.package-archive")

        // Uses the same name pattern that getDownloadedApk searches for on a later update.
        val saveFile = File(dataFilePath, "$fileName.apk")
        request.setDestinationUri(Uri.fromFile(saveFile))

        val dm = ContextUtil.applicationContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

        // 系统开始下载
        downloadId = dm.enqueue(request)
        MJLog.d("downloadId=${downloadId}\tsaveFile=${saveFile.absolutePath}")

        // Set after enqueue so the polling thread below starts with the flag true.
        downloading = true
        // The callback installs whatever localFilename the latest poll recorded and does nothing
        // if no poll has recorded one yet.
        MJUpdateProgressView.show(0,0){
            localFilename?.let { installApp(it) }
        }

        // 查询下载进度
        Thread {
            // Loops until checkStatus clears downloading on success or failure; paused, pending
            // and running states keep it going.
            while (downloading) {
                checkStatus()
                Thread.sleep(150)
            }
        }.start()

    }

    /**
     * 检查是否下载过该版本apk
     * @param apkFileName
     * @return
     */
    fun getDownloadedApk(apkFileName: String): String? {
        // A trailing ".apk" is stripped, so callers may pass the name with or without it.
        var apkFileName = apkFileName
        var result: String? = null
        // 判断当前版本是否已经下载过
        if (apkFileName.endsWith(".apk")) {
            apkFileName = apkFileName.substring(0, apkFileName.length - 4)
        }
        val downloadManager =
            ContextUtil.applicationContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val query = DownloadManager.Query()
        //筛选不同的状态
        query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL)
        val cursor = downloadManager.query(query)
        while (cursor.moveToNext()) {
            val localFilename: String
            // From N onward the local URI column is read, and older versions use the local
            // filename column; a missing column ends the search with null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val colIndex: Int = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)
                if (colIndex < 0) {
                    return null
                }
                localFilename = cursor.getString(colIndex)
            } else {
                val colIndex: Int = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME)
                if (colIndex < 0) {
                    return null
                }
                localFilename = cursor.getString(colIndex)
            }
            val localFileUri = Uri.parse(localFilename)
            val fileName = localFileUri.lastPathSegment ?: continue
            if (!fileName.endsWith(".apk")) continue
            // A longer version number is another version: "x_1" matches "x_1.apk" or "x_1-1.apk", not "x_10.apk"
            if (!fileName.startsWith(apkFileName) || fileName.getOrNull(apkFileName.length)?.isDigit() == true) continue
            // The matched entry must still exist on disk; otherwise the scan moves on to the next
            // row.
            val file = File(localFileUri.path!!)
            if (file.exists()) {
                result = localFilename
                break
            }
        }
        cursor.close()
        return result
    }

    /**
     * Runs one poll of the download in downloadId: it records localFilename, pushes progress and,
     * on success, installs.
     */
    fun checkStatus() {
        val dm = ContextUtil.applicationContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val query = DownloadManager.Query()
        query.setFilterById(downloadId)
        dm.query(query).use { cursor ->
            if (cursor.moveToFirst()) {
                var columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_ID)
                // The COLUMN_ID lookup serves only as a presence check.
                if (columnIndex < 0) return

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    columnIndex =
                        cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)
                    if (columnIndex < 0) return
                    localFilename = cursor.getString(columnIndex)
                } else {
                    columnIndex =
                        cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME)
                    if (columnIndex < 0) return
                    localFilename = cursor.getString(columnIndex)
                }

                var downloadSize: Long = 0
                var fileSize: Long = 0
                columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                if (columnIndex >= 0) {
                    downloadSize = cursor.getLong(columnIndex)
                    columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                    fileSize = (if ((columnIndex >= 0)) cursor.getLong(columnIndex) else 0)
                    // When the total size is unknown (0 or negative), a fixed large value is used
                    // as the total so the progress view still gets a denominator.
                    if (fileSize <= 0) {
                        fileSize = 2040109465
                    }
                    MJUpdateProgressView.updateProgress(downloadSize,fileSize)
                }

                // Moves back onto the same single row that the id filter returns.
                if (cursor.moveToFirst()) {
                    val statusColumnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                    if (statusColumnIndex < 0) return

                    val status = cursor.getInt(statusColumnIndex)
                    when (status) {
                        DownloadManager.STATUS_SUCCESSFUL -> {
                            /** 下载成功 **/
                            if(fileSize != downloadSize){
                                MJUpdateProgressView.updateProgress(downloadSize,downloadSize)
                            }
                            // Cleared before installApp so the polling loop stops after this pass.
                            downloading = false
                            MJLog.d("localFilename:${localFilename}")
                            installApp(localFilename!!)
                        }
                        // A failure only stops polling; no URL is opened here.
                        DownloadManager.STATUS_FAILED -> {
                            /** 下载失败 **/
                            downloading = false
                        }
                        DownloadManager.STATUS_PAUSED -> {
                            /** 下载暂停 **/
                        }
                        DownloadManager.STATUS_PENDING -> {
                            /** 等待下载 **/
                        }
                        DownloadManager.STATUS_RUNNING -> {
                            /** 正在下载 **/
                        }
                    }
                }
            }
        }
    }

    /**
     * 安装APK文件
     */
    fun installApp(filePath: String) {
        MJLog.d("installApp: StorageState = ${Environment.getExternalStorageState()}")
        // Nothing happens if external storage is not mounted.
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            val apkFileName = Uri.parse(filePath).path!!
            val targetFile = File(apkFileName)
            MJLog.d("targetFile: ${targetFile.path}\ttargetFile = ${targetFile.absolutePath}\ttargetFile 是否存在:${targetFile.exists()}")
            if (targetFile.exists()) {
                // 安装包过小视为无效，改为打开下载地址
                if(targetFile.length() < (10 * 1024 * 1024)){
                    openUrl()
                    targetFile.delete()
                    return
                }
                MJLog.d("targetFile: ---${targetFile.path}")
                val intent = Intent(Intent.ACTION_VIEW)
                intent.addCategory(android.content.Intent.CATEGORY_DEFAULT)
                val packageName = ContextUtil.applicationContext.packageName
                // The authority "<package>.fileprovider" must match a provider the app declares,
                // and targetFile must lie under a path that provider exposes.
                val fileUri: Uri = FileProvider.getUriForFile(ContextUtil.applicationContext,"${packageName}.fileprovider",targetFile)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // Grants the installer read access to the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                intent.setDataAndType(fileUri, "application/vnd.android.package-archive")
                ContextUtil.applicationContext.startActivity(intent)
            } else {
                openUrl()
            }
        }
    }

}
