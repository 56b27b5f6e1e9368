package com.cyteto.service

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.PixelCopy
import android.view.View
import android.view.animation.DecelerateInterpolator
import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import kotlin.math.max

/**
 * Owns the status- and nav-bar colours for one activity.
 *
 * The bars are coloured from a per-theme memory, so [applyGuess] can paint them
 * before any sample has been taken. PixelCopy captures the *live composed
 * window*, which may still be mid-recolor, so a sampled colour is only a
 * candidate: it must be read again [SETTLE_GAP_MS] later and agree before it
 * is trusted (settle).
 */
internal class SystemBarTint(
    private val activity: Activity,
    private val content: View,
    private val isDark: () -> Boolean,
    private val canSample: () -> Boolean
) {
    private val main = Handler(Looper.getMainLooper())
    private val prefs = activity.getSharedPreferences("edoor_ui", Context.MODE_PRIVATE)

    private val bars = WindowInsetsControllerCompat(activity.window, activity.window.decorView)
    private val evaluator = ArgbEvaluator()
    private val sampleBmp = Bitmap.createBitmap(SAMPLE_W, SAMPLE_H, Bitmap.Config.ARGB_8888)

    private var statusAnim: ValueAnimator? = null
    private var navAnim: ValueAnimator? = null
    // one candidate awaiting a second read; reset on every refresh()
    private var candidateTop: Int? = null
    private var candidateBottom: Int? = null
    private var settleTries = 0
    private var sampling = false
    private var scheduled = false
    private var lastSample = 0L

    private fun key(dark: Boolean, top: Boolean): String =
        "bar_" + (if (top) "top_" else "bottom_") + (if (dark) "dark" else "light")

    private fun isLight(c: Int): Boolean = ColorUtils.calculateLuminance(c or 0xFF000000.toInt()) >= 0.45

    /**
     * PixelCopy the strip. ALWAYS call back exactly once: a dropped callback
     * would strand [sampling] true for good and every later capture is skipped.
     */
    private fun copy(src: Rect, done: (Int?) -> Unit) {
        try {
            PixelCopy.request(activity.window, src, sampleBmp, { result ->
                // sampling may have been disallowed while the copy was in flight
                val c = if (result == PixelCopy.SUCCESS && canSample()) dominant(sampleBmp) else null
                done(c)
            }, main)
        } catch (e: Exception) {
            done(null) // never drop the callback
        }
    }

    /**
     * Average colour of a tiny strip: pixels are sorted by luminance and the
     * darkest and lightest quarters are dropped before averaging.
     */
    private fun dominant(b: Bitmap): Int {
        val px = IntArray(SAMPLE_W * SAMPLE_H)
        b.getPixels(px, 0, SAMPLE_W, 0, 0, SAMPLE_W, SAMPLE_H)
        val sorted = px.sortedBy { pixel ->
            ColorUtils.calculateLuminance(pixel or 0xFF000000.toInt())
        }
        // Example: 96 pixels give from = 24 and to = 72, so the middle 48 are averaged.
        val from = sorted.size / 4
        val to = sorted.size - from
        var r = 0L; var g = 0L; var bl = 0L
        for (i in from until to) {
            val c = sorted[i]
            r += Color.red(c); g += Color.green(c); bl += Color.blue(c)
        }
        val n = (to - from).takeIf { it >= 1 } ?: 1
        return Color.rgb((r / n).toInt(), (g / n).toInt(), (bl / n).toInt())
    }

    /**
     * Two colours count as the same when the summed per-channel differences
     * stay below 10.
     */
    private fun close(a: Int, b: Int): Boolean {
        val dr = Math.abs(Color.red(a) - Color.red(b))
        val dg = Math.abs(Color.green(a) - Color.green(b))
        val db = Math.abs(Color.blue(a) - Color.blue(b))
        // Example: (255,0,0) against (250,2,1) sums to 5 + 2 + 1 = 8 and counts as the same.
        return (dr + dg + db) < 10
    }

    /**
     * Sample the edge rows just inside the content box and tint.
     *
     * [canSample] is honoured twice: up front, AND again inside the PixelCopy
     * callback, because an async capture lands AFTER that check and must not
     * apply over a finished scan.
     */
    private fun sample() {
        if (sampling || activity.isFinishing || activity.isDestroyed) return
        // not laid out or not visible yet: try again later
        if (!canSample() || content.width == 0 || content.height == 0 || !content.isShown) {
            // Going through refresh() also clears any candidate and the try count.
            refresh(400L)
            return
        }
        // Stamped when the read starts, confirming reads included, so a refresh right after one
        // still waits out the rest of MIN_INTERVAL_MS.
        lastSample = SystemClock.uptimeMillis()

        // The top strip lies an inset below the content's top edge, the bottom
        // strip the same inset above its bottom edge.
        val loc = IntArray(2)
        content.getLocationInWindow(loc)
        // Example: density 2.75 gives 11 px; low densities are floored at 2 px.
        val inset = (4f * content.resources.displayMetrics.density).toInt().coerceAtLeast(2)
        // PixelCopy scales the full content width into the 48x2 bitmap, so each column averages a
        // slice of the edge.
        val topRect = Rect(loc[0], loc[1] + inset, loc[0] + content.width, loc[1] + inset + SAMPLE_H)
        val botRect = Rect(
            loc[0], loc[1] + content.height - inset - SAMPLE_H,
            loc[0] + content.width, loc[1] + content.height - inset
        )
        val insets = ViewCompat.getRootWindowInsets(content)
        val imeOpen = insets != null && insets.isVisible(WindowInsetsCompat.Type.ime())
        val wasDark = isDark()
        // Cleared only inside the copy callbacks, which copy() always delivers.
        sampling = true

        copy(topRect) { top ->
            if (imeOpen) {
                // the keyboard covers the bottom edge; settle on the top alone
                sampling = false
                settle(wasDark, top, null, false)
            } else copy(botRect) { bot ->
                sampling = false
                settle(wasDark, top, bot, true)
            }
        }
    }

    /**
     * Apply a settled read, or hold it as a candidate for one more agreeing
     * sample. If the candidate never settles the bars keep their current
     * colours.
     */
    private fun settle(wasDark: Boolean, top: Int?, bottom: Int?, capturedNav: Boolean) {
        // mode changed mid-capture: this read belongs to the previous palette
        if (wasDark != isDark()) return
        // a null here is a FAILED or CANCELED copy, not a bad colour
        if (top == null || (capturedNav && bottom == null)) return

        val ct = candidateTop
        val cb = candidateBottom
        // Agreement needs both strips when the nav bar was read; a read taken with the keyboard
        // open is compared on the top strip alone. A candidate with no bottom colour never matches
        // a read that has one, so that read becomes the new candidate.
        if (ct != null && close(ct, top) && (!capturedNav || (cb != null && bottom != null && close(cb, bottom)))) {
            // two reads agree: this is the settled palette, not a mid-recolor frame
            candidateTop = null
            candidateBottom = null
            // Stored under the theme captured before the copy, so applyGuess for that theme starts
            // from this colour.
            prefs.edit().putInt(key(wasDark, true), top).apply()
            tint(true, top)
            if (capturedNav && bottom != null) {
                prefs.edit().putInt(key(wasDark, false), bottom).apply()
                tint(false, bottom)
            }
            return
        }

        candidateTop = top
        candidateBottom = bottom
        // Up to 6 confirming reads follow the first candidate, then sampling stops until refresh()
        // resets the count.
        if (++settleTries <= MAX_SETTLE_TRIES) {
            // Calls sample() directly, so the confirming read skips the scheduled guard and
            // MIN_INTERVAL_MS.
            main.postDelayed({ sample() }, SETTLE_GAP_MS)
        }
    }

    private fun tint(isTop: Boolean, target: Int) {
        val w = activity.window
        val start = if (isTop) w.statusBarColor else w.navigationBarColor
        if (close(start, target)) return
        val prev = if (isTop) statusAnim else navAnim
        prev?.cancel()

        // decide icon brightness now, switch it mid-animation
        val targetIconLight = isLight(target)
        val anim = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 280
            interpolator = DecelerateInterpolator()
            // One flag per animator: a cancel before the halfway point leaves the icons unchanged.
            var flipped = false
            addUpdateListener {
                val f = it.animatedFraction
                val c = evaluator.evaluate(f, start, target) as Int
                if (isTop) w.statusBarColor = c else w.navigationBarColor = c
                // switch the icon contrast once, halfway through
                if (!flipped && f >= 0.5f) {
                    flipped = true
                    if (isTop) bars.isAppearanceLightStatusBars = targetIconLight
                    else bars.isAppearanceLightNavigationBars = targetIconLight
                }
            }
            this.start()
        }
        // Kept so the next tint or applyGuess can cancel it.
        if (isTop) statusAnim = anim else navAnim = anim
    }

    /**
     * Apply the cached colours for the given theme synchronously, or
     * [fallback] where none is cached yet.
     */
    fun applyGuess(dark: Boolean, fallback: Int, updateIcons: Boolean) {
        // Cancelled first, or a running animator would overwrite these colours on its next frame.
        statusAnim?.cancel(); navAnim?.cancel()
        activity.window.statusBarColor = prefs.getInt(key(dark, true), fallback)
        activity.window.navigationBarColor = prefs.getInt(key(dark, false), fallback)
        if (updateIcons) syncIcons()
    }

    /**
     * Re-sample after the live content has changed, no sooner than
     * [minInterval] from now and [MIN_INTERVAL_MS] after the previous sample.
     */
    fun refresh(minInterval: Long = 0L) {
        // While a post is pending, further calls are dropped, including a longer minInterval.
        if (scheduled) return
        scheduled = true
        settleTries = 0
        candidateTop = null
        candidateBottom = null
        // Example: previous sample 100 ms ago and minInterval 0 gives max(0, 250 - 100) = 150 ms.
        // With no sample yet, lastSample is 0 and the difference goes negative, so the post runs
        // at once.
        val wait = max(minInterval, MIN_INTERVAL_MS - (SystemClock.uptimeMillis() - lastSample))
        main.postDelayed({
            scheduled = false
            sample()
        }, if (wait > 0) wait else 0L)
    }

    fun syncIcons() {
        bars.isAppearanceLightStatusBars = isLight(activity.window.statusBarColor)
        bars.isAppearanceLightNavigationBars = isLight(activity.window.navigationBarColor)
    }

    private companion object {
        // Size of the strip read from each edge.
        private const val SAMPLE_W = 48
        private const val SAMPLE_H = 2

        // Delay before the read that confirms a candidate.
        private const val SETTLE_GAP_MS = 110L

        // Confirming reads allowed before a candidate is given up.
        private const val MAX_SETTLE_TRIES = 6

        // Minimum spacing between samples.
        private const val MIN_INTERVAL_MS = 250L
    }
}
