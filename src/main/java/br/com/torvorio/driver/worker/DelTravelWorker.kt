/*
 * Delegates to CancelTravelWorker.closeTravel and shares its database update. Only the key is
 * required, not the unique that the cancel path also needs.
 */
package br.com.torvorio.driver.worker

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters

// The travel was removed: its rows get answered -1, with no notification.
class DelTravelWorker(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {

    override fun doWork(): ListenableWorker.Result {
        // Without a key the work fails before the database is opened.
        val key = inputData.getString("key") ?: return ListenableWorker.Result.failure()
        CancelTravelWorker.closeTravel(applicationContext, key)
        return ListenableWorker.Result.success()
    }
}
