/*
 * Drives the five-step permission gate activity under Robolectric. The shadow application's grants
 * stand in for the system's, and the enable helper plays the system dialog: it grants some
 * permissions, then feeds the request back to the activity. The tests check that granted steps are
 * skipped and that background location cannot come before foreground location. They also check
 * that the completion card leaves for MainActivity only while every permission is still held.
 */
package com.cyteto.service

import android.Manifest
import android.os.Looper
import android.view.View
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PermissionGateTest {
    private val app = RuntimeEnvironment.getApplication()
    private val fine = Manifest.permission.ACCESS_FINE_LOCATION
    private val coarse = Manifest.permission.ACCESS_COARSE_LOCATION

    private fun PermissionGateActivity.view(id: Int) = findViewById<View>(id)
    private fun PermissionGateActivity.text(id: Int) = findViewById<android.widget.TextView>(id).text.toString()
    /**
     * Advances the paused main looper by 500 ms of virtual time, so posted and delayed UI work,
     * such as a shown message or a step change, has run before the asserts.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    /** Enable on the current step, then the system's answer after [grant]. */
    private fun PermissionGateActivity.enable(vararg grant: String): Array<String> {
        view(R.id.btnEnableStep).performClick()
        val asked = shadowOf(this).lastRequestedPermission
        // Grants land before the result is delivered, so whatever the gate checks while handling
        // it already sees them.
        shadowOf(app).grantPermissions(*grant)
        // The zero-filled array reads as PERMISSION_GRANTED for every permission. A step that
        // stays put after an empty grant therefore shows the gate going by the real grants rather
        // than by this array.
        onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
        settle()
        return asked.requestedPermissions
    }

    @Test
    fun grantsMoveOnAndSkipGrantedSteps() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        val gate = Robolectric.buildActivity(PermissionGateActivity::class.java).setup().get()
        assertEquals("Step 1 of 5", gate.text(R.id.stepCounter))
        assertEquals(gate.getString(R.string.perm_loc), gate.text(R.id.stepTitle))
        assertEquals("Enable Location", gate.text(R.id.btnEnableStep))
        assertEquals(5, (gate.view(R.id.stepDots) as android.view.ViewGroup).childCount)

        // Background location and notifications were granted in advance. Granting fine and coarse
        // location on step 1 therefore passes over the steps already granted and lands on step 4,
        // the camera step.
        assertArrayEquals(arrayOf(fine, coarse), gate.enable(fine, coarse))
        assertEquals("Step 4 of 5", gate.text(R.id.stepCounter))
        assertEquals(gate.getString(R.string.perm_cam), gate.text(R.id.stepTitle))
        gate.enable()
        assertEquals("Step 4 of 5", gate.text(R.id.stepCounter))
    }

    @Test
    fun backgroundLocationBeforeFineLocationGoesBackToStepOne() {
        val gate = Robolectric.buildActivity(PermissionGateActivity::class.java).setup().get()
        gate.enable(fine, coarse)
        assertEquals(gate.getString(R.string.perm_bg_loc), gate.text(R.id.stepTitle))
        // Revoking fine location while on the background-location step makes the next enable show
        // the foreground-first message and return to step 1.
        shadowOf(app).denyPermissions(fine)
        gate.view(R.id.btnEnableStep).performClick()
        settle()
        assertTrue(TestSupport.texts(gate.window.decorView).contains(gate.getString(R.string.perm_need_foreground_loc)))
        assertEquals("Step 1 of 5", gate.text(R.id.stepCounter))
    }

    @Test
    fun completionCardContinuesOnlyWhenAllIsGranted() {
        shadowOf(app).grantPermissions(*LaunchTest.ALL_PERMISSIONS)
        val gate = Robolectric.buildActivity(PermissionGateActivity::class.java).setup().get()
        assertEquals(gate.getString(R.string.perm_all_set), gate.text(R.id.stepTitle))
        assertEquals(View.GONE, gate.view(R.id.btnEnableStep).visibility)
        assertEquals(View.VISIBLE, gate.view(R.id.btnContinue).visibility)

        // Continue re-checks every permission at tap time. With camera revoked, it shows the
        // need-all message and the activity keeps running. Once camera is granted again, it stores
        // done in the edoor_perms preferences, starts MainActivity and finishes.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        gate.view(R.id.btnContinue).performClick()
        settle()
        assertTrue(TestSupport.texts(gate.window.decorView).contains(gate.getString(R.string.perm_need_all)))
        assertFalse(gate.isFinishing)

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        gate.view(R.id.btnContinue).performClick()
        assertTrue(app.getSharedPreferences("edoor_perms", 0).getBoolean("done", false))
        assertEquals(MainActivity::class.java.name, shadowOf(gate).nextStartedActivity.component?.className)
        assertTrue(gate.isFinishing)
    }
}
