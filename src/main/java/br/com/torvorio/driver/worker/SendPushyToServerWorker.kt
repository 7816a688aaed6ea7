/*
 * Writes a driver's pushy token under drivers/<uid> in Firebase Realtime Database from a
 * WorkManager coroutine worker. doWork reads uid and an optional token from input data. When no
 * token is given, it falls back to the pushy_token column of the row with id 1 in the local
 * settings table. It then suspends in writeDriverPushy until PushyCompleteListener reports the
 * Task outcome. A missing uid or token, or any exception, returns failure rather than retry.
 */
package br.com.torvorio.driver.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import com.google.firebase.database.FirebaseDatabase
import app.store.DatabaseHelper
import kotlinx.coroutines.suspendCancellableCoroutine

class SendPushyToServerWorker(private val context: Context, workerParams: WorkerParameters) : CoroutineWorker(context, workerParams) {

    override suspend fun doWork(): Result {
        return try {
            val uid = inputData.getString("uid")
            var token = inputData.getString("token") // Token enviado via Work (opcional)

            if (uid.isNullOrEmpty()) {
                return Result.failure()
            }

            // Se não recebeu o token por parâmetro, busca no SQLite
            if (token.isNullOrEmpty()) {
                val settings = loadPushyToken()
                // The cast is nullable, so a missing row or null column leaves token null and the
                // next check fails the work; a non-String value throws ClassCastException, which
                // the catch turns into failure.
                token = settings?.get("pushy_token") as String?
            }

            if (token.isNullOrEmpty()) {
                return Result.failure()
            }

            // updateChildren changes only the pushy child, leaving the other fields of the driver
            // node intact.
            val updates = hashMapOf<String, Any?>("pushy" to token)

            writeDriverPushy(uid, updates)
        } catch (e: Exception) {
            Result.failure()
        }
    }

    // ---------- helpers ----------
    private fun loadPushyToken(): HashMap<String, Any?>? {
        val databaseHelper = DatabaseHelper(context)
        val tabela = "settings"
        val where = "id = ?"
        val whereArgs = arrayOf("1")
        var item: HashMap<String, Any?>? = null

        val db = databaseHelper.readableDb()
        val cursor = databaseHelper.query(db, tabela, arrayOf("pushy_token"), where, whereArgs, null, null, "id ASC", "1")

        if (cursor != null && cursor.count > 0) {
            item = databaseHelper.fromCursor(cursor)
        }

        cursor?.close()
        db.close()
        return item
    }

    /**
     * Faz a escrita no Realtime Database e retorna Result quando a Task completar.
     * Não bloqueia a thread — usa continuidade para obter resultado de forma suspendível.
     */
    private suspend fun writeDriverPushy(uid: String, updates: HashMap<String, Any?>): Result = suspendCancellableCoroutine { cont ->
        val base = FirebaseDatabase.getInstance()
        base.getReference("drivers/${uid}")
            .updateChildren(updates)
            .addOnCompleteListener(PushyCompleteListener(cont))
    }
}
