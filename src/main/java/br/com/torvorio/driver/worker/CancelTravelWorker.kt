package br.com.torvorio.driver.worker

import android.content.ContentValues
import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.store.DatabaseHelper
import br.com.torvorio.driver.NotificationHelper
import resources.RawResources
import resources.StringResources

/**
 * The travel was cancelled: its rows get answered -1, and the driver is told on the yellow channel
 * when the push has a title and a body.
 */
class CancelTravelWorker(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {
    private val context = appContext

    override fun doWork(): ListenableWorker.Result {
        val unique = inputData.getString("unique")
        val key = inputData.getString("key")
        if (unique == null || key == null) {
            return ListenableWorker.Result.failure()
        }
        closeTravel(context, key)
        val title = inputData.getString("title")
        val body = inputData.getString("body")
        if (title != null && body != null) {
            val soundUri = NotificationHelper.getResourceUri(context, RawResources.yellowChannelSound).toString()
            val channelId = context.getString(StringResources.yellowChannelId)
            NotificationHelper.enqueueNotificationWork(context, true, unique, title, body, null, null, null, soundUri, channelId)
        }
        return ListenableWorker.Result.success()
    }

    companion object {
        // A negative answered takes the travel off the lists and stops a late "add" for its key.
        fun closeTravel(context: Context, key: String) {
            val mContentValues = ContentValues()
            mContentValues.put("answered", -1)
            val dbInstance = DatabaseHelper(context)
            val sqLiteDatabase = dbInstance.writableDb()
            dbInstance.update(sqLiteDatabase, "travels", mContentValues, "key = ?", arrayOf(key))
            sqLiteDatabase.close()
        }
    }
}
