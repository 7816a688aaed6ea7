package br.com.torvorio.driver.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import com.google.firebase.database.FirebaseDatabase
import kotlinx.coroutines.suspendCancellableCoroutine

// Worker para atualizar o ponteiro de coordenadas em tempo real do percurso do motorista.
class SendWaypointToServerWorker(context: Context, workerParams: WorkerParameters) : CoroutineWorker(context, workerParams) {

    override suspend fun doWork(): Result {
        return try {
            val uid = inputData.getString("uid")

            // 0.0 and 0L are the missing-value defaults, so a genuine zero latitude, longitude or
            // timestamp is also rejected.
            val latitude = inputData.getDouble("latitude", 0.0)
            val longitude = inputData.getDouble("longitude", 0.0)
            val timestamp = inputData.getLong("timestamp", 0L)

            // Validação dos dados.
            if (uid.isNullOrEmpty() || latitude == 0.0 || longitude == 0.0 || timestamp == 0L) {
                return Result.failure()
            }

            writeWaypoint(uid, latitude, longitude, timestamp)
        } catch (e: Exception) {
            Result.failure()
        }
    }

    /**
     * Resumes only when WaypointQueryListener finishes: one read of travels whose
     * keys/driver_stats equals "<uid>|2", then the write.
     */
    private suspend fun writeWaypoint(
        uid: String,
        latitude: Double,
        longitude: Double,
        timestamp: Long
    ): Result = suspendCancellableCoroutine { cont ->
        val base = FirebaseDatabase.getInstance()

        // Estrutura para armazenar os valores dinâmicos do ponteiro.
        val queryListener = WaypointQueryListener(base, latitude, longitude, timestamp, cont)

        // Query em travels pelas viagens cujo keys/driver_stats é "<uid>|2".
        base.getReference("travels")
            .orderByChild("keys/driver_stats")
            .equalTo("$uid|2")
            .addListenerForSingleValueEvent(queryListener)
    }
}
