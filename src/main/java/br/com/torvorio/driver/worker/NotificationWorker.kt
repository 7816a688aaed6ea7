/*
 * Takes a push passed as input data and writes it to notifications. The table's ON CONFLICT
 * REPLACE rule means a repeated unique overwrites its row. Posting happens only after that insert
 * succeeds. The unique's hashCode is both the PendingIntent request code and the notification id,
 * so the same push posted again updates one notification instead of adding a second. The channel
 * id is NotificationHelper's prefix followed by the given channel, or by the plain channel when
 * none is given.
 */
package br.com.torvorio.driver.worker

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.store.DatabaseHelper
import br.com.torvorio.driver.MainActivity
import br.com.torvorio.driver.NotificationHelper
import resources.DrawableResources
import resources.StringResources

/**
 * Stores every notification in the notifications table and, when send is true, shows it. One with
 * a channel (travel, cancel, panic) also opens the app over the lock screen.
 */
class NotificationWorker(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {
    private val context = appContext

    override fun doWork(): ListenableWorker.Result {
        val unique = inputData.getString("unique")
        val title = inputData.getString("title")
        val body = inputData.getString("body")
        // Without any of these three, the work fails and nothing is stored or shown.
        if (unique == null || title == null || body == null) {
            return ListenableWorker.Result.failure()
        }
        val image = inputData.getString("image")
        val category = inputData.getString("category")
        val timestamp = inputData.getString("timestamp")
        val soundUri = inputData.getString("soundUri")
        val channelID = inputData.getString("channelID")

        val mContentValues = ContentValues()
        mContentValues.put("id", unique)
        mContentValues.put("title", title)
        mContentValues.put("body", body)
        mContentValues.put("image", image)
        mContentValues.put("category", category)
        // The timestamp arrives as a string. For example "3000" becomes 3000L, while an absent or
        // non-numeric value falls back to the current time.
        mContentValues.put("timestamp", timestamp?.toLongOrNull() ?: System.currentTimeMillis())
        val dbInstance = DatabaseHelper(context)
        val sqLiteDatabase = dbInstance.writableDb()
        val dbNewId = dbInstance.insert(sqLiteDatabase, "notifications", null, mContentValues)
        sqLiteDatabase.close()
        // An insert error ends the work before posting, so a push that was not stored is never
        // shown.
        if (dbNewId < 0) {
            return ListenableWorker.Result.failure()
        }

        if (inputData.getBoolean("send", false)) {
            // Tapping opens MainActivity with the extras handleIntent reads.
            val intent = Intent(context, MainActivity::class.java).apply {
                // NEW_TASK is required to start an activity from a non-activity context.
                // SINGLE_TOP hands the intent to a MainActivity already on top instead of creating
                // another.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("unique", unique)
                putExtra("title", title)
                putExtra("body", body)
                putExtra("image", image)
                putExtra("category", category)
                putExtra("timestamp", timestamp)
            }
            val notificationId = unique.hashCode()
            // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
            // request code. FLAG_IMMUTABLE is required for PendingIntents on recent Android
            // releases.
            val pendingIntent = PendingIntent.getActivity(
                context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val channelId = NotificationHelper.getChannelPrefix(context) + (channelID ?: context.getString(StringResources.plainChannelId))
            val builder = NotificationCompat.Builder(context, channelId)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(DrawableResources.notificationIcon)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
            // Since Android 8.0 the channel decides the sound. This call only matters on older
            // releases.
            soundUri?.let { builder.setSound(Uri.parse(it)) }
            channelID?.let { builder.setFullScreenIntent(pendingIntent, true) }
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(notificationId, builder.build())
        }
        // With send false, storing the row is the whole job and still counts as success.
        return ListenableWorker.Result.success()
    }
}
