/*
 * Loads the app's PEM certificate for the OAID SDK and checks that it parses as X.509 and is
 * within its dates. loadPemFile first tries "<packageName>.cert.pem" in the external files
 * directory, then the same name in assets. It returns an empty string if neither opens or the
 * check fails, and OaidUtil reads that empty string as having no certificate.
 */
package com.pribenia.sdk.core.oaid

import com.pribenia.sdk.core.util.ContextUtil
import com.pribenia.sdk.core.util.MJLog

import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.security.cert.CertificateException
import java.security.cert.CertificateExpiredException
import java.security.cert.CertificateFactory
import java.security.cert.CertificateNotYetValidException
import java.security.cert.X509Certificate

object OaidCertUtil {


  /**
   * 验证 证书有效性
   */
  fun checkValidity(appCertPem: String): Boolean {
    val cert: X509Certificate
    try {
      val inputStream: InputStream = ByteArrayInputStream(appCertPem.toByteArray())
      val cFactory = CertificateFactory.getInstance("X.509")
      cert = cFactory.generateCertificate(inputStream) as X509Certificate
    } catch (e: CertificateException) {
      return false
    }
    return try {
      // The dates are compared with the device clock at call time, so an expired or not-yet-valid
      // certificate gives false.
      cert.checkValidity()
      true
    } catch (e: CertificateExpiredException) {
      false
    } catch (e: CertificateNotYetValidException) {
      false
    }
  }


  @JvmStatic
  fun loadPemFile(): String {
    val context = ContextUtil.getApplicationContext()
    val certFile: String = context.packageName + ".cert.pem"
    var input: InputStream?
    try {
      val filePath = File(context.getExternalFilesDir(null), certFile).absolutePath
      val file = File(filePath)
      // A missing path or a directory leaves input null, which sends control to the assets
      // fallback below.
      input = if (file.exists() && file.isFile()) FileInputStream(file) else null
    } catch (e: Throwable) {
      input = null
      MJLog.e(e, "从内部存储读取${certFile}失败")
    }
    if (input == null) {
      try {
        input = context.getAssets().open(certFile)
      } catch (e: IOException) {
        MJLog.e(e, "从assets加载${certFile}失败")
        return ""
      }
    }
    // Lines are rejoined with "\n" so the PEM header, body and footer stay on separate lines. The
    // use block closes the stream after reading.
    val appCertPem = input.use { inputStream ->
      val reader = BufferedReader(InputStreamReader(inputStream))
      val builder = StringBuilder()
      var line: String?
      while (reader.readLine().also { line = it } != null) {
        builder.append(line)
        builder.append("\n")
      }
      builder.toString()
    }
    return if (checkValidity(appCertPem)) appCertPem else ""
  }

}
