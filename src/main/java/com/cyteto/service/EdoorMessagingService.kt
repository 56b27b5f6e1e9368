/*
 * Bridges the push service into the app: a new token is handed to a freshly started thread through
 * DispatchRunnable, and a data message that carries a title or a body becomes a tray notification
 * through EdoorTrayNotifications.
 */
package com.cyteto.service

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** Receives the push service's new tokens and messages. */
class EdoorMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        Thread(DispatchRunnable(this, 2, token)).start()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val title = message.data["title"]?.trim().orEmpty()
        val body = message.data["body"]?.trim().orEmpty()
        // Only the data payload is read, trimmed, with a missing key read as empty. When both end
        // up empty nothing is posted; when one is empty a string resource stands in, so a title of
        // a single space with the body Hi shows the app name over Hi.
        if (title.isEmpty() && body.isEmpty()) return
        EdoorTrayNotifications.show(this, title.ifEmpty { getString(R.string.app_name) }, body.ifEmpty { getString(R.string.notif_default_body) }, true)
    }

    companion object {
        @JvmStatic
        fun forwardNewToken(service: EdoorMessagingService, token: String) =
            EdoorPushRegistrar.registerToken(service, token)
    }
}
