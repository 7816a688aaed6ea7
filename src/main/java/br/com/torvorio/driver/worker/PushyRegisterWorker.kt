/*
 * The token is saved to settings row 1 before its upload is queued. If Pushy.register throws, the
 * catch returns failure with nothing saved or queued. When row 1 does not exist yet, the update
 * changes nothing, but the upload is still queued with the token.
 */
package br.com.torvorio.driver.worker

import android.content.ContentValues
import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.store.DatabaseHelper
import br.com.torvorio.driver.NotificationHelper
import me.pushy.sdk.Pushy

/**
 * Registers the device with Pushy, keeps the token in settings row id 1 and queues its upload to
 * drivers/<uid>/pushy.
 */
class PushyRegisterWorker(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {
    private val context = appContext

    override fun doWork(): ListenableWorker.Result {
        return try {
            val uid = inputData.getString("uid")
            // The uid is required because the queued upload is addressed by it.
            if (uid.isNullOrEmpty()) {
                return ListenableWorker.Result.failure()
            }
            val token = Pushy.register(context)

            val mContentValues = ContentValues()
            mContentValues.put("pushy_token", token)
            val dbInstance = DatabaseHelper(context)
            val sqLiteDatabase = dbInstance.writableDb()
            dbInstance.update(sqLiteDatabase, "settings", mContentValues, "id = ?", arrayOf("1"))
            sqLiteDatabase.close()

            NotificationHelper.enqueueSendPushyToServer(context, uid, token)
            ListenableWorker.Result.success()
        } catch (e: Exception) {
            ListenableWorker.Result.failure()
        }
    }
}
