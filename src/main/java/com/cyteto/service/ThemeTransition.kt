/*
 * Runs a circular reveal for a theme change: it copies the current window into a bitmap, lays that
 * frozen frame over the window, and widens a transparent hole from a tapped point so the newly
 * drawn theme shows through. start() issues the copy; its result callback adds a RevealOverlay,
 * hands the caller a readiness hook through commit, and schedules animate() to run once, either
 * when the web view has drawn or after a timeout. animate() grows the overlay's radius, fires
 * onStatusBarRevealed once the circle reaches the status bar, and then removes the overlay.
 */
package com.cyteto.service

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.Shader
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import android.view.animation.PathInterpolator
import android.webkit.WebView
import kotlin.math.hypot

class ThemeTransition(
    private val activity: Activity,
    private val web: WebView,
    private val onStatusBarRevealed: () -> Unit,
) {
    /**
     * Receives the PixelCopy result and the timeout, so the overlay and animation work run on the
     * main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * A true result means the copy was requested and onEnd will be called later; on false, neither
     * commit nor onEnd is called and the caller must apply the theme itself.
     */
    fun start(
        normalizedX: Float,
        normalizedY: Float,
        commit: (runWhenReady: () -> Unit) -> Unit,
        onEnd: () -> Unit,
    ): Boolean {
        val root = activity.window.decorView as? ViewGroup ?: return false
        // Sizes are zero before layout, and a zero-sized bitmap cannot be created.
        if (root.width == 0 || root.height == 0 || web.width == 0) return false

        val bitmap = try {
            Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        } catch (e: OutOfMemoryError) {
            return false
        }

        val location = IntArray(2)
        web.getLocationInWindow(location)
        val density = web.resources.displayMetrics.density
        // The tap is scaled by density and capped at the web view's size, then shifted by its
        // window offset; for example, x 100 at density 2.75 with the web view at left 0 gives 275
        // px.
        val originX = location[0] + (normalizedX * density).coerceAtMost(web.width.toFloat())
        val originY = location[1] + (normalizedY * density).coerceAtMost(web.height.toFloat())
        // Half of the web view's top offset is used as the middle of the status bar; a top of 84
        // px gives 42.
        val statusBarRevealAt = location[1] / 2f

        return try {
            PixelCopy.request(
                activity.window,
                Rect(0, 0, root.width, root.height),
                bitmap,
                { result ->
                    if (result != PixelCopy.SUCCESS) {
                        bitmap.recycle()
                        commit {}
                        onStatusBarRevealed()
                        onEnd()
                        return@request
                    }

                    val overlay = RevealOverlay(activity, bitmap, originX, originY)
                    root.addView(overlay, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

                    var animationStarted = false
                    // Runs once: either after the web view has drawn the new theme, or on timeout.
                    val beginAnimation = Runnable {
                        if (animationStarted) return@Runnable
                        animationStarted = true
                        animate(overlay, root, statusBarRevealAt, onEnd)
                    }

                    // commit receives a hook that, when the caller invokes it after applying the
                    // theme, waits for the web view to draw that state.
                    commit {
                        web.postVisualStateCallback(
                            System.nanoTime(),
                            object : WebView.VisualStateCallback() {
                                override fun onComplete(requestId: Long) {
                                    main.post(DispatchRunnable(root, 4, beginAnimation))
                                }
                            },
                        )
                    }
                    // Runs the animation anyway if the web view never reports a drawn state; the
                    // animationStarted flag stops a second run.
                    main.postDelayed(beginAnimation, 420)
                },
                main,
            )
            true
        } catch (e: Exception) {
            bitmap.recycle()
            false
        }
    }

    private fun animate(
        overlay: RevealOverlay,
        root: ViewGroup,
        statusBarRevealAt: Float,
        onEnd: () -> Unit,
    ) {
        val dx = root.width.toFloat()
        val dy = root.height.toFloat()
        // The reach to the farthest corner plus 2 px makes the hole cover the whole window; for a
        // 1080×2400 window with the tap at its centre, this is hypot(540, 1200) + 2, about 1318.
        val radius = maxOf(
            maxOf(
                hypot(overlay.cx, overlay.cy),
                hypot(dx - overlay.cx, overlay.cy),
            ),
            maxOf(
                hypot(overlay.cx, dy - overlay.cy),
                hypot(dx - overlay.cx, dy - overlay.cy),
            ),
        ) + 2f
        // Radius at which the circle reaches the middle of the status bar.
        val revealRadius = hypot(dx / 2f - overlay.cx, statusBarRevealAt - overlay.cy)
        var flipped = false
        ValueAnimator.ofFloat(0f, radius).apply {
            duration = 560
            interpolator = PathInterpolator(0.32f, 0f, 0.18f, 1f)
            addUpdateListener { animation ->
                val value = animation.animatedValue as Float
                overlay.radius = value
                overlay.invalidate()
                // The flipped flag keeps onStatusBarRevealed to a single call during the updates.
                if (!flipped && value >= revealRadius) {
                    flipped = true
                    onStatusBarRevealed()
                }
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // This covers animations that end without an update reaching revealRadius, so
                    // the status bar callback still runs once.
                    if (!flipped) onStatusBarRevealed()
                    root.removeView(overlay)
                    overlay.release()
                    onEnd()
                }
            })
            start()
        }
    }

    companion object {
        @JvmStatic
        fun postOnNextFrame(root: ViewGroup, beginAnimation: Runnable) {
            // Runs the runnable on the root's next animation frame.
            root.postOnAnimation(beginAnimation)
        }
    }

    @SuppressLint("ViewConstructor")
    class RevealOverlay(
        context: Context,
        bmp: Bitmap,
        val cx: Float,
        val cy: Float,
    ) : View(context) {
        private var bitmap: Bitmap? = bmp
        /**
         * With the even-odd rule, the circle added inside the full rectangle becomes a hole, so
         * only the area outside the circle is painted from the bitmap.
         */
        private val path = Path().apply { fillType = Path.FillType.EVEN_ODD }
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
            shader = BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        }
        var radius = 0f

        init {
            // A clickable view consumes touches, so taps do not reach the page underneath while
            // the overlay is shown.
            isClickable = true
            isFocusable = false
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }

        public override fun onDraw(canvas: Canvas) {
            val source = bitmap ?: return
            // Before the first update, the whole frozen frame is shown unchanged.
            if (radius <= 0f) {
                canvas.drawBitmap(source, 0f, 0f, null)
                return
            }
            path.rewind()
            path.addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
            path.addCircle(cx, cy, radius, Path.Direction.CW)
            canvas.drawPath(path, paint)
        }

        fun release() {
            // After this, onDraw returns early and draws nothing.
            paint.shader = null
            bitmap = null
        }
    }
}
