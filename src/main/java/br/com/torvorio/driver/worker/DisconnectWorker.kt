/*
 * Resolves a uid, then suspends until Firebase reports the removal. It resumes through
 * NotificationHelper.resumeIfActive with the task's success or failure. Any exception, including
 * one from the settings read, becomes Result.failure, which ends the work without a retry.
 */
package br.com.torvorio.driver.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import app.store.DatabaseHelper
import br.com.torvorio.driver.NotificationHelper
import com.google.firebase.database.FirebaseDatabase
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Takes the driver off line by removing drivers/<uid>/location. Without a uid in input data the
 * service_uid of settings row id 1 is used.
 */
class DisconnectWorker(private val context: Context, workerParams: WorkerParameters) : CoroutineWorker(context, workerParams) {

    override suspend fun doWork(): Result {
        return try {
            val uid = inputData.getString("uid") ?: loadServiceUid()
            // An empty or absent uid, whether from input or settings, fails before any Firebase
            // call.
            if (uid.isNullOrEmpty()) {
                return Result.failure()
            }
            suspendCancellableCoroutine { cont ->
                FirebaseDatabase.getInstance().getReference("drivers/$uid/location")
                    .removeValue()
                    .addOnCompleteListener { task ->
                        NotificationHelper.resumeIfActive(cont, if (task.isSuccessful) Result.success() else Result.failure())
                    }
            }
        } catch (e: Exception) {
            Result.failure()
        }
    }

    private fun loadServiceUid(): String? {
        val databaseHelper = DatabaseHelper(context)
        val db = databaseHelper.readableDb()
        val cursor = databaseHelper.query(db, "settings", arrayOf("service_uid"), "id = ?", arrayOf("1"), null, null, "id ASC", "1")
        // The count check is needed because an empty cursor has no row to read. Column 0 is
        // service_uid, the only column requested.
        val uid = if (cursor != null && cursor.count > 0) cursor.getString(0) else null
        cursor?.close()
        db.close()
        return uid
    }
}
