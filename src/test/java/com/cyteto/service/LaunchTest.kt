/*
 * Robolectric tests of the launch route: the splash must hand over to the permission gate on a
 * fresh install, and straight to MainActivity once the gate is marked done and every permission in
 * ALL_PERMISSIONS is granted. launchAndWait runs the splash, lets its queued work play out, then
 * builds whatever activity it started from that very intent.
 */
package com.cyteto.service

import android.Manifest
import android.app.Activity
import android.content.Context
import android.os.Looper
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    /** The splash, then the activity it started, created from that intent as the host would. */
    private fun launchAndWait(): Pair<Activity, Boolean> {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // 3300 ms of main-looper time is enough, in these tests, for the splash to start its next
        // activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3300))
        val next = shadowOf(splash).nextStartedActivity
        // Throws a NullPointerException if the splash started nothing within that time.
        val cls = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
        // Passing the recorded intent lets its extras reach the new activity as on a device.
        return Robolectric.buildActivity(cls, next).setup().get() to splash.isFinishing
    }

    @Test
    fun splashOpensThePermissionGateFirst() {
        val (next, finished) = launchAndWait()
        assertEquals("Step 1 of 5", next.findViewById<TextView>(R.id.stepCounter).text.toString())
        assertTrue(finished)
    }

    @Test
    fun splashOpensMainWhenTheGateIsDoneAndAllIsGranted() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(*ALL_PERMISSIONS)
        // commit() writes synchronously, so the flag is in place before the splash reads it.
        app.getSharedPreferences("edoor_perms", Context.MODE_PRIVATE).edit().putBoolean("done", true).commit()
        val main = launchAndWait().first as MainActivity
        assertEquals("https://portal.clinic.example/Customer", shadowOf(main.binding.webView).lastLoadedUrl)
    }

    companion object {
        val ALL_PERMISSIONS = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES,
        )
    }
}
