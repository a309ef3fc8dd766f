package com.pribenia.sdk.core.http

import java.io.ByteArrayOutputStream
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.net.UnknownHostException
import java.security.cert.Certificate
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.HttpsURLConnection

/**
 * Plays the servers behind this JVM's https URLs: a host in [answers] answers with its text, any
 * other host is unknown. Each request is kept in [requests] as "METHOD url body". URL takes one
 * handler factory per JVM, so this is set up once, on first use.
 */
object FakeHttps {
    val answers = ConcurrentHashMap<String, String>()
    val requests = CopyOnWriteArrayList<String>()

    private val handler = object : URLStreamHandler() {
        override fun openConnection(u: URL): URLConnection = object : HttpsURLConnection(u) {
            private val body = ByteArrayOutputStream()
            override fun connect() {}
            override fun disconnect() {}
            override fun usingProxy() = false
            override fun getCipherSuite() = ""
            override fun getLocalCertificates() = null
            override fun getServerCertificates() = emptyArray<Certificate>()
            override fun getOutputStream() = body
            override fun getInputStream() = answers[url.host].also { requests += "$method $url $body" }
                ?.byteInputStream() ?: throw UnknownHostException(url.host)
        }
    }

    init {
        URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") handler else null }
    }
}
