package com.cyteto.service

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Downloads the release APK from the backend and hands it to the system
 * installer, and shares the app's APK with other devices.
 */
internal object AppUpdater {
    private const val APK_MIME = "application/vnd.android.package-archive"

    private val io = Executors.newSingleThreadExecutor()
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    @Volatile private var pendingApk: File? = null
    @Volatile private var running = false

    // True while the install-unknown-sources permission screen is open, so we can
    // resume the install automatically once the user grants it.
    private var awaitingPermission = false

    /**
     * Opens the system installer for the downloaded APK. If this app may not
     * install packages yet, asks the user for the permission first.
     */
    fun install(activity: MainActivity) {
        val apk = pendingApk?.takeIf { it.exists() } ?: return
        if (!activity.packageManager.canRequestPackageInstalls()) {
            awaitingPermission = true
            activity.showUpdateNeedsPermission()
            return
        }
        awaitingPermission = false
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.updates", apk)
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, APK_MIME)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.showUpdateReady()
        try {
            activity.startActivity(intent)
        } catch (_: Exception) {
            activity.showUpdateError("Could not open the installer")
        }
    }

    /** Opens this app's Play Store listing, falling back to the web listing. */
    private fun openPlayStore(activity: MainActivity) {
        val direct = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("market://details?id=${activity.packageName}")
        ).setPackage("com.android.vending")
        try {
            activity.startActivity(direct)
            return
        } catch (_: Exception) {
            // No Play Store app — fall through to the browser listing.
        }
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(playStoreUrl(activity))))
        } catch (_: Exception) {
            // Nothing can handle a store link on this device.
        }
    }

    fun playStoreUrl(context: Context): String =
        "https://play.google.com/store/apps/details?id=${context.packageName}"

    /**
     * Prepares an APK of the latest version the server offers (or this build's own
     * APK when it is already the latest) and opens the system share sheet so it can
     * be sent to another Android device.
     */
    fun share(activity: MainActivity) {
        if (running) return
        running = true
        activity.showSharePreparing(-1, 0L, 0L)
        io.execute(MainNativeRunnable(activity, 10))
    }

    @JvmStatic
    fun prepareShare(activity: MainActivity) {
        try {
            val latestCode = latestServerVersionCode()
            val shareDir = File(updatesDir(activity), "share").apply { mkdirs() }
            shareDir.listFiles()?.forEach { it.delete() }

            val source: File
            val version: String
            if (latestCode > 40) {
                val download = pendingApk?.takeIf { it.exists() }
                    ?: download(activity, defaultUrl(), File(updatesDir(activity), "tollvane-update.apk")) { pct, done, total ->
                        activity.showSharePreparing(pct, done, total)
                    }
                val info = validate(activity, download)
                version = info.versionName ?: "latest"
                val destination = File(shareDir, "Tollvane-$version.apk")
                download.copyTo(destination)
                val downloadedCode =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
                if (downloadedCode > 40) {
                    // Keep the newer download so a later update can install it directly.
                    activity.runOnUiThread(ActionRunnable(1, download))
                }
                source = destination
            } else {
                version = "1.0.39"
                val destination = File(shareDir, "Tollvane-$version.apk")
                File(activity.applicationInfo.sourceDir).copyTo(destination)
                source = destination
            }

            activity.runOnUiThread(ArgsRunnable(activity, source, version, 2))
        } catch (e: Exception) {
            activity.runOnUiThread(ErrorRunnable(activity, e, 1))
        }
    }

    @JvmStatic
    fun setPendingApk(apk: File) {
        pendingApk = apk
    }

    @JvmStatic
    fun showShareSheet(activity: MainActivity, source: File, version: String) {
        running = false
        activity.hideShareProgress()
        openShareSheet(activity, source, version)
    }

    @JvmStatic
    fun reportShareError(activity: MainActivity, e: Exception) {
        running = false
        activity.showShareError(e.message ?: "Could not prepare the APK")
    }

    /** Opens the system share sheet with [file] attached (another device installs it). */
    private fun openShareSheet(activity: MainActivity, file: File, version: String) {
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.updates", file)
        // Include a download link alongside the attached APK.
        val text = "Install the Tollvane app (v$version).\n" +
            "Open the attached APK, or download it here:\n" + defaultUrl()
        val send = Intent(Intent.ACTION_SEND).apply {
            type = APK_MIME
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, "Tollvane app v$version (Android)")
            putExtra(Intent.EXTRA_TEXT, text)
            // Carry the content URI in ClipData and grant READ so targets that read the
            // clip (rather than EXTRA_STREAM) can open it.
            clipData = ClipData.newRawUri(file.name, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        try {
            activity.startActivity(Intent.createChooser(send, activity.getString(R.string.share_app_chooser)))
        } catch (_: Exception) {
            activity.showShareError("No app available to share with")
        }
    }

    fun start(activity: MainActivity, url: String = defaultUrl()) {
        if (running) return
        // Already downloaded in this session -> jump straight to install.
        pendingApk?.let { if (it.exists()) { install(activity); return } }
        running = true
        activity.showUpdateProgress(-1, 0L, 0L)
        io.execute {
            try {
                val dest = File(updatesDir(activity), "tollvane-update.apk")
                val apk = download(activity, url, dest) { percent, done, total ->
                    activity.showUpdateProgress(percent, done, total)
                }
                val info = validate(activity, apk)
                val downloadedCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
                if (downloadedCode <= 40) {
                    // The fetched build is not newer than this one.
                    apk.delete()
                    activity.runOnUiThread(MainNativeRunnable(activity, 9))
                    return@execute
                }
                activity.runOnUiThread(DispatchRunnable(apk, 1, activity))
            } catch (e: Exception) {
                activity.runOnUiThread(ErrorRunnable(activity, e, 0))
            }
        }
    }

    @JvmStatic
    fun installDownloaded(apk: File, activity: MainActivity) {
        running = false
        pendingApk = apk
        install(activity)
    }

    @JvmStatic
    fun notifyUpToDate(activity: MainActivity) {
        running = false
        activity.showUpdateUpToDate()
    }

    @JvmStatic
    fun reportUpdateError(activity: MainActivity, e: Exception) {
        running = false
        activity.showUpdateError(e.message ?: "Download failed")
    }

    /**
     * GETs [url] into [dest], reporting progress. Returns [dest] once fully
     * downloaded, or throws.
     */
    private fun download(
        activity: MainActivity,
        url: String,
        dest: File,
        onProgress: (percent: Int, downloaded: Long, total: Long) -> Unit
    ): File {
        val tmp = File(dest.parentFile, "${dest.name}.part")
        tmp.delete()
        dest.delete()

        // Any failure discards the partial .part file.
        try {
            val request = Request.Builder().url(url)
                .header("Cache-Control", "no-cache") // always fetch fresh from the server
                .build()
            val response = client.newCall(request).execute()
            response.use { resp ->
                if (!resp.isSuccessful) throw IOException("Server returned ${resp.code}")
                val body = resp.body ?: throw IOException("Empty response")
                val total = body.contentLength() // -1 when the server omits length
                var downloaded = 0L
                var lastPct = -2
                var lastAt = 0L
                body.byteStream().use { input ->
                    FileOutputStream(tmp).use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            downloaded += read
                            val pct = if (total > 0) (downloaded * 100 / total).toInt() else -1
                            val now = SystemClock.uptimeMillis()
                            if (pct != lastPct && now - lastAt >= 100) {
                                lastPct = pct
                                lastAt = now
                                val snapshot = downloaded
                                activity.runOnUiThread { onProgress(pct, snapshot, total) }
                            }
                        }
                    }
                }
                // Reject any stream that does not match the advertised Content-Length.
                if (total > 0 && downloaded != total) {
                    throw IOException("Download incomplete, please retry")
                }
            }
            if (!tmp.renameTo(dest)) {
                throw IOException("Could not save the APK file")
            }
            return dest
        } catch (e: Exception) {
            tmp.delete()
            throw e
        }
    }

    /** Confirms the downloaded file is an APK for this app. */
    private fun validate(activity: MainActivity, apk: File): PackageInfo {
        val info = activity.packageManager.getPackageArchiveInfo(apk.path, 0)
            ?: throw IOException("Downloaded file is not a valid app")
        if (info.packageName != activity.packageName) {
            throw IOException("Downloaded file is a different app")
        }
        return info
    }

    /**
     * Fetches the latest version code the server reports at
     * `/download/android/info`. Returns 0 on any failure.
     */
    private fun latestServerVersionCode(): Int {
        return try {
            val url = "${Constants.ORIGIN.trimEnd('/')}/download/android/info?installed=40"
            val response = client.newCall(
                Request.Builder().url(url).header("Cache-Control", "no-cache").build()
            ).execute()
            response.use { resp ->
                if (!resp.isSuccessful) return 0
                val body = resp.body?.string() ?: "{}"
                JSONObject(body).optInt("versionCode", 0)
            }
        } catch (_: Exception) {
            0
        }
    }

    /** The backend's Android APK download endpoint. */
    fun defaultUrl(): String = "${Constants.ORIGIN.trimEnd('/')}/download/android"

    /** True for the Android APK download endpoint or any direct `.apk` link. */
    fun isApkUrl(url: String): Boolean {
        val path = Uri.parse(url).path?.lowercase() ?: return false
        return path == "/download/android" || path.endsWith(".apk")
    }

    /** Called from onResume: install once the permission was granted in Settings. */
    fun onResume(activity: MainActivity) {
        if (awaitingPermission) {
            pendingApk?.let {
                if (it.exists() && activity.packageManager.canRequestPackageInstalls()) {
                    install(activity)
                }
            }
        }
    }

    /** Opens the "Install unknown apps" settings page for this app. */
    fun openInstallPermission(activity: MainActivity) {
        awaitingPermission = true
        val intent = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${activity.packageName}")
        )
        try {
            activity.startActivity(intent)
        } catch (_: Exception) {
            activity.startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))
        }
    }

    private fun updatesDir(context: Context): File =
        File(context.cacheDir, "updates").apply { mkdirs() }

    /**
     * Opens the system share sheet with the app's public Play Store listing so the
     * recipient can install the app themselves.
     */
    private fun sharePlayLink(activity: MainActivity) {
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, "Tollvane app")
            putExtra(
                Intent.EXTRA_TEXT,
                "Get the Tollvane app on Google Play:\n${playStoreUrl(activity)}"
            )
        }
        try {
            activity.startActivity(Intent.createChooser(send, activity.getString(R.string.share_app_chooser)))
        } catch (_: Exception) {
            // No share target on the device — nothing to do.
        }
    }

    /** Drops cached APKs not currently scheduled for install. */
    fun cleanupStale(context: Context) {
        if (running || pendingApk != null) return
        updatesDir(context).listFiles()?.forEach { it.deleteRecursively() }
    }
}
