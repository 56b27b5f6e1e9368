/*
 * Checks the app's push paths under Robolectric against a MockWebServer portal. These cover
 * notifications the page asks for through the EdoorNative JavaScript bridge, and the messages and
 * tokens EdoorMessagingService receives. A token is posted to /api/push/register only when both a
 * session cookie and a CSRF value are held. PushTokenStore keeps the token either way, so the
 * bridge can report it back to the page.
 */
package com.cyteto.service

import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import android.webkit.CookieManager
import com.cyteto.service.TestSupport.take
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var portal: MockWebServer
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Before fun setUp() {
        portal = TestSupport.startPortal()
        // Five empty 200 responses cover the register calls and any other request the activity
        // makes while a test runs, such as the update check.
        repeat(5) { portal.enqueue(MockResponse()) }
    }

    @After fun tearDown() = portal.shutdown()

    private fun bridge(): MainActivity.NativeBridge {
        // Only create runs, which the tests rely on to have the WebView's EdoorNative interface in
        // place.
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        return shadowOf(activity.binding.webView).getJavascriptInterface("EdoorNative") as MainActivity.NativeBridge
    }

    private fun signIn() = CookieManager.getInstance().setCookie(Constants.ORIGIN, "session=s1")

    @Test
    fun pageNotificationsReachTheTrayAndOpenMain() {
        val bridge = bridge()
        bridge.showTrayNotification("New order", "Table 4")
        // Of the three calls only two notify: an empty title falls back to the app name, while a
        // blank title with an empty body posts nothing.
        bridge.showTrayNotification("", "Table 4")
        bridge.showTrayNotification(" ", "")
        assertEquals(2, notifications.size)
        val first = notifications.first { it.extras.getString(Notification.EXTRA_TITLE) == "New order" }
        assertEquals("Table 4", first.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(app.getString(R.string.notif_channel_messages), app.getSystemService(NotificationManager::class.java).getNotificationChannel(first.channelId).name)
        // The stored intent behind a tap reopens MainActivity with openAdmin set.
        val tap = shadowOf(first.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        assertTrue(tap.getBooleanExtra("openAdmin", false))
        assertTrue(notifications.any { it.extras.getString(Notification.EXTRA_TITLE) == app.getString(R.string.app_name) })
    }

    @Test
    fun newTokenIsStoredAndRegisteredWithTheSession() {
        val bridge = bridge()
        signIn()
        PushTokenStore.INSTANCE.setCsrf(app, "c1")
        val service = Robolectric.setupService(EdoorMessagingService::class.java)
        service.onNewToken("tok-1")
        // The request must carry the token, the android platform, the stored CSRF value, the
        // session cookie and the X-Requested-With marker.
        val request = portal.take("/api/push/register")!!
        val body = JSONObject(request.body.readUtf8())
        assertEquals("tok-1", body.getString("token"))
        assertEquals("android", body.getString("platform"))
        assertEquals("c1", request.getHeader("X-CSRF-TOKEN"))
        assertEquals("session=s1", request.getHeader("Cookie"))
        assertEquals("EdoorAndroid", request.getHeader("X-Requested-With"))
        assertEquals("tok-1", bridge.getPushToken())
    }

    @Test
    fun noRequestWithoutCsrfOrCookie() {
        val service = Robolectric.setupService(EdoorMessagingService::class.java)
        signIn()
        service.onNewToken("tok-2")
        // The token is stored off the main thread, so the looper runs until it shows up. The first
        // token had a cookie but no CSRF and the second a CSRF but no cookie, so neither reaches
        // the portal.
        TestSupport.idleUntil { PushTokenStore.INSTANCE.getToken(app) == "tok-2" }
        CookieManager.getInstance().removeAllCookies(null)
        PushTokenStore.INSTANCE.setCsrf(app, "c1")
        service.onNewToken("tok-3")
        TestSupport.idleUntil { PushTokenStore.INSTANCE.getToken(app) == "tok-3" }
        // take passes over other paths and gives null after 5 s with no register request.
        assertNull(portal.take("/api/push/register"))
    }

    @Test
    fun savedCsrfSendsThePushServiceToken() {
        signIn()
        bridge().saveCsrf("abc")
        assertEquals("abc", PushTokenStore.INSTANCE.csrf(app))
        // Saving the page's CSRF with a session in place makes the app register the
        // FirebaseMessaging token under the value just saved.
        TestSupport.idleUntil { PushTokenStore.INSTANCE.getToken(app) != null }
        val request = portal.take("/api/push/register")!!
        assertEquals("abc", request.getHeader("X-CSRF-TOKEN"))
        val token = FirebaseMessaging.getInstance().token.result
        assertEquals(token, JSONObject(request.body.readUtf8()).getString("token"))
    }

    @Test
    fun pushMessageBecomesATrayNotification() {
        val service = Robolectric.setupService(EdoorMessagingService::class.java)
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("title", "Visit"); putString("body", "Nurse on the way") }))
        assertEquals("Nurse on the way", notifications.single().extras.getString(Notification.EXTRA_TEXT))
    }
}
