/*
 * Runs the in-app updater under Robolectric against a MockWebServer portal. Its dispatcher answers
 * the info endpoint with infoCode and every other path with the current apk response, logging each
 * path. The installed build has version code 40, so infoCode 41 offers an update and 40 does not.
 * APKs built by aapt with a chosen package and version code let the tests reach the
 * install-permission, latest, wrong-app and error cards. Further tests cover the card's dismissal,
 * APK downloads offered by the page, and sharing the newest APK.
 */
package com.cyteto.service

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import androidx.core.content.FileProvider
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    private val apkType = "application/vnd.android.package-archive"
    private lateinit var portal: MockWebServer
    /**
     * Equal to the installed version code, so by default no update is offered.
     */
    private var infoCode = 40
    private var apk: MockResponse = MockResponse()
    private val paths = mutableListOf<String>()

    @Before fun setUp() {
        // FileProvider keeps each authority's roots for the process; the host gives each test its own cache.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        portal = TestSupport.startPortal()
        portal.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The dispatcher runs on the server's threads while tests read paths on the test
                // thread, hence the lock on both sides.
                synchronized(paths) { paths += request.path!! }
                // A prefix match, so the info request is recognised whatever query string it
                // carries.
                return if (request.path!!.startsWith("/download/android/info")) {
                    MockResponse().setBody("""{"available":true,"versionCode":$infoCode,"versionName":"1.0.$infoCode"}""")
                } else apk
            }
        }
    }

    // The updater keeps its downloaded APK for the process; a test's own files end with it.
    @After fun tearDown() {
        portal.shutdown()
        File(app.cacheDir, "updates").deleteRecursively()
    }

    private fun serveApk(pkg: String, code: Int) {
        // The body is a real APK, so the updater's checks on package name and version code see the
        // values given here.
        apk = MockResponse().setHeader("Content-Type", apkType).setBody(Buffer().write(TestSupport.apk(pkg, code)))
    }

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()
    private fun MainActivity.bridge() = shadowOf(binding.webView).getJavascriptInterface("EdoorNative") as MainActivity.NativeBridge
    private fun MainActivity.cardTitle() = binding.updateTitle.text.toString()
    private fun MainActivity.awaitCard(title: Int) = TestSupport.idleUntil { cardTitle() == getString(title) }

    @Test
    fun updateInstallsThroughTheInstallPermission() {
        serveApk("com.cyteto.service", 41)
        val controller = launch()
        val activity = controller.get()
        activity.bridge().startAppUpdate()
        // The downloading card is up as soon as startAppUpdate returns. The install-permission
        // card follows once the download ends, while installs from this app are not yet allowed.
        assertEquals(activity.getString(R.string.upd_downloading), activity.cardTitle())
        assertEquals(View.VISIBLE, activity.binding.updateCard.visibility)
        activity.awaitCard(R.string.upd_perm_title)

        activity.binding.updateBtn.performClick()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.cyteto.service", settings.dataString)

        // Pausing and resuming makes the activity look again. With installs now allowed, it hands
        // the APK to the installer through a content URI of the updates FileProvider, with read
        // access granted.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        controller.pause().resume()
        val installer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals(apkType, installer.type)
        assertEquals("content", installer.data?.scheme)
        assertEquals("com.cyteto.service.updates", installer.data?.authority)
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun downloadsThatCannotInstallShowTheirCards() {
        val activity = launch().get()
        // Version 40 of the same package is no newer than the installed app, so the card reports
        // the latest version and is gone within 2.6 s of virtual time.
        serveApk("com.cyteto.service", 40)
        activity.bridge().startAppUpdate()
        activity.awaitCard(R.string.app_name)
        assertEquals(activity.getString(R.string.upd_latest), activity.binding.updateSubtitle.text.toString())
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(2600))
        assertEquals(View.GONE, activity.binding.updateCard.visibility)

        // A 500 from the APK download shows the error card with the status code and a retry
        // button.
        apk = MockResponse().setResponseCode(500)
        activity.bridge().startAppUpdate()
        activity.awaitCard(R.string.upd_error_title)
        assertEquals("Server returned 500", activity.binding.updateSubtitle.text.toString())
        assertEquals(activity.getString(R.string.upd_retry), activity.binding.updateBtn.text.toString())
    }

    @Test
    fun apkDownloadOfferedByThePageStartsTheUpdateAndIsChecked() {
        serveApk("org.example.other", 41)
        val activity = launch().get()
        val url = "${Constants.ORIGIN}/files/edoor-41.apk"
        // An APK link under the portal origin, handed to the download listener, starts an update
        // from that URL. The fetched file belongs to another package, so the updater refuses it.
        shadowOf(activity.binding.webView).downloadListener.onDownloadStart(url, "", "", apkType, 0L)
        TestSupport.idleUntil { activity.binding.updateSubtitle.text.toString() == "Downloaded file is a different app" }
        assertTrue(synchronized(paths) { "/files/edoor-41.apk" in paths })
    }

    @Test
    fun updateCardOffersANewerVersionUntilDismissed() {
        infoCode = 41
        val activity = launch().get()
        val card = activity.binding.updateCard
        TestSupport.idleUntil { card.visibility == View.VISIBLE }
        assertEquals(activity.getString(R.string.update_subtitle, "1.0.41"), activity.binding.updateSubtitle.text.toString())
        activity.binding.updateBtn.performClick()
        assertEquals("https://portal.clinic.example/download/app?installed=40", shadowOf(activity.binding.webView).lastLoadedUrl)

        // After dismissal, a check that finds the same version 41 leaves the card as it is, shown
        // or hidden, while one that finds nothing newer hides it.
        activity.binding.updateDismissBtn.performClick()
        assertEquals(View.GONE, card.visibility)
        card.visibility = View.VISIBLE
        AppUpdateChecker.checkNowDefault(activity, card)
        assertEquals(View.VISIBLE, card.visibility)
        card.visibility = View.GONE
        AppUpdateChecker.checkNowDefault(activity, card)
        assertEquals(View.GONE, card.visibility)

        infoCode = 40
        card.visibility = View.VISIBLE
        AppUpdateChecker.checkNowDefault(activity, card)
        assertEquals(View.GONE, card.visibility)
    }

    @Test
    fun shareOffersTheNewestApk() {
        infoCode = 41
        serveApk("com.cyteto.service", 41)
        val activity = launch().get()
        // With 41 on offer, sharing downloads it. The started intent's EXTRA_INTENT is then an
        // ACTION_SEND of a content URI to the copy under updates/share, named for version 1.0.41.
        activity.bridge().shareApk()
        TestSupport.idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content", stream.scheme)
        assertTrue(stream.path!!.endsWith("Tollvane-1.0.41.apk"))
        assertTrue(File(app.cacheDir, "updates/share/Tollvane-1.0.41.apk").exists())
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        infoCode = 40
        // With nothing newer on offer, the installed app's own APK is shared, under the name the
        // test expects.
        activity.bridge().shareApk()
        TestSupport.idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val own = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(own.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.path!!.endsWith("Tollvane-1.0.39.apk"))

        infoCode = 41
        // The cached download is removed, so sharing must fetch again, and the 500 it gets shows
        // the share error card with a retry button.
        File(app.cacheDir, "updates").deleteRecursively()
        apk = MockResponse().setResponseCode(500)
        activity.bridge().shareApk()
        activity.awaitCard(R.string.share_error_title)
        assertEquals(activity.getString(R.string.upd_retry), activity.binding.updateBtn.text.toString())
    }
}
