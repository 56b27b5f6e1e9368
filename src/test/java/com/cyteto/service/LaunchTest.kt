package com.cyteto.service

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Looper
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
    private fun launchAndWait(): Pair<Intent?, Boolean> {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3300))
        return shadowOf(splash).nextStartedActivity to splash.isFinishing
    }

    @Test
    fun splashOpensThePermissionGateFirst() {
        val (next, finished) = launchAndWait()
        assertEquals(PermissionGateActivity::class.java.name, next?.component?.className)
        assertTrue(finished)
    }

    @Test
    fun splashOpensMainWhenTheGateIsDoneAndAllIsGranted() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(*ALL_PERMISSIONS)
        app.getSharedPreferences("edoor_perms", Context.MODE_PRIVATE).edit().putBoolean("done", true).commit()
        assertEquals(MainActivity::class.java.name, launchAndWait().first?.component?.className)
    }

    companion object {
        val ALL_PERMISSIONS = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES,
        )
    }
}
