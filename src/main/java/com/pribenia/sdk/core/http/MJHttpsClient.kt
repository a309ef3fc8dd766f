/*
 * Performs blocking HTTPS GET and POST requests with optional headers and form parameters,
 * returning the response body as a string, or null when the request fails. get puts the parameters
 * in the query string through appendParamsToUrl, post sends them as a form body, and both go
 * through makeRequest. The async variants pass the blocking call to
 * RunnableHandler.runWithCoroutine and forward its result to the callback.
 */
package com.pribenia.sdk.core.http

import com.pribenia.sdk.core.util.MJLog
import com.pribenia.sdk.core.util.RunnableHandler

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.URL
import java.net.URLEncoder
import javax.net.ssl.HttpsURLConnection

object MJHttpsClient {

    fun get(
        urlString: String,
        headers: Map<String, String>?, // 添加请求头参数
        params: Map<String, String>?   // 添加参数参数
    ): String? {
        // Building the URL happens outside makeRequest's try, so a malformed address throws to the
        // caller instead of yielding null.
        val url = URL(appendParamsToUrl(urlString, params))
        MJLog.d("get:$url")
        return makeRequest(url, headers, "GET")
    }

    fun getAsync(
        urlString: String,
        headers: Map<String, String>?, // 添加请求头参数
        params: Map<String, String>?,   // 添加参数参数
        callback: (String?) -> Unit
    ) {
        RunnableHandler.runWithCoroutine(
            null,
            null,
            {
                // The value returned here reaches the lambda below as result.
                return@runWithCoroutine get(urlString, headers, params)
            }
        ) { result ->
            callback(result)
        }
    }

    fun post(
        urlString: String,
        headers: Map<String, String>?, // 添加请求头参数
        params: Map<String, String>?   // 添加参数参数
    ): String? {
        // Parameters stay out of the URL here; makeRequest writes them as the request body.
        val url = URL(urlString)
        MJLog.d("post:$url")
        return makeRequest(url, headers, "POST", params)
    }

    fun postAsync(
        urlString: String,
        headers: Map<String, String>?, // 添加请求头参数
        params: Map<String, String>?,   // 添加参数参数
        callback: (String?) -> Unit
    ) {
        RunnableHandler.runWithCoroutine(
            null,
            null,
            {
                return@runWithCoroutine post(urlString, headers, params)
            }
        ) { result ->
            callback(result)
        }
    }

    private fun makeRequest(
        url: URL,
        headers: Map<String, String>?, // 添加请求头参数
        method: String,
        postParams: Map<String, String>? = null
    ): String? {
        var urlConnection: HttpsURLConnection? = null

        try {
            // A plain http URL fails this cast; the exception is caught below and null is
            // returned.
            urlConnection = url.openConnection() as HttpsURLConnection
            urlConnection.requestMethod = method

            // 设置请求头
            headers?.let {
                if (it.isNotEmpty()) {
                    for ((key, value) in it) {
                        urlConnection.setRequestProperty(key, value)
                    }
                }
            }

            // 处理参数（例如 POST 请求的表单参数）
            if (method == "POST" && !postParams.isNullOrEmpty()) {
                // doOutput has to be true before outputStream is requested, or the connection
                // refuses to provide it.
                urlConnection.doOutput = true
                val os: OutputStream = urlConnection.outputStream
                val postDataBytes = postParams.toFormEncodedString().toByteArray(Charsets.UTF_8)
                os.write(postDataBytes)
                os.flush()
            }

            // Reading inputStream completes the request; for error statuses it throws, so those
            // also end in null.
            val responseReader = BufferedReader(InputStreamReader(urlConnection.inputStream, Charsets.UTF_8))
            val responseString = StringBuilder()
            var line: String?
            while (responseReader.readLine().also { line = it } != null) {
                // readLine drops line terminators, so a multi-line body comes back joined without
                // newlines.
                responseString.append(line)
            }

            return responseString.toString()
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        } finally {
            // Runs on both success and failure, releasing the connection.
            urlConnection?.disconnect()
        }
    }

    private fun appendParamsToUrl(urlString: String, params: Map<String, String>?): String {
        val url = URL(urlString)
        // Converting through URI validates the address; one the URI parser rejects throws to the
        // caller.
        val urlBuffer = StringBuilder(url.toURI().toURL().toExternalForm())
        if (!params.isNullOrEmpty()) {
            if (!urlString.contains("?")) urlBuffer.append('?') else urlBuffer.append('&')
            urlBuffer.append(params.toFormEncodedString())
        }
        return urlBuffer.toString()
    }

}

/**
 * Joins the URL-encoded pairs, so {a=1,b="x&y"} becomes "a=1&b=x%26y" and an empty map becomes "".
 */
fun Map<String, String>.toFormEncodedString(): String {
    // URLEncoder uses form encoding, so a space becomes + rather than %20.
    return entries.joinToString("&") { "${URLEncoder.encode(it.key, "UTF-8")}=${URLEncoder.encode(it.value, "UTF-8")}" }
}
