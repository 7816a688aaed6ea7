/*
 * Builds a location map from input data and replaces drivers/<uid>/location with it, suspending
 * until Firebase completes the write. The timestamp is the moment the worker runs, not the time of
 * the fix. Absent numeric inputs default to zero.
 */
package br.com.torvorio.driver.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import br.com.torvorio.driver.NotificationHelper
import com.google.firebase.database.FirebaseDatabase
import kotlinx.coroutines.suspendCancellableCoroutine

// Publishes the driver's live position at drivers/<uid>/location.
class SendPointToServerWorker(context: Context, workerParams: WorkerParameters) : CoroutineWorker(context, workerParams) {

    override suspend fun doWork(): Result {
        return try {
            val uid = inputData.getString("uid")
            if (uid.isNullOrEmpty()) {
                return Result.failure()
            }
            // setValue replaces the whole node, so any child written earlier that is not in this
            // map is removed.
            val location = hashMapOf<String, Any?>(
                "lat" to inputData.getDouble("latitude", 0.0),
                "lng" to inputData.getDouble("longitude", 0.0),
                "altitude" to inputData.getDouble("altitude", 0.0),
                "heading" to inputData.getFloat("heading", 0f),
                "speed" to inputData.getFloat("speed", 0f),
                "speedAccuracy" to inputData.getFloat("speedAccuracy", 0f),
                "type" to inputData.getString("type"),
                "timestamp" to System.currentTimeMillis()
            )
            // Gender is added only when it was put as a Long. An Int stored under "gender" fails
            // this type check and is left out. LocationServiceTest reads it back as 2L.
            if (inputData.hasKeyWithValueOfType("gender", java.lang.Long::class.java)) {
                location["gender"] = inputData.getLong("gender", 0L)
            }
            suspendCancellableCoroutine { cont ->
                FirebaseDatabase.getInstance().getReference("drivers/$uid/location")
                    .setValue(location)
                    .addOnCompleteListener { task ->
                        NotificationHelper.resumeIfActive(cont, if (task.isSuccessful) Result.success() else Result.failure())
                    }
            }
        } catch (e: Exception) {
            // Any exception, including one from Firebase setup, ends the work as failure rather
            // than retry.
            Result.failure()
        }
    }
}
