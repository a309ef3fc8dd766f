/*
 * Turns a local file path into a content URI string under this app's ".fileprovider" authority; a
 * path whose file does not exist is returned unchanged, so callers get either a URI or the raw
 * path.
 */
package com.pribenia.sdk.core.util

import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

object MJFileProvider {
    fun uriForApp(
        toAppPackageName: String,
        filePath: String,
    ): String {
        val file = File(filePath)
        if (!file.exists()) {
            return filePath
        }
        val fileUri: Uri =
            FileProvider.getUriForFile(
                ContextUtil.applicationContext,
                ContextUtil.applicationContext.packageName + ".fileprovider",
                file,
            )
        // Grants the target package read access to this URI directly, so the permission need not
        // travel as an Intent flag.
        ContextUtil.applicationContext.grantUriPermission(
            toAppPackageName,
            fileUri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION,
        )
        return fileUri.toString()
    }
}
