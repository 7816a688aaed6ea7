/*
 * Runs the location workers through WorkManager on Robolectric and checks the local position table
 * and the Firestore positions. AddPointWorker stores a point with sync 0 and prunes old synced
 * points. SyncPointWorker uploads the unsynced points for a uid, stamps them both locally and on
 * the server, and deletes server points well older than the oldest one sent. run enqueues one
 * request and then settles, so each call sees its work finished.
 */
package br.com.torvorio.driver

import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.workDataOf
import app.store.DatabaseHelper
import br.com.torvorio.driver.worker.AddPointWorker
import br.com.torvorio.driver.worker.SyncPointWorker
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class WorkersTest : AppTest() {
    private val day = 86_400_000L
    /**
     * Fixed once per test, so the timestamps written and the ones expected match exactly.
     */
    private val now = System.currentTimeMillis()

    private fun run(worker: Class<out ListenableWorker>, vararg input: Pair<String, Any?>) {
        WorkManager.getInstance(app).enqueue(OneTimeWorkRequest.Builder(worker).setInputData(workDataOf(*input)).build())
        settle()
    }

    private fun point(timestamp: Long) = run(AddPointWorker::class.java, "latitude" to -23.5, "longitude" to -46.6, "timestamp" to timestamp)

    // The position rows as timestamp to sync.
    private fun positions(): List<Pair<Any?, Any?>> {
        val helper = DatabaseHelper(app)
        val db = helper.readableDb()
        // Rows in insert order; a sync of 0 marks a point not yet uploaded.
        val cursor = helper.query(db, "position", null, null, null, null, null, "id ASC", null)!!
        val rows = ArrayList<Pair<Any?, Any?>>()
        while (!cursor.isAfterLast) {
            val row = helper.fromCursor(cursor)
            rows.add(row["timestamp"] to row["sync"])
            cursor.moveToNext()
        }
        cursor.close()
        db.close()
        return rows
    }

    @Test
    fun syncSendsUnsyncedPointsStampedAndRemovesServerPointsThirtyDaysOlderThanThemOnceTheUploadWorks() {
        val firestore = FirebaseFirestore.getInstance()
        val server = firestore.collection("drivers").document("d-sync").collection("positions")
        firestore.runBatch { batch ->
            batch.set(server.document("old"), mapOf("timestamp" to Date(now - 80 * day)))
            batch.set(server.document("kept"), mapOf("timestamp" to Date(now - 50 * day)))
        }
        point(now - 40 * day)
        point(now)
        // With refusing set on the Firestore instance, the first sync must leave both points
        // unsynced, as checked just below.
        firestore.refusing = true
        run(SyncPointWorker::class.java, "uid" to "d-sync")
        firestore.refusing = false
        assertEquals(listOf(0L, 0L), positions().map { it.second })
        // The oldest point sent is 40 days old, and thirty days before it is 70 days, so the
        // 80-day document goes and the 50-day one stays, leaving kept plus the two new points.
        run(SyncPointWorker::class.java, "uid" to "d-sync")

        val documents = server.get().result.toList()
        assertEquals(3, documents.size)
        assertTrue(documents.none { it.reference.id == "old" })
        val sent = documents.filter { it.reference.id != "kept" }.map { it.data }
        assertEquals(setOf(Date(now - 40 * day), Date(now)), sent.map { it["timestamp"] }.toSet())
        // Uploaded documents carry the point fields and a Date under sync, but not the local id.
        assertTrue(sent.all { it["sync"] is Date && it["latitude"] == -23.5 && !it.containsKey("id") })
        assertTrue(positions().all { (it.second as Long) > 0 })

        // A further run finds nothing unsynced and adds no documents.
        run(SyncPointWorker::class.java, "uid" to "d-sync")
        assertEquals(3, server.get().result.size())
    }

    @Test
    fun aNewPointPrunesSyncedPointsOlderThanSevenDays() {
        point(now - 8 * day)
        // The 8-day point is now synced, so the next added point prunes it.
        run(SyncPointWorker::class.java, "uid" to "d-prune")
        point(now - 9 * day)
        point(now)
        // The 9-day point survives because it is unsynced; pruning only takes synced points older
        // than seven days.
        assertEquals(listOf(now - 9 * day to 0L, now to 0L), positions())
    }

    @Test
    fun notificationWorkStoresEveryNotificationAndShowsThoseToSend() {
        val activity = launch().get()
        // The leading true asks for the notification to be shown, while nw2, passed false, is only
        // stored.
        NotificationHelper.enqueueNotificationWork(app, true, "nw1", "Pânico", "Motorista em perigo", null, "panic|k", "1700000000000", null, "panico")
        NotificationHelper.enqueueNotificationWork(app, false, "nw2", "Aviso", "Já exibido", null, null, null, null, null)
        settle()
        assertEquals(setOf("nw1", "nw2"), (call(activity, "database", "getNotifications") as List<*>).map { (it as Map<*, *>)["id"] }.toSet())
        val shown = posted().single()
        assertEquals(listOf("100195panico", "Pânico", "Motorista em perigo"), listOf(shown.channelId, shown.title, shown.text))
        assertNotNull(shown.fullScreenIntent)
        // Tapping the shown notification carries its unique back to the app.
        assertEquals("nw1", shadowOf(shown.contentIntent).savedIntent.getStringExtra("unique"))
    }
}
