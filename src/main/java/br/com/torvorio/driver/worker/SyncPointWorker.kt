/*
 * Uploads up to 500 unsent rows from the local position table to a Firestore collection for each
 * driver, then trims old points from that collection. doWork reads rows whose sync column is 0 and
 * stamps their id range with the worker's start time. It then sends the rows in one batch write.
 * On success it deletes server points more than 30 days older than the oldest point sent; if the
 * upload fails, it sets the stamp back to 0. uploadPositions changes the row maps in place, and
 * doWork reads them back afterwards, while both Firestore helpers turn Task callbacks into a
 * suspended Boolean.
 */
package br.com.torvorio.driver.worker

import app.store.DatabaseHelper
import br.com.torvorio.driver.NotificationHelper
import android.content.ContentValues
import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.WriteBatch

import java.util.Date
import java.util.HashMap

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Localiza pontos não sincronizados no local e envia ao servidor. Pontos
 * antigos são removidos do servidor.
 *
 */
class SyncPointWorker(private val context: Context,
                      workerParams: WorkerParameters) :
    CoroutineWorker(context, workerParams) {

    /**
     * Set once per worker instance; written into the sync column, this nonzero value marks rows as
     * claimed by this run, unlike the 0 that means unsent.
     */
    private val startTime = System.currentTimeMillis()

    override suspend fun doWork(): Result {
        // The driver id names the Firestore document the points are stored under, so a missing or
        // empty value fails the work at once.
        val uid = inputData.getString("uid")
        if (uid.isNullOrEmpty()) {
            return Result.failure()
        }

        val databaseHelper = DatabaseHelper(context)
        val args = arrayOf("0")

        val positions = mutableListOf<HashMap<String, Any?>>()

        val db = databaseHelper.readableDb()
        // Only rows with sync 0 are read, oldest id first, with at most 500 per run; a larger
        // backlog is left for later runs.
        val cursor = databaseHelper.query(db, "position", null , "sync = ?", args, null, null, "id ASC", "500")
        if (cursor != null) {
            if (cursor.count > 0) {
                while (!cursor.isAfterLast) {
                    val position = databaseHelper.fromCursor(cursor)
                    // The local flag is dropped so it is not uploaded; uploadPositions writes its
                    // own server-side sync field instead.
                    position.remove("sync")
                    positions.add(position)
                    cursor.moveToNext()
                }
            }

            cursor.close()
            db.close()

            if (positions.size > 0) {
                val range = idRange(positions)
                val values = ContentValues()
                values.put("sync", startTime)
                val wdb = databaseHelper.writableDb()
                // Every id between the minimum and maximum gets the start time in sync, so a later
                // run's sync = 0 query skips these rows while they are being sent.
                val count = databaseHelper.update(wdb, "position", values,
                    "id >= ? AND id <= ?", arrayOf(range[0].toString(), range[1].toString()))
                wdb.close()
                // If no row was updated, nothing is uploaded and the run falls through to failure.
                if (count > 0) {
                    val firestore = FirebaseFirestore.getInstance()
                    val collection = firestore
                        .collection("drivers")
                        .document(uid)
                        .collection("positions")

                    if (uploadPositions(firestore, collection, positions)) {
                        // After the upload, timestamp holds a Date rather than the stored Long. Entry 0 has
                        // the lowest id, so cleanup is measured from the oldest point sent.
                        val timestamp = positions[0]["timestamp"] as Date
                        if (deleteOldPositions(firestore, collection, timestamp.time)) {
                            return Result.success()
                        }
                    } else {
                        // The upload failed: the stamp is taken back, so the next run sends these
                        // points again.
                        values.put("sync", 0)
                        val udb = databaseHelper.writableDb()
                        databaseHelper.update(udb, "position", values,
                            "id >= ? AND id <= ?", arrayOf(range[0].toString(), range[1].toString()))
                        udb.close()
                    }

                    // Reached after a failed upload, or after a successful upload whose cleanup
                    // failed; in the second case the rows keep their stamp and are not sent again.
                    return Result.failure()
                }
            } else {
                // An empty backlog counts as success.
                return Result.success()
            }
        }

        // Reached only when the cursor is null.
        return Result.failure()
    }

    /**
     * Scans for the smallest and largest id, each of which must be a Long or the cast throws; ids
     * 12, 15, 13 give [12, 15]. doWork calls this only with at least one row.
     */
    private fun idRange(positions: MutableList<HashMap<String, Any?>>): Array<Long> {
        var min = Long.MAX_VALUE
        var max = Long.MIN_VALUE
        for (position in positions) {
            val id = position["id"] as Long
            if (id < min) {
                min = id
            }
            if (id > max) {
                max = id
            }
        }
        return arrayOf(min, max)
    }

    // Envia os pontos em lote, convertendo o timestamp em Date.
    private suspend fun uploadPositions(firestore: FirebaseFirestore,
                                        collection: CollectionReference,
                                        positions: MutableList<HashMap<String, Any?>>) =
        suspendCancellableCoroutine { cont: CancellableContinuation<Boolean> ->
            val task = firestore.runBatch { batch: WriteBatch ->
                for (position in positions) {
                    // The shared maps change here: removing id lets collection.document() assign
                    // an automatic id, and timestamp becomes a Date, which Firestore stores as a
                    // timestamp that the Date filter in deleteOldPositions can compare.
                    position["sync"] = FieldValue.serverTimestamp()
                    position.remove("id")
                    val timestamp = Date(position["timestamp"] as Long)
                    position.remove("timestamp")
                    position["timestamp"] = timestamp
                    batch.set(collection.document(), position)
                }
            }

            // The continuation gets true when the batch commits and false on failure; doWork uses
            // this to choose between cleanup and resetting the stamp.
            task.addOnSuccessListener {
                NotificationHelper.resumeIfActive(cont, true)
            }.addOnFailureListener {
                NotificationHelper.resumeIfActive(cont, false)
            }
        }

    // Apaga do servidor até 500 pontos com mais de 30 dias em relação ao timestamp informado.
    private suspend fun deleteOldPositions(firestore: FirebaseFirestore,
                                           collection: CollectionReference,
                                           timestamp: Long) =
        suspendCancellableCoroutine { cont: CancellableContinuation<Boolean> ->
            val query = collection
                .orderBy("timestamp")
                .whereLessThan("timestamp", Date(timestamp - (30 * 24 * 60 * 60 * 1000L)))
                .limit(500)

            // The cutoff is the given time minus 30 days, or 2,592,000,000 ms; the L suffix keeps
            // the product in Long, since it exceeds Int's 2,147,483,647. An oldest point at
            // 3,000,000,000 ms gives a cutoff of 408,000,000 ms.
            val queryTask = query.get()
            queryTask.addOnSuccessListener { snapshot: QuerySnapshot ->
                if (snapshot.size() == 0) {
                    // No documents older than the cutoff is treated as success.
                    NotificationHelper.resumeIfActive(cont, true)
                } else {
                    // Only this page of up to 500 documents is deleted; any older ones are left
                    // for later runs.
                    val task = firestore.runBatch { batch: WriteBatch ->
                        for (doc in snapshot) {
                            batch.delete(doc.reference)
                        }
                    }

                    task.addOnSuccessListener {
                        NotificationHelper.resumeIfActive(cont, true)
                    }.addOnFailureListener {
                        NotificationHelper.resumeIfActive(cont, false)
                    }
                }
            }.addOnFailureListener {
                // A failed query also reports false, so doWork returns failure even though the
                // upload itself succeeded.
                NotificationHelper.resumeIfActive(cont, false)
            }
        }

}
