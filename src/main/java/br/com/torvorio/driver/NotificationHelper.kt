/*
 * Static helpers for a Flutter method-channel host and its services: they open system settings
 * screens, queue WorkManager jobs, manage notification channels and start or stop the location
 * service. Every notification channel id is built as a stored prefix plus a resource id.
 * getChannelPrefix reads that prefix, and refreshNotificationChannels replaces it with a
 * millisecond timestamp when any current channel is demoted or below high importance.
 * buildForegroundNotification reads the same prefix, so it targets whichever channels were last
 * created. startLocationService may call refreshNotificationChannels, which may stop the service
 * and then restart it through startLocationService with resetChannel false, so the two calls do
 * not loop.
 */
package br.com.torvorio.driver

import resources.DrawableResources
import resources.RawResources
import resources.StringResources

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.AudioAttributes
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager

import br.com.torvorio.driver.service.LocationService
import br.com.torvorio.driver.worker.AddTravelWorker
import br.com.torvorio.driver.worker.CancelTravelWorker
import br.com.torvorio.driver.worker.DelTravelWorker
import br.com.torvorio.driver.worker.DisconnectWorker
import br.com.torvorio.driver.worker.NotificationWorker
import br.com.torvorio.driver.worker.PushyRegisterWorker
import br.com.torvorio.driver.worker.SendPushyToServerWorker

import com.google.firebase.messaging.FirebaseMessaging

import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The class holds no instance state; every helper is in the companion, so callers use
 * NotificationHelper.name(...) without creating an instance.
 */
abstract class NotificationHelper {

    companion object {

        /**
         * On API 26+ the package goes in EXTRA_APP_PACKAGE, while older versions get the
         * "app_package" and "app_uid" extras. The callback receives true as soon as startActivity
         * returns; if startActivity throws, the exception reaches the caller and the callback is
         * never answered.
         */
        fun openNotificationSettings(context: Context, callback: MethodChannel.Result){
            val intent = Intent().apply {
                action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                } else {
                    putExtra("app_package", context.packageName)
                    putExtra("app_uid", context.applicationInfo.uid)
                }
            }
            context.startActivity(intent)
            callback.success(true)
        }

        /**
         * The check runs only on API 34+. Earlier versions, and apps already allowed, just return
         * true. When the permission is missing, the settings screen opens but the user's choice is
         * not awaited, so the true reply never says whether full-screen intents are allowed.
         */
        fun checkFullScreenIntentPermission(context: Context, callback: MethodChannel.Result) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                if (!notificationManager.canUseFullScreenIntent()) {
                    val intent = Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT).apply {
                        // The "package:" URI scopes the settings screen to this app instead of
                        // listing every app.
                        data = Uri.parse("package:${context.applicationContext.packageName}")
                    }
                    context.startActivity(intent)
                }
            }
            callback.success(true)
        }

        /**
         * The action string picks the worker class, for example "cancel" gives CancelTravelWorker.
         * An unrecognised action enqueues nothing and reports nothing. No constraints or unique
         * name are set, so repeated calls queue independent jobs that may run without network.
         */
        fun enqueueTravelWork(
            context: Context,
            action: String,
            key: String,
            unique: String,
            title: String?,
            body: String?,
            base64: String?
        ) {
            val workRequest = when (action) {
                "add" -> OneTimeWorkRequestBuilder<AddTravelWorker>()
                "cancel" -> OneTimeWorkRequestBuilder<CancelTravelWorker>()
                "del" -> OneTimeWorkRequestBuilder<DelTravelWorker>()
                else -> null  // Unknown action
            }

            if (workRequest != null) { // Only proceed if we have a workRequest
                val data = Data.Builder()
                data.putString("unique", unique)
                data.putString("key", key)
                // Null optional values are left out of Data, so the worker sees those keys as
                // absent.
                title?.let { data.putString("title", it) }
                body?.let { data.putString("body", it) }
                base64?.let { data.putString("base64", it) }
                // The base64 string counts toward WorkManager's Data size limit; build() throws
                // IllegalStateException when the payload is too large, and that exception reaches
                // the caller.
                workRequest.setInputData(data.build())
                val workManager = WorkManager.getInstance(context)
                workManager.enqueue(workRequest.build())
            }
        }

        /**
         * The job waits for a connected network. The unique name with REPLACE means a second call
         * cancels any pending or running registration, so only the latest uid is processed.
         */
        fun enqueuePushyRegister(context: Context, uid: String) {
            val data = Data.Builder()
                .putString("uid", uid)
                .build()
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val workRequest = OneTimeWorkRequestBuilder<PushyRegisterWorker>()
                .setInputData(data)
                .setConstraints(constraints)
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork(
                "PushyRegisterWork",
                ExistingWorkPolicy.REPLACE,  // Cancela e substitui qualquer trabalho anterior com o mesmo nome
                workRequest
            )
        }

        // Resumes the continuation only while it is still active
        fun <T> resumeIfActive(continuation: CancellableContinuation<T>, value: T) {
            // The isActive check skips continuations that were cancelled or already completed. If
            // another thread resumes between the check and resumeWith, the resulting
            // IllegalStateException is caught and the value is only logged, never thrown to the
            // caller.
            try {
                if (continuation.isActive) {
                    continuation.resumeWith(Result.success(value))
                }
            } catch (e: IllegalStateException) {
                Log.e("Continuation", "Already resumed", e)
            }
        }

        /**
         * Each call enqueues a separate NotificationWorker with no constraints or unique name.
         * Nullable fields are omitted from Data, while unique, title, body and the send flag are
         * always set.
         */
        fun enqueueNotificationWork(
            context: Context,
            send: Boolean,
            unique: String,
            title: String,
            body: String,
            image: String?,
            category: String?,
            timestamp: String?,
            soundUri: String?,
            channelID: String?
        ) {
            val data = Data.Builder()
            category?.let { data.putString("category", it) }
            timestamp?.let { data.putString("timestamp", it) }
            image?.let { data.putString("image", it) }
            soundUri?.let { data.putString("soundUri", it) }
            channelID?.let { data.putString("channelID", it) }
            data.putString("unique", unique)
            data.putString("body", body)
            data.putString("title", title)
            data.putBoolean("send", send)
            val workerData = data.build()
            val workRequest = OneTimeWorkRequestBuilder<NotificationWorker>()
                .setInputData(workerData)
                .build()
            WorkManager.getInstance(context).enqueue(workRequest)
        }

        /**
         * The job waits for a network. REPLACE cancels an earlier pending upload, so if tokens
         * change quickly only the last uid and token pair is sent; a null token leaves the "token"
         * key absent.
         */
        fun enqueueSendPushyToServer(context: Context, uid: String, token: String?) {
            val data = Data.Builder()
            data.putString("uid", uid)
            token?.let { data.putString("token", it) }
            val workerData = data.build()

            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val workRequest = OneTimeWorkRequestBuilder<SendPushyToServerWorker>()
                .setInputData(workerData)
                .setConstraints(constraints)
                .build()

            WorkManager.getInstance(context).enqueueUniqueWork(
                "SendPushyToServerWork",
                ExistingWorkPolicy.REPLACE,  // Cancela e substitui qualquer trabalho anterior
                workRequest
            )
        }

        /**
         * uid may be null; startLocationService enqueues this with null after a missing-permission
         * notice. The unique name with REPLACE keeps at most one pending disconnect.
         */
        fun enqueueDisconnect(context: Context, uid: String?) {
            val data = Data.Builder()
                .putString("uid", uid)
                .build()
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val workRequest = OneTimeWorkRequestBuilder<DisconnectWorker>()
                .setInputData(data)
                .setConstraints(constraints)
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork(
                "DisconnectWork",
                ExistingWorkPolicy.REPLACE,  // Cancela e substitui qualquer trabalho anterior com o mesmo nome
                workRequest
            )
        }

        /**
         * Every channel is created at IMPORTANCE_HIGH. refreshNotificationChannels treats anything
         * below that as a problem, so these two places must agree, or each refresh would rebuild
         * the channels again.
         */
        private fun createChannel(
            id: String,
            name: String,
            description: String,
            color: Int?,
            soundUri: Uri?
        ): NotificationChannel {

            val channel = NotificationChannel(
                /* id = */ id,
                /* name = */ name,
                /* importance = */ NotificationManager.IMPORTANCE_HIGH
            ).apply {

                setDescription(description)

                enableVibration(true)

                vibrationPattern = longArrayOf(1, 2, 3)

                // Plain and foreground channels pass null color and sound, so they get no lights
                // and keep the system default sound.
                if (color != null) {
                    enableLights(true)
                    lightColor = color
                }

                if (soundUri != null) {
                    // A channel's sound cannot be changed once the channel exists. A different
                    // sound only takes effect under a new id, which is why ids carry a replaceable
                    // prefix.
                    setSound(soundUri, buildAudioAttributes())
                }

                // ---------------------------
                // Android 13+ (API 33+)
                // ---------------------------
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    setBlockable(false)
                }
            }

            return channel
        }

        /**
         * Ringtone usage plays channel sounds on the ring stream, the same stream
         * setMaxNotificationVolume raises.
         */
        private fun buildAudioAttributes(): AudioAttributes {
            return AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        }

        // Recreates all channels under a new prefix when any channel was demoted or lowered in importance
        fun refreshNotificationChannels(context: Context, intent: Intent?) {

            // Notification channels exist only from API 26, so older versions skip the whole
            // refresh.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

            var channelPrefix = getChannelPrefix(context)

            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // This drops leftovers from earlier prefixes before the health check. The match uses
            // contains, not startsWith, so any id holding the prefix anywhere is kept.
            notificationManager.notificationChannels.forEach { channel ->
                if (!channel.id.contains(channelPrefix)) {
                    notificationManager.deleteNotificationChannel(channel.id)
                }
            }

            // A channel is a problem if it is demoted (API 31+ only) or if the user lowered its
            // importance, for example the panic channel set to default. On first install no
            // channels exist yet, so this is false and the prefix stays.
            val hasProblematicChannel = notificationManager.notificationChannels.any { channel ->
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && channel.isDemoted) ||
                        channel.importance < NotificationManager.IMPORTANCE_HIGH
            }

            var wasServiceRunning = false

            if (hasProblematicChannel) {

                // The new prefix is the current time in milliseconds as a string. It differs from
                // every earlier prefix, so the channels below are created fresh with high
                // importance and their sounds.
                channelPrefix = System.currentTimeMillis().toString()

                // The prefix is saved before the channels are built, so getChannelPrefix and
                // buildForegroundNotification already return the new value when the service is
                // restarted below.
                saveChannelPrefix(context, channelPrefix)

                // A channel that holds a running foreground service's notification cannot be
                // deleted; Android throws SecurityException. The service is therefore stopped
                // first, and it is marked for restart only if it was running, an intent exists and
                // stopService did not throw.
                wasServiceRunning = LocationService.isRunning() && intent != null && stopLocationService(context, intent)
            }

            // Each id is the prefix followed by the resource id string; names and descriptions
            // come from resources, so only the prefix changes between refreshes.
            val plainChannel = createChannel(context.getString(StringResources.plainChannelId).let { "${channelPrefix}${it}" }, context.getString(StringResources.plainChannelName), context.getString(StringResources.plainChannelDescription), null, null)
            val foregroundChannel = createChannel(context.getString(StringResources.foregroundChannelId).let { "${channelPrefix}${it}" }, context.getString(StringResources.foregroundChannelName), context.getString(StringResources.foregroundChannelDescription), null, null)
            val greenChannel = createChannel(context.getString(StringResources.greenChannelId).let { "${channelPrefix}${it}" }, context.getString(StringResources.greenChannelName), context.getString(StringResources.greenChannelDescription), Color.GREEN, getResourceUri(context, RawResources.greenChannelSound))
            val yellowChannel = createChannel(context.getString(StringResources.yellowChannelId).let { "${channelPrefix}${it}" }, context.getString(StringResources.yellowChannelName), context.getString(StringResources.yellowChannelDescription),  Color.YELLOW, getResourceUri(context, RawResources.yellowChannelSound))
            val secondGreenChannel = createChannel(context.getString(StringResources.secondGreenChannelId).let { "${channelPrefix}${it}" }, context.getString(StringResources.secondGreenChannelName), context.getString(StringResources.secondGreenChannelDescription), Color.GREEN, getResourceUri(context, RawResources.secondGreenChannelSound))
            val panicChannel = createChannel(context.getString(StringResources.panicChannelId).let { "${channelPrefix}${it}" }, context.getString(StringResources.panicChannelName), context.getString(StringResources.panicChannelDescription), Color.RED, getResourceUri(context, RawResources.panicChannelSound))

            // For ids that already exist, this call only updates name and description. The sound,
            // lights and importance set above apply only to newly created ids.
            notificationManager.createNotificationChannels(listOf(greenChannel, yellowChannel, foregroundChannel, plainChannel, secondGreenChannel, panicChannel))

            if (hasProblematicChannel) {

                // The new channels now exist, so every channel that lacks the new prefix is
                // removed. This cleanup runs only after a rebuild.
                notificationManager.notificationChannels.forEach { channel ->
                    if (!channel.id.contains(channelPrefix)) {
                        notificationManager.deleteNotificationChannel(channel.id)
                    }
                }

                // The service is restarted only if this method stopped it and it is not already
                // running again. resetChannel is false, so the restart does not call back into
                // this method.
                if (!LocationService.isRunning() && wasServiceRunning && intent != null) {
                    startLocationService(context, intent, false)
                }
            }
        }

        fun getResourceUri(context: Context, resId: Int): Uri {
            return Uri.parse("android.resource://${context.applicationContext.packageName}/$resId")
        }

        /**
         * If nothing has been saved, or the stored value is null, the prefix is "100195". The
         * preferences file name contains the same literal, which saveChannelPrefix's cleanup
         * filter excludes, so this file is never deleted.
         */
        fun getChannelPrefix(context: Context): String {
            val sharedPreferences: SharedPreferences = context.getSharedPreferences("channel_prefs_100195", Context.MODE_PRIVATE)
            return sharedPreferences.getString("channel_new", "100195") ?: "100195"
        }

        // Clears stale channel preference files in the background, then stores the new prefix
        private fun saveChannelPrefix(context: Context, prefix: String): Boolean {
            // The cleanup coroutine is not awaited and runs alongside the commit below. It deletes
            // every shared_prefs file whose name contains "channel_prefs" but not "100195". Each
            // file is cleared through SharedPreferences before deletion, so no cached copy keeps
            // the old values.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    // The shared_prefs directory sits beside filesDir under the app's data
                    // directory, which is where Android stores SharedPreferences XML files.
                    val sharedPrefsDir = File(context.filesDir.parentFile, "shared_prefs")
                    if (sharedPrefsDir.exists() && sharedPrefsDir.isDirectory) {
                        val filesToDelete = sharedPrefsDir.listFiles { _, name ->
                            name.contains("channel_prefs") && !name.contains("100195")
                        }
                        // listFiles returns null on an I/O error, hence the safe call.
                        filesToDelete?.forEach { file ->
                            val prefsName = file.name.removeSuffix(".xml")
                            context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                                .edit()
                                .clear()
                                .apply()
                            if (file.delete()) {
                                Log.d("setChannelPreId","Success to delete file: ${file.name}")
                            } else {
                                Log.d("setChannelPreId", "Failed to delete file: ${file.name}")
                            }
                        }
                    } else {
                        Log.d( "setChannelPreId", "Shared preferences directory does not exist or is not a directory")
                    }
                } catch (e: Exception) {
                    Log.e("setChannelPreId", "Error managing shared preferences", e)
                }
            }
            // commit writes to disk synchronously and returns whether the write succeeded, so the
            // new prefix is persisted before refreshNotificationChannels builds channels with it.
            val sharedPreferences: SharedPreferences = context.getSharedPreferences("channel_prefs_100195", Context.MODE_PRIVATE)
            val editor = sharedPreferences.edit()
            editor.putString("channel_new", prefix)
            return editor.commit()
        }

        /**
         * Both fine and coarse permissions are required, so a user who granted only approximate
         * location gets false.
         */
        fun hasLocationPermission(context: Context): Boolean {
            val fineLocation = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED

            val coarseLocation = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED

            return fineLocation && coarseLocation
        }

        /**
         * With permission, channels are optionally refreshed first so the foreground notification
         * has a valid channel, then the service is started. On API 26+ the service must itself
         * call startForeground shortly after starting. Without permission, a dismissible notice is
         * posted and a disconnect follows. The method returns true only when a start was
         * requested; any exception is logged and gives false.
         */
        fun startLocationService(context: Context, intent: Intent, resetChannel: Boolean) : Boolean {
            try {
                if (hasLocationPermission(context)) {
                    if (resetChannel) {
                        refreshNotificationChannels(context, intent)
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(intent)
                    } else {
                        context.startService(intent)
                    }
                    return true
                } else {
                    val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    // The millisecond time truncated to Int gives a different id per call, which
                    // may be negative, so successive notices do not replace each other.
                    val notificationId = System.currentTimeMillis().toInt()
                    val title = context.getString(StringResources.locationPermissionTitle)
                    val message = context.getString(StringResources.locationPermissionMessage)
                    // ongoing is false, so the user can swipe the permission notice away; it goes
                    // to the current foreground channel.
                    val notification = buildForegroundNotification(context, title, message, false)
                    notificationManager.notify(notificationId, notification)
                    // A new single-thread executor is created for each call and shut down at once:
                    // its thread ends after the disconnect, enqueued 5 seconds later with no uid.
                    val scheduler = Executors.newSingleThreadScheduledExecutor()
                    scheduler.schedule({
                        // Chama a função para enfileirar a desconexão
                        enqueueDisconnect(context, null)
                    }, 5, TimeUnit.SECONDS)
                    scheduler.shutdown()
                    return false
                }
            } catch (e: Exception) {
                Log.e("startLocationService", "startForegroundService", e)
                return false
            }
        }

        /**
         * This returns true whenever stopService does not throw, even if the service was not
         * running. refreshNotificationChannels relies on this to decide whether to restart.
         */
        fun stopLocationService(context: Context, intent: Intent): Boolean {
            try {
                context.stopService(intent)
                return true
            } catch (e: Exception) {
                Log.e("stopLocationService", "stopService", e)
                return false
            }
        }

        /**
         * The channel id is composed exactly as in refreshNotificationChannels. If no channel with
         * that id exists yet, Android on API 26+ does not show the notification. PRIORITY_MAX only
         * matters below API 26; newer versions use the channel's importance.
         */
        fun buildForegroundNotification(context: Context, title: String, message: String, ongoing: Boolean): Notification {
            val channelPrefix = getChannelPrefix(context)
            val channelId = context.getString(StringResources.foregroundChannelId)
            return NotificationCompat.Builder(context, channelPrefix.plus(channelId))
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(DrawableResources.notificationIcon)
                .setOngoing(ongoing)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setWhen(System.currentTimeMillis())
                .build()
        }

        /**
         * The ring stream is raised to its maximum only when it is below it, and FLAG_SHOW_UI
         * shows the system volume slider. A SecurityException, for example when Do Not Disturb
         * blocks the change, and any other exception are logged instead of thrown.
         */
        fun setMaxNotificationVolume(context: Context) {
            try {
                val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

                if (audioManager != null) {
                    val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING)
                    val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING)

                    if (currentVolume < maxVolume) {
                        audioManager.setStreamVolume(
                            AudioManager.STREAM_RING,
                            maxVolume,
                            AudioManager.FLAG_SHOW_UI
                        )
                    }
                } else {
                    Log.w("setMaxNotificationVolume", "AudioManager is null")
                }
            } catch (e: SecurityException) {
                Log.e("setMaxNotificationVolume", "SecurityException: Missing MODIFY_AUDIO_SETTINGS permission", e)
            } catch (e: Exception) {
                Log.e("setMaxNotificationVolume", "An unexpected error occurred", e)
            }
        }

        fun fetchFcmToken(callback: MethodChannel.Result) {
            // The token arrives asynchronously. Exactly one of callback.success or callback.error runs, with
            // "Unknown" used when the exception has no localized message.
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { token ->
                    callback.success(token)
                }
                .addOnFailureListener { exception ->
                    callback.error(
                        exception.localizedMessage ?: "Unknown",
                        exception.message,
                        exception.cause
                    )
                }
        }

        /**
         * Nothing is enqueued unless both title and body are non-null. The category joins "panic|"
         * with the key, so key "k1" gives "panic|k1". The channel id passed is the resource string
         * without the stored prefix, and the sound is the panic raw resource URI.
         */
        fun sendPanicNotification(
            context: Context,
            key: String,
            unique: String,
            title: String?,
            body: String?
        ) {
            title?.let { nonNullTitle ->
                body?.let { nonNullBody ->
                    val soundUriString = getResourceUri(context, RawResources.panicChannelSound).toString()
                    val channelId = context.getString(StringResources.panicChannelId)
                    enqueueNotificationWork(
                        context,
                        true,
                        unique,
                        nonNullTitle,
                        nonNullBody,
                        null,
                        "panic|$key",
                        null,
                        soundUriString,
                        channelId
                    )
                }
            }
        }

    }
}
