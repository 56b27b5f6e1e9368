package com.cyteto.service

import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import java.io.File
import java.net.InetAddress
import java.util.concurrent.TimeUnit

/** Test helpers: the portal as a MockWebServer on the port that edoor.portal.origin names, and looper waits. */
object TestSupport {
    private val portalPort: Int = System.getProperty("edoor.portal.origin").substringAfterLast(':').toInt()

    fun startPortal(): MockWebServer = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), portalPort) }

    /** Runs the main looper until [done] holds, while background threads work. */
    fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** The next request to [path], passing over others such as the update check. */
    fun MockWebServer.take(path: String): RecordedRequest? {
        while (true) {
            val r = takeRequest(5, TimeUnit.SECONDS) ?: return null
            if (r.path!!.startsWith(path)) return r
        }
    }

    /** Every script that [web] has evaluated, once the main looper has run down. */
    fun scripts(web: WebView): List<String> {
        shadowOf(Looper.getMainLooper()).idle()
        return Shadow.extract<ShadowRecordingWebView>(web).scripts
    }

    fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    fun mainFrame(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** An APK that aapt makes from a bare manifest. */
    fun apk(pkg: String, versionCode: Int): ByteArray {
        val dir = File("target/test-apks/$pkg-$versionCode").apply { mkdirs() }
        val manifest = File(dir, "AndroidManifest.xml")
        manifest.writeText(
            """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$pkg" """ +
                """android:versionCode="$versionCode" android:versionName="1.0.$versionCode"/>"""
        )
        val out = File(dir, "app.apk")
        val p = ProcessBuilder("aapt", "package", "-f", "-M", manifest.path, "-I", "target/framework-res.zip", "-F", out.path)
            .inheritIO().start()
        check(p.waitFor() == 0) { "aapt failed" }
        return out.readBytes()
    }
}
