/*
 * Receives Firebase Cloud Messaging events. A new token is queued for upload together with the
 * stored auth uid. Each data message is checked against the last unique value in the session
 * store. Messages with both an action and a unique value go to travel work or a panic
 * notification. All other messages become a general notification when a title and body can be
 * found, with notification fields overriding payload fields.
 */
package br.com.torvorio.driver.service

import core.AppDatabaseManager
import app.store.DatabaseHelper
import androidx.work.Data
import br.com.torvorio.driver.NotificationHelper
import br.com.torvorio.driver.worker.SendTokenToServerWorker
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.HashMap

class MessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        val settings = loadAuthSettings()
        // Without an auth_uid in settings the token is not sent, and REPLACE keeps only the newest
        // pending upload.
        settings?.get("auth_uid")?.let { uid ->
            val data = Data.Builder().putString("uid", uid as String).putString("token", token).build()
            val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            val request = OneTimeWorkRequest.Builder(SendTokenToServerWorker::class.java)
                .setInputData(data).setConstraints(constraints).build()
            WorkManager.getInstance(this).enqueueUniqueWork("SendTokenToServerWork", ExistingWorkPolicy.REPLACE, request)
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val payload = remoteMessage.data
        // A message with no data payload is dropped here, even if it has a notification part.
        if (payload.isEmpty()) return

        val unique = payload["unique"]
        val session = AppDatabaseManager.getSessionStore()
        // Skip a message that was already handled
        if (session.lastUnique == unique) return
        session.saveUnique(unique)

        val action = payload["action"]
        var imageUrl = payload["image"]
        var body = payload["body"]
        var title = payload["title"]

        // This is only used on the general path, where unique may be missing. In that case the
        // current millisecond count, as text, serves as the key.
        val effectiveUnique = unique ?: System.currentTimeMillis().toString()

        if (action != null && unique != null) {
            when (action) {
                "del", "cancel", "add" -> {
                    val travelKey = payload["travel_key"]
                    if (travelKey != null) {
                        NotificationHelper.enqueueTravelWork(this, action, travelKey, unique, title, body, payload["base64"])
                    }
                }
                "panic" -> {
                    val panicKey = payload["panic_key"]
                    if (panicKey != null) {
                        NotificationHelper.sendPanicNotification(this, panicKey, unique, title, body)
                    }
                }
            }
        } else {
            // Notification fields take precedence over the data payload
            val notification = remoteMessage.notification
            if (notification != null) {
                imageUrl = notification.imageUrl?.toString() ?: imageUrl
                body = notification.body ?: body
                title = notification.title ?: title
            }
            // Both title and body are required, while image, category and timestamp are optional
            // and passed through as found.
            if (title != null && body != null) {
                NotificationHelper.enqueueNotificationWork(
                    this, true, effectiveUnique, title, body, imageUrl,
                    payload["category"], payload["timestamp"], null, null
                )
            }
        }
    }

    /**
     * Reads auth_uid from the settings row with id 1 and returns null when that row is absent.
     */
    private fun loadAuthSettings(): HashMap<String, Any?>? {
        val helper = DatabaseHelper(this)
        val columns = arrayOf("auth_uid")
        val db = helper.readableDb()
        val cursor = helper.query(db, "settings", columns, "id = ?", arrayOf("1"), null, null, "id ASC", "1")
        val settings = if (cursor != null && cursor.count > 0) helper.fromCursor(cursor) else null
        cursor?.close()
        db.close()
        return settings
    }
}
