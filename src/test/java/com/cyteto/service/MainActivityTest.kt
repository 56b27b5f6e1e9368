/*
 * Robolectric tests of MainActivity's web shell around the portal: the start URL and injected
 * scripts, back handling, the offline overlay and its retry back-off, links that leave the app,
 * the WebView's geolocation, capture and file requests, the saved theme and bar insets, the
 * store-review link and the notification request at start. Each test drives the WebViewClient,
 * WebChromeClient or EdoorNative bridge held by the shadow WebView directly, as the page would.
 */
package com.cyteto.service

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ResolveInfo
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceResponse
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.cyteto.service.TestSupport.mainFrame
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Matches Constants.ORIGIN's default, which holds unless the edoor.portal.origin property is
     * set.
     */
    private val portal = "https://portal.clinic.example"

    private fun launch(intent: Intent? = null): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    private fun MainActivity.bridge() = shadowOf(binding.webView).getJavascriptInterface("EdoorNative") as MainActivity.NativeBridge

    @Test
    fun webShellLoadsThePortalAndInjectsItsScripts() {
        val activity = launch()
        val web = activity.binding.webView
        // With no openAdmin extra the customer page is the start URL.
        assertEquals("$portal/Customer", shadowOf(web).lastLoadedUrl)
        assertNotNull(activity.bridge())

        activity.binding.progress.visibility = View.VISIBLE
        // Finishing a page hides the progress bar and injects the scripts that mark the page as
        // native and set its bottom safe-area variable.
        shadowOf(web).webViewClient.onPageFinished(web, "$portal/Customer")
        assertEquals(View.GONE, activity.binding.progress.visibility)
        val scripts = TestSupport.scripts(web)
        assertTrue(scripts.any { it.contains("classList.add('native-app')") })
        assertTrue(scripts.any { it.contains("--native-safe-bottom") })

        // Back first steps through WebView history and only finishes the activity when none is
        // left.
        shadowOf(web).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(web).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)

        // The openAdmin extra, as tray notifications set it, switches the start page to the admin
        // dashboard.
        val admin = launch(Intent(app, MainActivity::class.java).putExtra("openAdmin", true))
        assertEquals("$portal/Admin/Dashboard", shadowOf(admin.binding.webView).lastLoadedUrl)
    }

    @Test
    fun offlineOverlayRetriesWithBackOffAndHidesOnAGoodPage() {
        val activity = launch()
        val web = activity.binding.webView
        val client = shadowOf(web).webViewClient
        val failed = "$portal/Customer/Orders"
        val looper = shadowOf(Looper.getMainLooper())
        // A load error for the page shows the overlay with the network wording.
        client.onReceivedError(web, mainFrame(failed), null)
        assertEquals(View.VISIBLE, activity.binding.offlineView.visibility)
        assertEquals(activity.getString(R.string.offline_subtitle), activity.binding.offlineSubtitle.text.toString())
        // Each failure schedules a reload of the failed URL after a growing delay of 2000, 4000,
        // 8000 and then 15000 ms rather than 16000. Loading about:blank first makes the reload
        // visible: 50 ms before the delay the last URL is still about:blank, at the delay it is
        // the failed URL, and a fresh error then sets up the next step.
        for (delay in listOf(2000L, 4000L, 8000L, 15000L)) {
            web.loadUrl("about:blank")
            looper.idleFor(Duration.ofMillis(delay - 50))
            assertEquals("about:blank", shadowOf(web).lastLoadedUrl)
            looper.idleFor(Duration.ofMillis(50))
            assertEquals(failed, shadowOf(web).lastLoadedUrl)
            client.onReceivedError(web, mainFrame(failed), null)
        }

        // An HTTP error such as 503 switches the subtitle to the server wording.
        client.onReceivedHttpError(web, mainFrame(failed), WebResourceResponse("text/html", "utf-8", 503, "Unavailable", null, null))
        assertEquals(activity.getString(R.string.offline_server_subtitle), activity.binding.offlineSubtitle.text.toString())
        web.loadUrl("about:blank")
        // The retry button reloads the failed URL at once, without waiting for the back-off.
        activity.binding.offlineRetryBtn.performClick()
        assertEquals(failed, shadowOf(web).lastLoadedUrl)

        // A full start and finish for the failed URL counts as a good page, and the overlay is
        // gone within 500 ms of it.
        client.onPageStarted(web, failed, null)
        client.onPageFinished(web, failed)
        looper.idleFor(Duration.ofMillis(500))
        assertEquals(View.GONE, activity.binding.offlineView.visibility)
    }

    @Test
    fun linksGoOutsideAndWebPermissionsFollowTheRules() {
        // No notification request at start, so the location request is the current one.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val activity = launch()
        val web = activity.binding.webView
        // Dial, mail and other-host links are taken from the WebView and opened through
        // ACTION_VIEW with the URL unchanged.
        for (url in listOf("tel:+3112345", "mailto:care@example.org", "https://elsewhere.example/info")) {
            assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, mainFrame(url)))
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(url, started.dataString)
        }
        // Portal URLs stay in the WebView.
        assertFalse(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, mainFrame("$portal/Customer/Profile")))

        val chrome = shadowOf(web).webChromeClient
        val answers = mutableListOf<Boolean>()
        val geo = GeolocationPermissions.Callback { _, allow, _ -> answers += allow }
        // Without location permission a prompt from the portal requests it with code 9102 and
        // holds the callback unanswered.
        chrome.onGeolocationPermissionsShowPrompt(portal, geo)
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(9102, asked.requestCode)
        assertTrue(answers.isEmpty())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // 0 is PERMISSION_GRANTED for both entries: the held callback is answered true, and the
        // second prompt, with permission now held, is answered true at once.
        activity.onRequestPermissionsResult(9102, asked.requestedPermissions, intArrayOf(0, 0))
        chrome.onGeolocationPermissionsShowPrompt(portal, geo)
        assertEquals(listOf(true, true), answers)
        // Another origin is refused even with permission granted.
        chrome.onGeolocationPermissionsShowPrompt("https://elsewhere.example", geo)
        assertEquals(listOf(true, true, false), answers)

        val decisions = mutableListOf<String>()
        fun request(origin: String) = object : PermissionRequest() {
            override fun getOrigin(): Uri = Uri.parse(origin)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
            override fun grant(resources: Array<String>) { decisions += "grant ${resources.size}" }
            override fun deny() { decisions += "deny" }
        }
        // Camera and microphone requests get both resources for the portal origin and are denied
        // for any other.
        chrome.onPermissionRequest(request(portal))
        chrome.onPermissionRequest(request("https://elsewhere.example"))
        assertEquals(listOf("grant 2", "deny"), decisions)

        var picked: Array<Uri>? = null
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        // Returning true takes over the chooser; a RESULT_OK result carrying one URI reaches the
        // page's callback as a one-element array.
        assertTrue(chrome.onShowFileChooser(web, ValueCallback { picked = it }, params))
        val chooser = shadowOf(activity).nextStartedActivityForResult
        val file = Uri.parse("content://media/photo/1")
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(file))
        assertArrayEquals(arrayOf(file), picked)

        // No dialer on the device: the link is taken and the app goes on.
        shadowOf(app).checkActivities(true)
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, mainFrame("tel:+3112345")))
    }

    @Test
    fun themeIsSavedAppliedAndInsetsSizeTheBars() {
        val activity = launch()
        // The bridge saves the dark choice to edoor_ui and paints the window at once; the next
        // activity reads it on launch.
        activity.bridge().setDarkTheme(true)
        assertTrue(app.getSharedPreferences("edoor_ui", 0).getBoolean("dark_theme", false))
        assertEquals(0xFF0F0F13.toInt(), (activity.window.decorView.background as ColorDrawable).color)
        val next = launch()
        assertEquals(0xFF0F0F13.toInt(), (next.window.decorView.background as ColorDrawable).color)

        // The host gives the WebView no size, so the theme is applied directly, and the bridge is
        // free for the next transition.
        assertTrue(next.bridge().beginThemeTransition(false, 20.0, 20.0))
        // The transition returns true and the light cream color is in place without animation.
        assertEquals(next.getColor(R.color.edoor_cream), (next.window.decorView.background as ColorDrawable).color)
        assertTrue(next.bridge().beginThemeTransition(false, 20.0, 20.0))

        // System bar insets of 40 at the top and 30 at the bottom become the heights of the two
        // bar backgrounds.
        val insets = WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 40, 0, 30)).build()
        ViewCompat.dispatchApplyWindowInsets(next.binding.root, insets)
        assertEquals(40, next.binding.statusBarBg.layoutParams.height)
        assertEquals(30, next.binding.navBarBg.layoutParams.height)
    }

    @Test
    fun storeReviewOpensTheMarketElseTheWebListing() {
        val activity = launch()
        // With nothing checked, the review opens the market details URL pinned to the Play Store
        // package.
        activity.bridge().openPlayStoreReview()
        val market = shadowOf(activity).nextStartedActivity
        assertEquals("market://details?id=com.cyteto.service", market.dataString)
        assertEquals("com.android.vending", market.`package`)

        // With activity checks on, nothing resolves the market intent, so the bridge falls back to
        // the web listing from AppUpdater.playStoreUrl; the resolve info added for that URL lets
        // it start.
        shadowOf(app).checkActivities(true)
        val web = Intent(Intent.ACTION_VIEW, Uri.parse(AppUpdater.playStoreUrl(activity)))
        shadowOf(app.packageManager).addResolveInfoForIntent(web, ResolveInfo().apply {
            activityInfo = android.content.pm.ActivityInfo().apply { packageName = "browser"; name = "Browser" }
        })
        activity.bridge().openPlayStoreReview()
        assertEquals(web.dataString, shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun startRequestsTheNotificationPermissionWhenMissing() {
        // A first launch without notification permission requests it with code 9101.
        val asked = shadowOf(launch()).lastRequestedPermission
        assertEquals(9101, asked.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Once the permission is granted, a new launch asks for nothing.
        assertNull(shadowOf(launch()).lastRequestedPermission)
    }
}
