/*
 * Keeps one set of update-card views bound at a time and decides whether that card should offer a
 * newer Android build. bind stores the views, hides the card and starts a check, while checkNow
 * queues work on a single background thread. checkNowDefault fetches the build info, filters it
 * through needsUpdate and the stored per-version dismiss flag, and only then passes the card to
 * the UI thread. showCard reads the bound views when the card is displayed, so a card unbound in
 * the meantime is left alone. dismissCard records the dismissal in SharedPreferences so the same
 * version is not offered again.
 */
package com.cyteto.service

import android.content.Context
import android.view.View
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import java.util.concurrent.Executors
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object AppUpdateChecker {

    private const val PREFS = "edoor_app_update"
    /**
     * The key includes the version code, e.g. 41 gives "dismiss_v41", so dismissing one version
     * does not hide the card for a higher one.
     */
    private fun dismissKey(versionCode: Int) = "dismiss_v$versionCode"

    private val client = OkHttpClient()
    /**
     * One thread means queued checks run one after another rather than overlapping.
     */
    private val io = Executors.newSingleThreadExecutor()

    /**
     * These fields are shared between bind, unbind and showCard; a later bind overwrites them.
     */
    private var boundCard: MaterialCardView? = null
    private var boundTitle: TextView? = null
    private var boundSubtitle: TextView? = null
    private var boundUpdateBtn: MaterialButton? = null
    private var boundDismissBtn: MaterialButton? = null

    fun bind(
        context: Context,
        card: MaterialCardView,
        title: TextView,
        subtitle: TextView,
        updateBtn: MaterialButton,
        dismissBtn: MaterialButton,
    ) {
        boundCard = card
        boundTitle = title
        boundSubtitle = subtitle
        boundUpdateBtn = updateBtn
        boundDismissBtn = dismissBtn
        // The card stays hidden until a check decides to show it.
        card.visibility = View.GONE
        checkNow(context)
    }

    /** Lets go of the views at the activity's destroy, unless a newer activity has bound its own. */
    fun unbind(card: MaterialCardView) {
        // Compared by identity: if a newer activity has already bound its own card, destroying the
        // older activity must not clear the newer views.
        if (boundCard !== card) return
        boundCard = null
        boundTitle = null
        boundSubtitle = null
        boundUpdateBtn = null
        boundDismissBtn = null
    }

    fun checkNow(context: Context) {
        // With no card bound, no check is queued.
        val card = boundCard ?: return
        io.execute(DispatchRunnable(context, 0, card))
    }

    @JvmStatic
    fun checkNowDefault(context: Context, card: MaterialCardView) {
        // Version code of the installed build
        val installedVersionCode = 40
        // Any network, HTTP or parse failure gives null, and the card is left as it is.
        val info = fetchInfo(installedVersionCode) ?: return
        // The MainActivity cast means any other context gets no UI work.
        if (!needsUpdate(installedVersionCode, info)) {
            (context as? MainActivity)?.runOnUiThread(ActionRunnable(0, card))
            return
        }

        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A dismissed version stays hidden, but a higher version code uses a different key and is
        // shown again.
        if (prefs.getBoolean(dismissKey(info.versionCode), false)) return
        (context as? MainActivity)?.runOnUiThread(ArgsRunnable(context, card, info, 0))
    }

    @JvmStatic
    fun hideCard(card: MaterialCardView) {
        card.visibility = View.GONE
    }

    @JvmStatic
    fun showCardOnUi(context: Context, card: MaterialCardView, info: UpdateInfo) {
        showCard(context, card, info)
    }

    /**
     * updateAvailable is null when the server omits the key, and needsUpdate treats that the same
     * as true.
     */
    data class UpdateInfo(
        val available: Boolean,
        val updateAvailable: Boolean?,
        val versionCode: Int,
        val versionName: String?,
        val url: String,
    )

    private fun fetchInfo(installedVersionCode: Int): UpdateInfo? {
        /**
         * Trailing slashes are trimmed so joining "/download" does not produce a double slash.
         */
        val base = Constants.ORIGIN.trimEnd('/')
        val req = Request.Builder()
            .url("$base/download/android/info?installed=$installedVersionCode")
            .get()
            .build()
        return try {
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return null
                val body = resp.body?.string() ?: return null
                val j = JSONObject(body)
                UpdateInfo(
                    available = j.optBoolean("available"),
                    updateAvailable = if (j.has("updateAvailable")) j.optBoolean("updateAvailable") else null,
                    versionCode = j.optInt("versionCode"),
                    versionName = j.optString("versionName"),
                    url = j.optString("url", "$base/download/android")
                )
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * All checks must pass, e.g. installed 40 with server 41, available true and updateAvailable
     * absent gives true, while server 40 or updateAvailable false gives false.
     */
    private fun needsUpdate(installedVersionCode: Int, info: UpdateInfo): Boolean {
        if (installedVersionCode <= 0) return false
        if (!info.available) return false
        if (info.versionCode <= 0) return false
        if (info.versionCode <= installedVersionCode) return false
        if (info.updateAvailable == false) return false
        return true
    }

    private fun showCard(context: Context, card: MaterialCardView, info: UpdateInfo) {
        // If unbind cleared any view after the check began, nothing is shown.
        val title = boundTitle ?: return
        val subtitle = boundSubtitle ?: return
        val updateBtn = boundUpdateBtn ?: return
        val dismissBtn = boundDismissBtn ?: return

        title.text = context.getString(R.string.update_title)
        subtitle.text = context.getString(R.string.update_subtitle, info.versionName.orEmpty())

        updateBtn.setOnClickListener(ViewActionListener(context, 0))
        dismissBtn.setOnClickListener(UpdateCardClickListener(context, card, info))

        // The card becomes visible only after its texts and listeners are set.
        card.visibility = View.VISIBLE
    }

    @JvmStatic
    fun openUpdatePage(context: Context, view: View) {
        (context as? MainActivity)?.openAppUpdatePage()
    }

    @JvmStatic
    fun dismissCard(context: Context, info: UpdateInfo, card: MaterialCardView, view: View) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // apply writes asynchronously; the card is hidden straight away regardless.
        prefs.edit().putBoolean(dismissKey(info.versionCode), true).apply()
        card.visibility = View.GONE
    }
}
