/*
 * Robolectric tests of location sharing through MainActivity's EdoorNative bridge: provider
 * tracking posts each fix to a MockWebServer portal and to the page until either stop path runs;
 * customer location reaches the page and is stored only while its flag is on; and a stored
 * customer location is sent to the page again on start and resume. Locations are injected through
 * the shadow LocationManager, and page calls are found among the scripts the WebView ran.
 */
package com.cyteto.service

import android.Manifest
import android.app.Notification
import android.location.Location
import android.location.LocationManager
import android.webkit.CookieManager
import com.cyteto.service.TestSupport.take
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LiveLocationTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var portal: MockWebServer

    @Before fun setUp() {
        portal = TestSupport.startPortal()
        // MockResponse defaults to 200 with an empty body, so each POST a test makes counts as
        // successful; eight leaves room for all of them.
        repeat(8) { portal.enqueue(MockResponse()) }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        // LiveApiClient sends nothing without a session cookie for the origin; the CSRF half of
        // that rule is met by startLiveTracking's argument.
        CookieManager.getInstance().setCookie(Constants.ORIGIN, "session=s1")
    }

    @After fun tearDown() = portal.shutdown()

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * EdoorNative is the name under which MainActivity adds its bridge to the WebView.
     */
    private fun MainActivity.bridge() = shadowOf(binding.webView).getJavascriptInterface("EdoorNative") as MainActivity.NativeBridge
    private fun report(lat: Double, lng: Double) = shadowOf(app.getSystemService(LocationManager::class.java))
        .simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng; time = System.currentTimeMillis() })
    private fun MainActivity.awaitScript(part: String) = TestSupport.idleUntil { TestSupport.scripts(binding.webView).any { it.contains(part) } }
    /**
     * Reads stopped services off the record until ProviderLiveService turns up, so a later call
     * only sees stops made after this one.
     */
    private fun providerStopped() =
        generateSequence { shadowOf(app).nextStoppedService }.any { it.component?.className == ProviderLiveService::class.java.name }
    private fun nextService() = shadowOf(app).nextStartedService

    @Test
    fun providerTrackingSendsLocationsUntilStopped() {
        val activity = launch()
        activity.bridge().startLiveTracking("csrf-1")
        assertTrue(LiveTrackingStore.isProviderLive(app))
        // startLiveTracking only asks for the service and the host does not run it, so the test
        // builds it from the recorded intent and delivers the first start command.
        val controller = Robolectric.buildService(ProviderLiveService::class.java, nextService()).create().startCommand(0, 1)
        val notification = shadowOf(controller.get()).lastForegroundNotification
        assertEquals(app.getString(R.string.live_notif_title), notification.extras.getString(Notification.EXTRA_TITLE))

        report(52.1, 4.3)
        // The fused callback was posted to the main looper; idling runs it, which queues the POST
        // and the broadcast on the service's worker.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val sent = portal.take("/api/live/location")!!
        assertEquals("csrf-1", sent.getHeader("X-CSRF-TOKEN"))
        val body = JSONObject(sent.body.readUtf8())
        assertEquals(52.1, body.getDouble("lat"), 0.0)
        assertEquals(4.3, body.getDouble("lng"), 0.0)
        activity.awaitScript("onNativeLocation(52.1,4.3,true)")

        // The notification's Stop action
        controller.withIntent(shadowOf(notification.actions[0].actionIntent).savedIntent).startCommand(0, 2)
        // Feeding the Stop action's saved intent back as start command 2 makes the service take
        // its stop path: flag cleared, service stopped, stop POST sent.
        assertFalse(LiveTrackingStore.isProviderLive(app))
        assertTrue(providerStopped())
        assertTrue(portal.take("/api/live/stop") != null)

        // The bridge's own stop path must have the same three effects.
        activity.bridge().startLiveTracking("csrf-1")
        activity.bridge().stopLiveTracking()
        assertFalse(LiveTrackingStore.isProviderLive(app))
        assertTrue(providerStopped())
        assertTrue(portal.take("/api/live/stop") != null)
    }

    @Test
    fun mainRestartsProviderTrackingWhileLive() {
        LiveTrackingStore.setProviderLive(app, true)
        launch()
        assertEquals(ProviderLiveService::class.java.name, nextService()?.component?.className)
    }

    @Test
    fun customerLocationReachesThePageWhileOn() {
        val activity = launch()
        activity.bridge().startCustomerLocation()
        assertTrue(LiveTrackingStore.isCustomerLocation(app))
        report(52.2, 4.4)
        activity.awaitScript("onNativeLocation(52.2,4.4,false)")
        assertEquals(52.2 to 4.4, LiveTrackingStore.lastCustomerLocation(app))

        activity.bridge().stopCustomerLocation()
        assertFalse(LiveTrackingStore.isCustomerLocation(app))
        report(1.0, 1.0)
        // Gives the 1.0, 1.0 report a chance to be handled before the stored location is checked.
        TestSupport.idleUntil { true }
        assertEquals(52.2 to 4.4, LiveTrackingStore.lastCustomerLocation(app))

        // Customer location is refused while provider tracking is live, and again without fine
        // location permission; the flag stays off both times.
        LiveTrackingStore.setProviderLive(app, true)
        activity.bridge().startCustomerLocation()
        assertFalse(LiveTrackingStore.isCustomerLocation(app))
        LiveTrackingStore.setProviderLive(app, false)
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        activity.bridge().startCustomerLocation()
        assertFalse(LiveTrackingStore.isCustomerLocation(app))
    }

    @Test
    fun startAndResumeSendTheLastLocationAgain() {
        LiveTrackingStore.setCustomerLocation(app, true)
        LiveTrackingStore.setLastCustomerLocation(app, 52.3, 4.5)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val web = controller.get().binding.webView
        val sent = { TestSupport.scripts(web).count { it.contains("onNativeLocation(52.3,4.5,false)") } }
        // setup() runs create, start and resume, and the two sends show that start and resume each
        // resend the stored location; the stop-then-start and the resume that follow add one each,
        // giving 3 and then 4.
        assertEquals(2, sent())
        controller.pause().stop().start()
        assertEquals(3, sent())
        controller.resume()
        assertEquals(4, sent())
    }
}
