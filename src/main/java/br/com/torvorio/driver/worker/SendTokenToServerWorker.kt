/*
 * Stores an FCM token at drivers/<uid>/fcm in Firebase Realtime Database from a WorkManager
 * coroutine worker, suspending until TokenCompleteListener reports whether setValue succeeded. An
 * absent uid or token, or any exception, returns failure; empty strings are not rejected and are
 * written as they are.
 */
package br.com.torvorio.driver.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import com.google.firebase.database.FirebaseDatabase
import kotlinx.coroutines.suspendCancellableCoroutine

class SendTokenToServerWorker(context: Context, workerParams: WorkerParameters) : CoroutineWorker(context, workerParams) {

    override suspend fun doWork(): Result {
        return try {
            val uid = inputData.getString("uid")
            val token = inputData.getString("token")

            if (uid == null || token == null) {
                return Result.failure()
            }

            // Conversão do callback-based API para chamada suspensa sem bloquear.
            writeFcmToken(uid, token)
        } catch (e: Exception) {
            Result.failure()
        }
    }

    /**
     * Faz a escrita e retorna Result quando a Task completar.
     * Não bloqueia a thread.
     */
    private suspend fun writeFcmToken(uid: String, token: String): Result = suspendCancellableCoroutine { cont ->
        val base = FirebaseDatabase.getInstance()
        // setValue replaces whatever is at the fcm child, while sibling fields of the driver stay
        // untouched.
        base.getReference("drivers/${uid}/fcm")
            .setValue(token)
            .addOnCompleteListener(TokenCompleteListener(cont))
    }
}
