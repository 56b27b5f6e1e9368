/*
 * Runs a one-time permission setup screen that walks the user through five permission steps, one
 * card at a time, and only lets them continue once every permission reads as granted. The step
 * list is built in onCreate, and each Step pairs a live grant check with the permissions to
 * request. stepIndex is the shared cursor: skipCompletedSteps moves it past granted steps,
 * renderStep draws it, and requestCurrentStep launches the system request for it. The permission
 * result, onResume and step taps all re-run the same skip-then-render sequence. The companion's
 * static checks are reusable from any Context.
 */
package com.cyteto.service

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.cyteto.service.databinding.ActivityPermissionsBinding
import com.google.android.material.card.MaterialCardView
import com.google.android.material.snackbar.Snackbar

/**
 * Permission setup gate with a step-by-step flow. Each permission has its own
 * card; the user taps the enable button to request that step's permissions via
 * the system dialog. After granting, the screen automatically advances to the
 * next permission. On API 29+ background location is only requested once
 * foreground location has been granted.
 *
 * Each step is also bound to its current grant state; if the user already has
 * a permission the corresponding card is auto-skipped.
 */
class PermissionGateActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPermissionsBinding
    /**
     * Lazy, so the preferences are only opened on first use, once the activity has a usable
     * Context.
     */
    private val prefs by lazy { getSharedPreferences(PREFS, Context.MODE_PRIVATE) }

    // ── Step list ──────────────────────────────────────────────────
    data class Step(
        val icon: String,
        @StringRes val title: Int,
        @StringRes val desc: Int,
        val granted: () -> Boolean,
        val permissions: () -> Array<String>
    )

    /**
     * Cursor into steps. It can reach steps.size when every step is skipped; renderStep treats
     * that as either complete or clamps it back to the last step.
     */
    private var stepIndex = 0
    /** State key the currently rendered step belongs to; used to drive the card
     *  fade transition. When the logical state changes the card content fades
     *  out briefly then back in. */
    private var lastRenderedKey: Int = Int.MIN_VALUE

    /**
     * Assigned in onCreate. Anything that reads it, including skipCompletedSteps and
     * allPermissionsGranted, must run after that.
     */
    private lateinit var steps: List<Step>

    /**
     * Registered as a field initializer because AndroidX requires result launchers to be
     * registered before the activity reaches STARTED.
     */
    private val requestPerms = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(), PermissionPushCallbacks(this)
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        binding = ActivityPermissionsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        ViewCompat.setOnApplyWindowInsetsListener(binding.permRoot) { v, w ->
            val bars = w.getInsets(WindowInsetsCompat.Type.systemBars())
            // The extra 12 is in raw pixels, not dp. The insets object is returned unconsumed, so
            // child views still receive it.
            v.setPadding(v.paddingLeft, bars.top + 12, v.paddingRight, bars.bottom + 12)
            w
        }

        // Order matters: background location follows foreground location at index 0, and
        // requestCurrentStep sends the user back to index 0 when that precondition fails.
        steps = listOf(
            Step("\uD83D\uDCCD", R.string.perm_loc, R.string.perm_loc_desc, { hasLoc(this) }, {
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                )
            }),
            Step("\uD83D\uDEF0\uFE0F", R.string.perm_bg_loc, R.string.perm_bg_loc_desc, { hasBgLoc(this) }, {
                // On API 28 this step has no permissions and hasBgLoc reports true, so
                // skipCompletedSteps passes over it without user action. The notification step
                // behaves the same below API 33.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                else emptyArray()
            }),
            Step("\uD83D\uDD14", R.string.perm_notif, R.string.perm_notif_desc, { hasNotif(this) }, {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) arrayOf(Manifest.permission.POST_NOTIFICATIONS)
                else emptyArray()
            }),
            Step("\uD83D\uDCF7", R.string.perm_cam, R.string.perm_cam_desc, { hasCam(this) }, {
                arrayOf(Manifest.permission.CAMERA)
            }),
            Step("\uD83D\uDDBC\uFE0F", R.string.perm_files, R.string.perm_files_desc, { hasFiles(this) }, {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) arrayOf(Manifest.permission.READ_MEDIA_IMAGES)
                else arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
            }),
        )

        binding.btnEnableStep.setOnClickListener { requestCurrentStep() }
        binding.btnContinue.setOnClickListener {
            if (!allPermissionsGranted()) {
                Snackbar.make(binding.root, R.string.perm_need_all, Snackbar.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Sets the done flag only after the live check above, so allGranted can require both
            // the flag and the current grants.
            prefs.edit().putBoolean(KEY_DONE, true).apply()
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }

        // Skipping before the first render means a user who already granted step 0 opens directly
        // on the first missing permission.
        skipCompletedSteps()
        renderStep()
    }

    override fun onResume() {
        super.onResume()
        // Permissions may have been granted from the system screen meanwhile.
        skipCompletedSteps()
        renderStep()
    }

    // ── Step flow ──────────────────────────────────────────────────

    /**
     * Swaps the currently-displayed step content. When [key] differs from the
     * previously rendered key, the card fades + translates out for 140 ms before
     * the new content appears. Same-key calls run [block] immediately without
     * animation.
     */
    private fun applyStepContent(key: Int, block: () -> Unit) {
        val card = binding.permCard
        // The first render, while the key is still MIN_VALUE, and re-renders of the same key (for
        // example onResume after onCreate) apply immediately. Moving from step 0 to step 2, or to
        // the complete key -1, animates.
        val isTransition = lastRenderedKey != Int.MIN_VALUE && lastRenderedKey != key
        lastRenderedKey = key

        if (!isTransition) {
            block()
            return
        }

        // Cancel any in-flight animation on this card so rapid step advances
        // don't queue up animations.
        card.animate().cancel()
        // The fade-out scales with screen density: at density 2.0 the card moves 20 px down while
        // fading.
        card.animate()
            .alpha(0f)
            .translationY(10f * resources.displayMetrics.density)
            .setDuration(140L)
            .withEndAction(ArgsRunnable(block, card, this, 3))
            .start()
    }

    private fun renderDots(activeIdx: Int) {
        binding.stepDots.removeAllViews()
        // Dot size and gap are given in dp. At density 2.0, dots are 16 px wide with a 20 px gap,
        // and the gap applies only between dots.
        val size = (8 * resources.displayMetrics.density).toInt()
        val margin = (10 * resources.displayMetrics.density).toInt()
        for (i in steps.indices) {
            val dot = View(this)
            val lp = LinearLayout.LayoutParams(size, size)
            if (i > 0) lp.marginStart = margin
            dot.layoutParams = lp
            // Dots before the active index show as done, the active dot is highlighted, and later
            // dots are muted.
            val color = when {
                i < activeIdx -> ContextCompat.getColor(this, R.color.edoor_green)
                i == activeIdx -> ContextCompat.getColor(this, R.color.edoor_cream)
                else -> ContextCompat.getColor(this, R.color.edoor_cream_muted)
            }
            val drawable = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(color)
            }
            dot.background = drawable
            binding.stepDots.addView(dot)
        }
    }

    private fun renderStep() {
        // Past the end with grants still missing (for example, revoked in system settings), the
        // last step is shown instead of the completion card.
        if (stepIndex >= steps.size && allPermissionsGranted()) {
            showComplete()
            return
        }

        // Not everything is granted yet: stay on the last step.
        if (stepIndex >= steps.size) stepIndex = steps.lastIndex

        applyStepContent(key = stepIndex) {
            val step = steps[stepIndex]
            binding.stepIcon.text = step.icon
            binding.stepTitle.setText(step.title)
            binding.stepDesc.setText(step.desc)
            // The counter is one-based: stepIndex 2 of five steps displays as 3 and 5.
            binding.stepCounter.text = getString(R.string.perm_step_fmt, stepIndex + 1, steps.size)
            renderDots(stepIndex)
            binding.btnEnableStep.visibility = View.VISIBLE
            binding.btnEnableStep.text = getString(R.string.perm_enable_fmt, getString(step.title))
            binding.btnContinue.visibility = View.GONE
        }
    }

    private fun showComplete() {
        // -1 can never collide with a step index, so switching to the completion card always
        // animates.
        applyStepContent(key = -1) {
            binding.stepIcon.text = "\u2713"
            binding.stepTitle.text = getString(R.string.perm_all_set)
            binding.stepDesc.text = getString(R.string.perm_all_set_desc)
            binding.stepCounter.text = getString(R.string.perm_ready)
            // Passing steps.size puts every dot before the active index, so all dots render as
            // done.
            renderDots(steps.size)
            binding.btnEnableStep.visibility = View.GONE
            binding.btnContinue.visibility = View.VISIBLE
        }
    }

    private fun requestCurrentStep() {
        if (stepIndex >= steps.size) return
        val step = steps[stepIndex]
        // Steps with nothing to request, or already granted, advance without showing a system
        // dialog.
        if (step.permissions().isEmpty() || step.granted()) {
            stepIndex++
            skipCompletedSteps()
            renderStep()
            return
        }

        // Android 10+ — background location needs foreground location
        // granted first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            step.permissions().contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION) &&
            !hasLoc(this)) {
            // Go back to the foreground location step.
            Snackbar.make(binding.root, R.string.perm_need_foreground_loc, Snackbar.LENGTH_LONG).show()
            // This resets the cursor to index 0 without skipping, so the foreground location card
            // is shown even when the tap came from a later step.
            stepIndex = 0
            renderStep()
            return
        }

        // Blocks repeated taps while the system dialog is pending. onPermissionsResult turns the
        // button back on.
        binding.btnEnableStep.isEnabled = false
        requestPerms.launch(step.permissions().filter { it.isNotEmpty() }.toTypedArray())
    }

    private fun skipCompletedSteps() {
        // Stops at the first ungranted step, so later granted steps are only skipped once the
        // cursor reaches them.
        while (stepIndex < steps.size && steps[stepIndex].granted()) stepIndex++
    }

    /**
     * Queried live on every call rather than cached, so grants changed outside the app are picked
     * up.
     */
    private fun allPermissionsGranted(): Boolean =
        hasLoc(this) && hasBgLoc(this) && hasNotif(this) && hasCam(this) && hasFiles(this)

    companion object {
        private const val PREFS = "edoor_perms"
        private const val KEY_DONE = "done"

        @JvmStatic
        fun onPermissionsResult(activity: PermissionGateActivity, result: Map<String, Boolean>) = with(activity) {
            binding.btnEnableStep.isEnabled = true
            if (stepIndex < steps.size && steps[stepIndex].granted()) stepIndex++
            skipCompletedSteps()
            renderStep()
        }

        @JvmStatic
        fun onStepFadedOut(block: () -> Unit, card: MaterialCardView, activity: PermissionGateActivity) {
            // The content swap happens while the card is fully transparent, so the old and new
            // text are never shown together.
            block()
            // Start slightly above the resting position, then slide in.
            card.translationY = -6f * activity.resources.displayMetrics.density
            card.animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(240L)
                .start()
        }

        // Requires both the saved done flag and every live grant, so revoking any permission later
        // makes this return false again.
        fun allGranted(ctx: Context): Boolean =
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_DONE, false)
                && hasLoc(ctx) && hasBgLoc(ctx) && hasCam(ctx)
                && hasNotif(ctx) && hasFiles(ctx)

        // Only fine location counts, so a grant of coarse location alone leaves the first step
        // unsatisfied.
        fun hasLoc(ctx: Context): Boolean =
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        // Below API 29 there is no separate background location permission, so this reports
        // granted.
        fun hasBgLoc(ctx: Context): Boolean =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED
            else true
        fun hasNotif(ctx: Context): Boolean {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
            return ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
        }
        fun hasCam(ctx: Context): Boolean =
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        // The permission checked depends on the API level and matches the permission the files
        // step requests on that level.
        fun hasFiles(ctx: Context): Boolean {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_MEDIA_IMAGES) ==
                    PackageManager.PERMISSION_GRANTED
            }
            return ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED
        }
    }
}
