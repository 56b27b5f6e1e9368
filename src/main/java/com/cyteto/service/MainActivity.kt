/*
 * Hosts the clinic portal in one full-screen WebView and connects it to native Android features.
 * onCreate sets up edge-to-edge insets, the saved theme, WebView settings, a JavaScript bridge
 * named EdoorNative, and the navigation and chrome clients, then loads the portal unless a saved
 * state will restore it. Pages call NativeBridge methods on a WebView-owned background thread, and
 * many of them hop to the UI thread before touching views or services. Native code answers through
 * evaluateJavascript snippets that check each page object exists before calling it. A failed
 * main-frame load shows an offline overlay that retries with backoff through mainHandler and
 * retryRunnable. Location fixes, theme state and update or share progress move between services,
 * shared preferences, the native update card and the page.
 */
package com.cyteto.service

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature
import com.cyteto.service.databinding.ActivityMainBinding
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Registrations are paired with lifecycle callbacks. The network watcher is added in onStart and
 * removed in onStop. The location receiver is registered in onCreate and unregistered in
 * onDestroy, where the in-app location updates also stop.
 */
class MainActivity : AppCompatActivity() {

    lateinit var binding: ActivityMainBinding
    /**
     * Counts retries scheduled since the last reset and feeds the backoff in scheduleRetry.
     * hideOffline, onStart, the retry button and a newly available network each set it back to 0.
     */
    var retryAttempt = 0

    /**
     * The WebView's pending file-chooser callback. It must get exactly one value: either the
     * parsed picker result in onFilePickerResult, or null when a newer chooser replaces it.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Last http(s) main-frame URL that failed to load, so a retry reopens it. hideOffline clears
     * it, and retryLoad falls back to the Customer page when it is null.
     */
    private var pendingUrl: String? = null
    /**
     * Set by showOffline and cleared in onPageStarted. It lets onPageFinished tell an error page
     * apart from a real load, because WebView still reports a finish for a failed page.
     */
    private var mainFrameFailed = false
    /**
     * The origin and callback from a geolocation prompt that is waiting for the runtime permission
     * dialog. onRequestPermissionsResult consumes both and clears them. A later prompt replaces
     * the stored pair.
     */
    private var pendingGeoOrigin: String? = null
    private var pendingGeoCallback: GeolocationPermissions.Callback? = null

    /**
     * Every post and removal of retryRunnable goes through this main-looper handler. Each post is
     * preceded by removeCallbacks, so at most one retry is ever pending.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    val retryRunnable = MainNativeRunnable(this, 11)
    /**
     * Assigned in onCreate before the first applyNativeTheme call. Any earlier use would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var barTint: SystemBarTint
    /**
     * The fused location client is created on first use, which happens only in start or stop of
     * in-app customer location.
     */
    private val fusedLocation by lazy { LocationServices.getFusedLocationProviderClient(this) }
    private var inAppCustomerLocCallback: LocationCallback? = null
    /**
     * Theme the native views currently show. The bar tint reads it through a lambda, and
     * setDarkTheme compares against it to skip work that would change nothing.
     */
    private var nativeDark = false

    /**
     * Non-null only while a default-network callback is registered. This makes registering and
     * unregistering idempotent.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Forwards location broadcasts to the page. Broadcasts that report tracking stopped are
     * ignored.
     */
    private val locationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent == null || intent.action != "com.cyteto.service.LOCATION_UPDATE") return
            if (intent.getBooleanExtra("stopped", false)) return
            val lat = intent.getDoubleExtra("lat", 0.0)
            val lng = intent.getDoubleExtra("lng", 0.0)
            // Zero is the default for a missing extra, so a fix of exactly (0.0, 0.0) is treated
            // as absent and dropped.
            if (lat == 0.0 && lng == 0.0) return
            val isProvider = intent.getBooleanExtra("provider", false)
            pushLocationToWeb(lat, lng, isProvider)
        }
    }

    /**
     * Registered as a field initializer because activity-result launchers must be registered
     * before the activity reaches STARTED.
     */
    private val filePicker = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), MainActivityCallbacks(this))

    /**
     * True while an animated theme transition runs. beginThemeTransition sets it with
     * compare-and-set, and runThemeTransition clears it when the transition starts or when it
     * falls back.
     */
    private val themeBusy = AtomicBoolean(false)
    /**
     * The last system-bar top inset and the larger of the nav-bar or keyboard bottom inset. They
     * are cached so onPageFinished can resend them to each newly loaded page.
     */
    private var lastInsetTop = 0
    private var lastInsetBottom = 0

    /**
     * Exposed to page JavaScript as window.EdoorNative. Its methods run on a WebView background
     * thread, not the main thread.
     */
    inner class NativeBridge {
        @JavascriptInterface fun refreshSystemBars() = runOnUiThread(MainNativeRunnable(this@MainActivity, 1))

        /**
         * Masking with UI_MODE_NIGHT_MASK isolates the night bits, so other uiMode flags do not
         * affect the comparison.
         */
        @JavascriptInterface fun isSystemDark(): Boolean =
            (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES

        /**
         * The preference is saved even while a transition is running, so the latest choice
         * survives a restart. Applying the theme waits for the UI thread and checks themeBusy
         * again, because a transition may have begun in between.
         */
        @JavascriptInterface fun setDarkTheme(dark: Boolean) {
            saveThemePref(dark)
            if (themeBusy.get()) return
            runOnUiThread {
                if (!themeBusy.get() && dark != nativeDark) applyNativeTheme(dark)
            }
        }

        /**
         * Returns false to the page when a transition is already running, so only one transition
         * animates at a time. On success the busy flag stays set until runThemeTransition clears
         * it.
         */
        @JavascriptInterface fun beginThemeTransition(dark: Boolean, cx: Double, cy: Double): Boolean {
            if (!themeBusy.compareAndSet(false, true)) return false
            saveThemePref(dark)
            runOnUiThread { runThemeTransition(dark, cx.toFloat(), cy.toFloat()) }
            return true
        }

        @JavascriptInterface fun shareAndroidApp(): Boolean {
            runOnUiThread(MainNativeRunnable(this@MainActivity, 8))
            return true
        }

        @JavascriptInterface fun startAppUpdate() = runOnUiThread(MainNativeRunnable(this@MainActivity, 6))
        @JavascriptInterface fun shareApk() = runOnUiThread(MainNativeRunnable(this@MainActivity, 2))
        /**
         * Must match the installed=40 value that openAppUpdatePage sends, so both need changing
         * together.
         */
        @JavascriptInterface fun getAppVersionCode(): Int = 40

        @JavascriptInterface fun openPlayStoreReview(): Boolean {
            runOnUiThread(MainNativeRunnable(this@MainActivity, 4))
            return true
        }

        @JavascriptInterface fun platform(): String = "android"

        /**
         * Titles and bodies are trimmed and null becomes "". When both end up empty, for example a
         * blank title and a null body, nothing is shown. When only one is empty,
         * runShowTrayNotification fills it with a default string.
         */
        @JavascriptInterface fun showTrayNotification(title: String?, body: String?) {
            val t = title?.trim().orEmpty()
            val b = body?.trim().orEmpty()
            if (t.isEmpty() && b.isEmpty()) return
            runOnUiThread(ArgsRunnable(this@MainActivity, t, b, 1))
        }

        /**
         * A missing token is returned as "", so the page always gets a string.
         */
        @JavascriptInterface fun getPushToken(): String = PushTokenStore.INSTANCE.getToken(this@MainActivity) ?: ""
        @JavascriptInterface fun syncPushToken() = EdoorPushRegistrar.syncTokenWithServer(this@MainActivity)
        /**
         * Stores the page's CSRF token and immediately tries to sync the push token.
         * injectNativeShell calls this after every successful page load.
         */
        @JavascriptInterface fun saveCsrf(token: String?) {
            PushTokenStore.INSTANCE.setCsrf(this@MainActivity, token)
            EdoorPushRegistrar.syncTokenWithServer(this@MainActivity)
        }

        /**
         * Provider tracking replaces customer tracking, so the background customer service is
         * stopped before the provider service starts. All three steps run on the UI thread in that
         * order.
         */
        @JavascriptInterface fun startLiveTracking(csrf: String?) {
            runOnUiThread {
                LiveTrackingStore.setCsrf(this@MainActivity, csrf)
                CustomerLocationService.stop(this@MainActivity)
                ProviderLiveService.start(this@MainActivity)
            }
        }

        @JavascriptInterface fun stopLiveTracking() {
            runOnUiThread(MainNativeRunnable(this@MainActivity, 5))
        }

        @JavascriptInterface fun startCustomerLocation() {
            runOnUiThread(MainNativeRunnable(this@MainActivity, 0))
        }

        @JavascriptInterface fun stopCustomerLocation() {
            runOnUiThread(MainNativeRunnable(this@MainActivity, 3))
        }

        /**
         * Writes in-memory cookies to persistent storage. onPause does the same.
         */
        @JavascriptInterface fun flushCookies() {
            CookieManager.getInstance().flush()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content now draws under the status and navigation bars. The inset listener below sizes
        // the bar background views and tells the page its bottom gap.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = true
            isAppearanceLightNavigationBars = true
        }

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The update card starts hidden; setUpdateCard fades it in when there is something to
        // show.
        binding.updateCard.visibility = View.GONE

        // requestApplyInsets on the next line makes the listener run once even if no inset change
        // arrives later.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root, MainActivityCallbacks(this))
        ViewCompat.requestApplyInsets(binding.root)

        val webView = binding.webView
        // Third-party cookies are accepted for this WebView as well as first-party ones.
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        webView.setLayerType(View.LAYER_TYPE_NONE, null)
        // The renderer gets important priority, and the true flag lets that priority drop while
        // the WebView is not visible.
        webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, true)
        if (WebViewFeature.isFeatureSupported(WebViewFeature.OFF_SCREEN_PRERASTER)) {
            @Suppress("DEPRECATION") WebSettingsCompat.setOffscreenPreRaster(webView.settings, true)
        }
        // The initial cream background avoids a white flash before the first page paints.
        // applyNativeTheme then replaces it with the saved theme's color.
        webView.setBackgroundColor(getColor(R.color.edoor_cream))
        // The tint reads nativeDark live, plus a flag that is true only when no theme transition
        // runs and the page progress bar is hidden.
        barTint = SystemBarTint(this, binding.root, { nativeDark }, { !themeBusy.get() && binding.progress.visibility != View.VISIBLE })
        // Reads the same preferences file and key that saveThemePref writes. A light theme is the
        // default on first launch.
        applyNativeTheme(getSharedPreferences("edoor_ui", MODE_PRIVATE).getBoolean("dark_theme", false))

        binding.offlineRetryBtn.setOnClickListener(ViewActionListener(this, 1))

        webView.overScrollMode = View.OVER_SCROLL_NEVER
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            mediaPlaybackRequiresUserGesture = false
            loadWithOverviewMode = false
            useWideViewPort = true
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            // A text zoom of 100 keeps page text at its own CSS size whatever the system font
            // scale is.
            textZoom = 100
            cacheMode = WebSettings.LOAD_DEFAULT
            // http subresources are never loaded into an https page.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            userAgentString = "$userAgentString EdoorAndroid/1.1"
            setGeolocationEnabled(true)
        }

        // Every page loaded in this WebView can reach the bridge, which is why off-portal
        // main-frame links are sent outside by shouldOverrideUrlLoading.
        webView.addJavascriptInterface(NativeBridge(), "EdoorNative")

        // APK downloads, recognized by MIME type or by URL, go to AppUpdater. Any other download
        // is handed to an external viewer, and a missing handler is ignored.
        webView.setDownloadListener { url, _, _, mimeType, _ ->
            if (mimeType == "application/vnd.android.package-archive" || AppUpdater.isApkUrl(url)) {
                AppUpdater.start(this, url)
            } else {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (_: Exception) {}
            }
        }

        AppUpdater.cleanupStale(this)

        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // Each new navigation starts with no failure. A later error in the same load sets
                // the flag again before onPageFinished runs.
                mainFrameFailed = false
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                binding.progress.visibility = View.GONE
                // On a failed load the offline overlay stays up, and no shell script, safe-area
                // script or bar refresh runs on the error page.
                if (mainFrameFailed) return
                hideOffline()
                // CSS variables reset on every navigation, so the cached insets are pushed again
                // before the shell classes are injected.
                pushSafeAreaToWeb(lastInsetTop, lastInsetBottom)
                injectNativeShell(view)
                barTint.refresh(450)
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // Only main-frame failures show the overlay. Failed images or scripts inside a
                // page are ignored.
                if (request?.isForMainFrame == true) showOffline(request.url.toString(), false)
            }

            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                if (request?.isForMainFrame != true) return
                val code = errorResponse?.statusCode ?: return
                // Only gateway-style statuses 502, 503 and 504 count as the server being down. A
                // 404 or 500 page stays visible as the server sent it.
                if (code == 502 || code == 503 || code == 504) showOffline(request.url.toString(), true)
            }

            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                // Defers to the default WebViewClient handling, which cancels the load on any
                // certificate error.
                super.onReceivedSslError(view, handler, error)
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url?.toString() ?: return false
                val onPortal = isPortal(request.url)
                if (onPortal && AppUpdater.isApkUrl(url)) {
                    AppUpdater.start(this@MainActivity, url)
                    return true
                }
                // Main-frame pages off the portal open outside, out of reach of the bridge.
                if (!onPortal && !url.startsWith("/") &&
                    (url.startsWith("tel:") || url.startsWith("mailto:") || (request.isForMainFrame && url.startsWith("http")))
                ) {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (_: Exception) {}
                    return true
                }
                // Portal pages and off-portal subframe http(s) loads stay inside the WebView.
                return false
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                binding.progress.setProgress(newProgress)
                // The bar is shown only for 1..99. Progress 0 and 100 both hide it, so a finished
                // load never leaves it visible.
                binding.progress.visibility = if (newProgress in 1..99) View.VISIBLE else View.GONE
            }

            override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
                // Any origin that is not the portal is refused without asking the user. A null
                // origin parses as an empty URI and is refused too.
                if (!isPortal(Uri.parse(origin.orEmpty()))) {
                    callback?.invoke(origin, false, false)
                    return
                }
                if (hasFineLocation()) {
                    // Grants for this request only: retain is false, so the WebView will ask again
                    // on a later request.
                    callback?.invoke(origin, true, false)
                    return
                }
                pendingGeoOrigin = origin
                pendingGeoCallback = callback
                // The request code 9102 must match the check in onRequestPermissionsResult, which
                // answers the stored callback.
                ActivityCompat.requestPermissions(
                    this@MainActivity,
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ),
                    9102
                )
            }

            override fun onPermissionRequest(request: PermissionRequest?) {
                if (request == null) return
                if (isPortal(request.origin)) {
                    // Portal pages receive every resource they ask for, such as camera or
                    // microphone. Other origins are denied.
                    request.grant(request.resources)
                } else {
                    request.deny()
                }
            }

            override fun onShowFileChooser(webView: WebView?, callback: ValueCallback<Array<Uri>>?, params: FileChooserParams?): Boolean {
                // Any earlier chooser that never got an answer is closed with null, so each
                // callback receives exactly one value.
                fileCallback?.onReceiveValue(null)
                fileCallback = callback
                // If no intent can be built, false tells the WebView that no chooser was shown.
                val intent = params?.createIntent() ?: return false
                filePicker.launch(intent)
                return true
            }
        }

        // After recreation the WebView's history comes back through onRestoreInstanceState, so the
        // start page is loaded only on a fresh launch. The openAdmin extra chooses the admin
        // dashboard instead of the customer page.
        if (savedInstanceState == null) {
            val openAdmin = intent?.getBooleanExtra("openAdmin", false) == true
            val target = if (openAdmin) "https://portal.clinic.example/Admin/Dashboard" else "https://portal.clinic.example/Customer"
            webView.loadUrl(target)
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back walks the WebView history first and closes the activity only when no
                // history is left.
                if (webView.canGoBack()) webView.goBack() else finish()
            }
        })

        // Not exported, so only broadcasts sent from inside this app reach the receiver.
        ContextCompat.registerReceiver(
            this,
            locationReceiver,
            IntentFilter("com.cyteto.service.LOCATION_UPDATE"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        // Restarts the provider service when the stored state says provider tracking was live, for
        // example after the process was killed.
        resumeNativeTrackingIfNeeded()
        AppUpdateChecker.bind(this, binding.updateCard, binding.updateTitle, binding.updateSubtitle, binding.updateBtn, binding.updateDismissBtn)
    }

    override fun onStart() {
        super.onStart()
        registerNetworkWatcher()
        // If the overlay is still up when the activity returns, the backoff resets and a retry is
        // scheduled after 300 ms.
        if (binding.offlineView.visibility == View.VISIBLE) {
            retryAttempt = 0
            mainHandler.removeCallbacks(retryRunnable)
            mainHandler.postDelayed(retryRunnable, 300L)
        }
        ensureNotificationPermission()
        EdoorPushRegistrar.syncTokenWithServer(this)
        flushLastCustomerLocationToWeb()
    }

    override fun onStop() {
        // Retries stop while the activity is not visible; onStart schedules a new one if needed.
        mainHandler.removeCallbacks(retryRunnable)
        unregisterNetworkWatcher()
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        AppUpdater.onResume(this)
        flushLastCustomerLocationToWeb()
        binding.webView.post(MainNativeRunnable(this, 12))
    }

    override fun onPause() {
        // Cookies are flushed on every pause so a session survives the process being killed in the
        // background.
        CookieManager.getInstance().flush()
        super.onPause()
    }

    override fun onDestroy() {
        try {
            // unregisterReceiver throws if the receiver is not registered, so that exception is
            // ignored.
            unregisterReceiver(locationReceiver)
        } catch (_: Exception) {
        }
        // Removes the fused location callback so location updates do not outlive the activity.
        stopInAppCustomerLocation()
        AppUpdateChecker.unbind(binding.updateCard)
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The WebView's history and state go into the same bundle that onRestoreInstanceState
        // reads back.
        binding.webView.saveState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        binding.webView.restoreState(savedInstanceState)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 9102) {
            // Only the first result is checked, which is ACCESS_FINE_LOCATION because it comes
            // first in the request array. An empty result, as when the dialog is interrupted,
            // counts as denied.
            val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
            pendingGeoCallback?.invoke(pendingGeoOrigin, granted, false)
            pendingGeoCallback = null
            pendingGeoOrigin = null
            if (granted) {
                // After a grant the page is asked to start live location again, since its earlier
                // attempt ran before the permission existed.
                binding.webView.evaluateJavascript(
                    "window.EdoorApp&&EdoorApp.initLiveLocation&&EdoorApp.initLiveLocation();",
                    null
                )
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun startInAppCustomerLocation() {
        // Does nothing without fine location permission or while provider tracking is live. It
        // then stops the background customer service and any earlier in-app callback, so only one
        // stream of updates is active.
        if (!hasFineLocation()) return
        if (LiveTrackingStore.isProviderLive(this)) return
        CustomerLocationService.stop(this)
        stopInAppCustomerLocation()

        val callback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                val loc = result.lastLocation ?: return
                LiveTrackingStore.setLastCustomerLocation(
                    this@MainActivity,
                    loc.latitude,
                    loc.longitude
                )
                LocationUpdateBus.postLocation(
                    this@MainActivity,
                    loc.latitude,
                    loc.longitude,
                    false
                )
            }
        }
        inAppCustomerLocCallback = callback

        // High accuracy with a 3.5 s interval. Updates come at most every 2.5 s and only after
        // moving at least 5 m. The first fix does not wait for an accurate location.
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 3500L)
            .setMinUpdateIntervalMillis(2500L)
            .setMinUpdateDistanceMeters(5f)
            .setWaitForAccurateLocation(false)
            .build()

        try {
            fusedLocation.requestLocationUpdates(request, callback, mainLooper)
            // The customer flag is set only after the request succeeds. A SecurityException leaves
            // it as stopInAppCustomerLocation set it, false.
            LiveTrackingStore.setCustomerLocation(this, true)
        } catch (_: SecurityException) {
        }
    }

    private fun stopInAppCustomerLocation() {
        // Safe to call when nothing is running: a null callback skips the removal, and the flag is
        // still cleared.
        inAppCustomerLocCallback?.let { fusedLocation.removeLocationUpdates(it) }
        inAppCustomerLocCallback = null
        LiveTrackingStore.setCustomerLocation(this, false)
    }

    private fun applyNativeTheme(dark: Boolean) {
        // nativeDark is set first because the bar tint's lambda reads it during applyGuess and
        // refresh.
        nativeDark = dark
        val bg = themeBg(dark)
        window.decorView.setBackgroundColor(bg)
        binding.root.setBackgroundColor(bg)
        binding.webView.setBackgroundColor(bg)
        barTint.applyGuess(dark, bg, true)
        barTint.refresh(250L)
    }

    private fun applySystemBarChrome(statusHeight: Int, navHeight: Int) {
        val statusParams = binding.statusBarBg.layoutParams
        // layoutParams is reassigned only when the height changes, since reassigning triggers a
        // new layout pass.
        if (statusParams.height != statusHeight) {
            statusParams.height = statusHeight
            binding.statusBarBg.layoutParams = statusParams
        }
        val navParams = binding.navBarBg.layoutParams
        if (navParams.height != navHeight) {
            navParams.height = navHeight
            binding.navBarBg.layoutParams = navParams
        }
    }

    private fun ensureNotificationPermission() {
        // The runtime notification permission exists only from Android 13 (TIRAMISU). Older
        // versions, or a permission already granted, return without asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        ) return
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 9101)
    }

    private fun flushLastCustomerLocationToWeb() {
        // Runs on start and resume. When customer location is on, it resends the last stored fix
        // so the page catches up after time in the background.
        if (!LiveTrackingStore.isCustomerLocation(this)) return
        val last = LiveTrackingStore.lastCustomerLocation(this) ?: return
        pushLocationToWeb(last.first, last.second, false)
    }

    /**
     * 1048576 is 1024 × 1024, so 5242880 bytes gives "5.0 MB". Locale.US keeps the decimal point
     * as "." on every device locale.
     */
    private fun formatMb(bytes: Long): String =
        String.format(Locale.US, "%.1f MB", bytes / 1048576.0)

    private fun hasFineLocation(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    private fun hideOffline() {
        // Stops pending retries and resets the backoff and the failed URL even when the overlay is
        // already hidden.
        mainHandler.removeCallbacks(retryRunnable)
        retryAttempt = 0
        pendingUrl = null
        val overlay = binding.offlineView
        if (overlay.visibility != View.VISIBLE) return
        // Cancels a fade-in still running from showOffline before starting the 160 ms fade-out.
        overlay.animate().cancel()
        overlay.animate().alpha(0f).setDuration(160L).withEndAction(ActionRunnable(2, overlay)).start()
    }

    private fun hideUpdateCard() {
        // Stops any running fade so it cannot bring the card back after it is hidden.
        binding.updateCard.animate().cancel()
        binding.updateCard.visibility = View.GONE
    }

    private fun hideWebUpdateBanner() {
        // Empties the page's own update host element, so the web banner and the native card do not
        // show at the same time.
        binding.webView.evaluateJavascript(
            "(function(){var h=document.getElementById('edoor-apk-update-host');if(h)h.innerHTML='';})();",
            null
        )
    }

    private fun injectNativeShell(view: WebView?) {
        // Marks the page as running in the app and swaps the download banner for the share banner.
        // It passes the page's CSRF meta token to saveCsrf, subscribes admin push or syncs the
        // push token, then starts live location. Each call is guarded, so pages without these
        // objects do not throw.
        view?.evaluateJavascript(
            "\n(function(){\n\n  document.documentElement.classList.add('native-shell');\n\n  document.body.classList.add('native-app');\n\n  var dl=document.getElementById('apk-download-banner');\n  var sh=document.getElementById('apk-share-banner');\n  if(dl) dl.classList.add('hidden');\n  if(sh) sh.classList.remove('hidden');\n  if(window.EdoorApp&&EdoorApp.bindApkShareBanner) EdoorApp.bindApkShareBanner();\n\n  var csrf=document.querySelector('meta[name=csrf-token]')?.content||'';\n\n  if(csrf&&window.EdoorNative&&window.EdoorNative.saveCsrf){ window.EdoorNative.saveCsrf(csrf); }\n\n  if(window.EdoorAdminPush&&EdoorAdminPush.scheduleSubscribe){ EdoorAdminPush.scheduleSubscribe(); }\n\n  else if(window.EdoorNative&&EdoorNative.syncPushToken){ EdoorNative.syncPushToken(); }\n\n  if(window.EdoorApp&&EdoorApp.initLiveLocation){ EdoorApp.initLiveLocation(); }\n\n})();\n",
            null
        )
    }

    /**
     * Matches only the https scheme with the exact portal host. A null URI, another scheme or
     * another host returns false.
     */
    private fun isPortal(uri: Uri?): Boolean = uri?.scheme == "https" && uri.host == "portal.clinic.example"

    private fun pushLocationToWeb(lat: Double, lng: Double, isProvider: Boolean) {
        val web = binding.webView
        // The numbers are written with Kotlin's Double formatting. For example, 12.5, -3.25 and
        // false give onNativeLocation(12.5,-3.25,false).
        val js = "window.EdoorApp&&EdoorApp.onNativeLocation&&EdoorApp.onNativeLocation($lat,$lng,$isProvider);"
        web.post(WebActionRunnable(web, js, 1))
    }

    private fun pushSafeAreaToWeb(top: Int, bottom: Int) {
        val web = binding.webView
        // Without a bottom inset, keep a small gap of 4dp
        val safeBottom = if (bottom <= 0) (4 * resources.displayMetrics.density).toInt() else bottom
        // The page's top variable is always 0px; only the bottom value comes from insets. With no
        // bottom inset it becomes 4dp, for example 11px at density 2.75.
        val js = "\n(function(){\n\n  var d=document.documentElement;\n\n  d.style.setProperty('--native-safe-top','0px');\n\n  d.style.setProperty('--native-safe-bottom','${safeBottom}px');\n\n  d.classList.add('native-shell');\n\n})();\n"
        web.post(WebActionRunnable(web, js, 0))
    }

    private fun registerNetworkWatcher() {
        // Returns early when already registered. The callback is stored only after registration
        // succeeds.
        if (networkCallback != null) return
        val cm = getSystemService(ConnectivityManager::class.java) ?: return
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // onAvailable runs on a ConnectivityManager thread, so the work is posted to the
                // main handler.
                mainHandler.post(MainNativeRunnable(this@MainActivity, 14))
            }
        }
        try {
            cm.registerDefaultNetworkCallback(cb)
            networkCallback = cb
        } catch (_: Exception) {
        }
    }

    private fun resumeNativeTrackingIfNeeded() {
        if (LiveTrackingStore.isProviderLive(this)) {
            ProviderLiveService.start(this)
        }
    }

    private fun retryLoad() {
        mainHandler.removeCallbacks(retryRunnable)
        // Reopens the last failed URL, or the Customer page when none was recorded.
        val url = pendingUrl ?: "https://portal.clinic.example/Customer"
        binding.webView.loadUrl(url)
    }

    private fun runThemeTransition(dark: Boolean, cx: Float, cy: Float) {
        val web = binding.webView
        val to = themeBg(dark)
        val transition = ThemeTransition(this, web) { barTint.syncIcons() }
        // Swaps the native backgrounds to the target color and updates the bar guess. It then asks
        // the page to commit its theme, and calls done when that script returns.
        val commit: (() -> Unit) -> Unit = { done ->
            nativeDark = dark
            window.decorView.setBackgroundColor(to)
            binding.root.setBackgroundColor(to)
            web.setBackgroundColor(to)
            barTint.applyGuess(dark, to, false)
            web.evaluateJavascript("window.EdoorTheme&&EdoorTheme._commit&&EdoorTheme._commit()") { done() }
        }
        // Applies the full native theme, clears themeBusy so new theme requests are accepted, and
        // tells the page the transition has ended.
        val started: () -> Unit = {
            applyNativeTheme(dark)
            themeBusy.set(false)
            web.evaluateJavascript("window.EdoorTheme&&EdoorTheme._end&&EdoorTheme._end()", null)
        }
        // When ThemeTransition.start returns false, the theme switches at once without animation.
        // The busy flag is still cleared, so later requests are not blocked.
        if (!transition.start(cx, cy, commit, started)) {
            // No animated transition available: apply the theme directly
            commit {}
            applyNativeTheme(dark)
            themeBusy.set(false)
        }
    }

    private fun saveThemePref(dark: Boolean) {
        val prefs = getSharedPreferences("edoor_ui", MODE_PRIVATE)
        // Writes only on change. apply() saves asynchronously.
        if (prefs.getBoolean("dark_theme", false) != dark) {
            prefs.edit().putBoolean("dark_theme", dark).apply()
        }
    }

    private fun scheduleRetry() {
        mainHandler.removeCallbacks(retryRunnable)
        // Exponential backoff from 2 s, capped at 15 s
        val delay = minOf(2000L shl minOf(retryAttempt, 3), 15000L)
        // Delays by attempt are 0 → 2 s, 1 → 4 s, 2 → 8 s, then 3 or more → 16 s, capped to 15 s.
        // The shift is capped at 3, so large attempt counts cannot overflow the shift.
        retryAttempt++
        mainHandler.postDelayed(retryRunnable, delay)
    }

    private fun setUpdateCard(
        title: CharSequence,
        subtitle: CharSequence,
        progress: Int?,
        primary: Pair<String, () -> Unit>?,
        secondary: Pair<String, () -> Unit>?
    ) {
        binding.updateTitle.text = title
        binding.updateSubtitle.text = subtitle
        val bar = binding.updateProgress
        // A null progress hides the bar. A negative value shows it indeterminate. Zero or more
        // shows a determinate bar animated to that value.
        when {
            progress == null -> bar.visibility = View.GONE
            progress < 0 -> {
                // The bar is made INVISIBLE before its mode flips and shown again afterward.
                if (!bar.isIndeterminate) {
                    bar.visibility = View.INVISIBLE
                    bar.isIndeterminate = true
                }
                bar.visibility = View.VISIBLE
            }
            else -> {
                if (bar.isIndeterminate) {
                    bar.visibility = View.INVISIBLE
                    bar.isIndeterminate = false
                }
                bar.visibility = View.VISIBLE
                bar.setProgressCompat(progress, true)
            }
        }
        // Both buttons are rebuilt on every call, so an action from an earlier card state never
        // stays attached. A null pair hides its button and empties its text.
        binding.updateBtn.visibility = if (primary != null) View.VISIBLE else View.GONE
        binding.updateBtn.text = primary?.first ?: ""
        binding.updateBtn.setOnClickListener(TargetClickListener(primary, 1))
        binding.updateDismissBtn.visibility = if (secondary != null) View.VISIBLE else View.GONE
        binding.updateDismissBtn.text = secondary?.first ?: ""
        binding.updateDismissBtn.setOnClickListener(TargetClickListener(secondary, 0))
        // Fades in only when the card is hidden, so repeated progress updates do not restart the
        // animation.
        if (binding.updateCard.visibility != View.VISIBLE) {
            binding.updateCard.alpha = 0f
            binding.updateCard.visibility = View.VISIBLE
            binding.updateCard.animate().alpha(1f).setDuration(180L).start()
        }
        // Each native card update also clears the web banner.
        hideWebUpdateBanner()
    }

    private fun showOffline(url: String, serverDown: Boolean) {
        mainFrameFailed = true
        // Only http(s) URLs are remembered for retry. Other schemes keep the previous pendingUrl.
        if (url.startsWith("http")) pendingUrl = url
        binding.offlineSubtitle.setText(if (serverDown) R.string.offline_server_subtitle else R.string.offline_subtitle)
        binding.progress.visibility = View.GONE
        val overlay = binding.offlineView
        if (overlay.visibility != View.VISIBLE) {
            overlay.animate().cancel()
            overlay.alpha = 0f
            overlay.visibility = View.VISIBLE
            overlay.animate().alpha(1f).setDuration(180L).start()
        }
        scheduleRetry()
    }

    /**
     * The dark background is a fixed color; the light one comes from the cream color resource.
     */
    private fun themeBg(dark: Boolean): Int {
        if (dark) return Color.parseColor("#0F0F13")
        return ContextCompat.getColor(this, R.color.edoor_cream)
    }

    private fun unregisterNetworkWatcher() {
        val cb = networkCallback ?: return
        // Cleared before unregistering so a failed unregister still allows a fresh registration
        // later.
        networkCallback = null
        try {
            getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(cb)
        } catch (_: Exception) {
        }
    }

    fun hideShareProgress() {
        hideUpdateCard()
    }

    fun openAppUpdatePage() {
        binding.webView.loadUrl("https://portal.clinic.example/download/app?installed=40")
    }

    fun showShareError(message: String) {
        setUpdateCard(
            getString(R.string.share_error_title),
            message,
            null,
            getString(R.string.upd_retry) to { AppUpdater.share(this) },
            getString(R.string.upd_close) to { hideUpdateCard() }
        )
    }

    fun showSharePreparing(percent: Int, done: Long, total: Long) {
        // A known total and a non-negative percent give a detailed line. For example, 42, 10485760
        // and 25165824 format with "10.0 MB" and "24.0 MB". Otherwise the generic preparing text
        // is shown, and a negative percent makes the bar indeterminate.
        val sub = if (percent >= 0 && total > 0L) {
            getString(R.string.upd_progress_fmt, percent, formatMb(done), formatMb(total))
        } else {
            getString(R.string.share_preparing_sub)
        }
        setUpdateCard(getString(R.string.share_preparing), sub, percent, null, null)
    }

    fun showUpdateError(message: String) {
        setUpdateCard(
            getString(R.string.upd_error_title),
            message,
            null,
            getString(R.string.upd_retry) to { AppUpdater.start(this) },
            getString(R.string.upd_close) to { hideUpdateCard() }
        )
    }

    fun showUpdateNeedsPermission() {
        setUpdateCard(
            getString(R.string.upd_perm_title),
            getString(R.string.upd_perm_sub),
            null,
            getString(R.string.upd_allow) to { AppUpdater.openInstallPermission(this) },
            getString(R.string.update_later) to { hideUpdateCard() }
        )
    }

    fun showUpdateProgress(percent: Int, done: Long, total: Long) {
        val sub = if (percent >= 0 && total > 0L) {
            // When the total is unknown, the bytes so far are shown alone, for example 3145728 as
            // "3.0 MB". Zero bytes shows the connecting text.
            getString(R.string.upd_progress_fmt, percent, formatMb(done), formatMb(total))
        } else if (done > 0L) {
            formatMb(done)
        } else {
            getString(R.string.upd_connecting)
        }
        setUpdateCard(getString(R.string.upd_downloading), sub, percent, null, null)
    }

    fun showUpdateReady() {
        setUpdateCard(
            getString(R.string.upd_ready_title),
            getString(R.string.upd_ready_sub),
            null,
            getString(R.string.upd_install) to { AppUpdater.install(this) },
            getString(R.string.update_later) to { hideUpdateCard() }
        )
    }

    fun showUpdateUpToDate() {
        setUpdateCard(
            getString(R.string.app_name),
            getString(R.string.upd_latest),
            null,
            null,
            getString(R.string.upd_close) to { hideUpdateCard() }
        )
        // A delayed runnable is posted on the card 2.5 s after the up-to-date message appears.
        binding.updateCard.postDelayed(MainNativeRunnable(this, 13), 2500L)
    }

    companion object {
        @JvmStatic
        fun onFilePickerResult(activity: MainActivity, result: ActivityResult) = with(activity) {
            fileCallback?.onReceiveValue(
                WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
            )
            fileCallback = null
        }

        @JvmStatic
        fun onInsetsApplied(activity: MainActivity, view: View, insets: WindowInsetsCompat): WindowInsetsCompat = with(activity) {
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
            lastInsetTop = bars.top
            // The keyboard inset wins when it is larger. For example, a nav bar of 48 and a
            // keyboard of 820 give a bottom of 820, which lifts page content above the keyboard.
            lastInsetBottom = maxOf(bars.bottom, ime.bottom)
            applySystemBarChrome(lastInsetTop, lastInsetBottom)
            pushSafeAreaToWeb(lastInsetTop, lastInsetBottom)
            insets
        }

        @JvmStatic
        fun hideOfflineOverlay(overlay: LinearLayout) {
            // Restores alpha after the fade-out so the overlay is not left transparent.
            overlay.visibility = View.GONE
            overlay.alpha = 1f
        }

        @JvmStatic
        fun onOfflineRetryClicked(activity: MainActivity, view: View) {
            // A manual retry resets the backoff and loads at once instead of waiting for the
            // timer.
            activity.retryAttempt = 0
            activity.retryLoad()
        }

        @JvmStatic
        fun runRetryLoad(activity: MainActivity) = activity.retryLoad()

        @JvmStatic
        fun runResumeScripts(activity: MainActivity) {
            // Asks the page to check for updates and to start live location again. Both calls are
            // guarded for pages without those objects.
            activity.binding.webView.evaluateJavascript(
                "window.EdoorAppUpdate&&window.EdoorAppUpdate.check&&window.EdoorAppUpdate.check();",
                null
            )
            activity.binding.webView.evaluateJavascript(
                "window.EdoorApp&&EdoorApp.initLiveLocation&&EdoorApp.initLiveLocation();",
                null
            )
        }

        @JvmStatic
        fun runHideUpdateCard(activity: MainActivity) = activity.hideUpdateCard()

        @JvmStatic
        fun invokeUpdateCardPrimary(primary: Pair<String, () -> Unit>?, view: View) {
            primary?.second?.invoke()
        }

        @JvmStatic
        fun invokeUpdateCardSecondary(secondary: Pair<String, () -> Unit>?, view: View) {
            secondary?.second?.invoke()
        }

        @JvmStatic
        fun evaluateSafeAreaScript(web: WebView, js: String) {
            web.evaluateJavascript(js, null)
        }

        @JvmStatic
        fun evaluateLocationScript(web: WebView, js: String) {
            web.evaluateJavascript(js, null)
        }

        @JvmStatic
        fun runNetworkAvailableRetry(activity: MainActivity) {
            // Acts only while the overlay is up. The backoff resets and a retry runs 700 ms later.
            if (activity.binding.offlineView.visibility != View.VISIBLE) return
            activity.retryAttempt = 0
            activity.mainHandler.removeCallbacks(activity.retryRunnable)
            activity.mainHandler.postDelayed(activity.retryRunnable, 700L)
        }

        // The NativeBridge's bodies follow: an inner class holds no statics.
        @JvmStatic
        fun runStartCustomerLocation(activity: MainActivity) {
            if (LiveTrackingStore.isProviderLive(activity)) return
            activity.startInAppCustomerLocation()
        }

        @JvmStatic
        fun runRefreshSystemBars(activity: MainActivity) = activity.barTint.refresh()

        @JvmStatic
        fun runShareApk(activity: MainActivity) = AppUpdater.share(activity)

        @JvmStatic
        fun runStopCustomerLocation(activity: MainActivity) {
            activity.stopInAppCustomerLocation()
            CustomerLocationService.stop(activity)
        }

        @JvmStatic
        fun runOpenPlayStoreReview(activity: MainActivity) = with(activity) {
            try {
                // Tries the Play Store app first, limited to its package. If no activity handles
                // that, the store's web page opens instead, and a second failure is ignored.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")).setPackage("com.android.vending"))
            } catch (_: Exception) {
                try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(AppUpdater.playStoreUrl(this)))) } catch (_: Exception) {}
            }
        }

        @JvmStatic
        fun runStopLiveTracking(activity: MainActivity) {
            // Starts a background thread, then stops ProviderLiveService on the calling thread
            // without waiting for that thread.
            Thread(MainNativeRunnable(activity, 7)).start()
            ProviderLiveService.stop(activity)
        }

        @JvmStatic
        fun runStartAppUpdate(activity: MainActivity) = AppUpdater.start(activity)

        @JvmStatic
        fun runStopLiveApi(activity: MainActivity) = LiveApiClient.stopLive(activity)

        @JvmStatic
        fun runShareAndroidApp(activity: MainActivity) = AppUpdater.share(activity)

        @JvmStatic
        fun runShowTrayNotification(activity: MainActivity, t: String, b: String) = with(activity) {
            // An empty title falls back to the app name and an empty body to a default message;
            // the bridge has already dropped the case where both are empty.
            EdoorTrayNotifications.show(this, t.ifEmpty { getString(R.string.app_name) }, b.ifEmpty { getString(R.string.notif_default_body) }, true)
        }
    }

}
