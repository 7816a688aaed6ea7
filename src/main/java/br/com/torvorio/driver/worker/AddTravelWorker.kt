/*
 * Handles a travel notification job: it looks up the travel key in the local travels table, then
 * either refreshes an existing row or inserts a new one, enqueues a notification through
 * NotificationHelper and prunes old travels. A new row's data comes from a base64 payload when one
 * is given and decodes. Otherwise it comes from two chained Firebase single-value reads: the
 * travel node first, then the rating of the user named in its user_stats field. That Firebase path
 * is bridged into the coroutine by a cancellable continuation, which the listeners resume with the
 * insert outcome.
 */
package br.com.torvorio.driver.worker

import resources.RawResources
import resources.StringResources
import decoder.PayloadDecoder
import app.store.DatabaseHelper
import br.com.torvorio.driver.NotificationHelper
import android.content.ContentValues
import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.gson.GsonBuilder
import java.util.HashMap
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

class AddTravelWorker(appContext: Context, workerParams: WorkerParameters) : CoroutineWorker(appContext, workerParams) {
    private val mContext = appContext
    /**
     * Shared by every method; each method opens and closes its own database handle around its
     * single operation.
     */
    private val databaseHelper = DatabaseHelper(appContext)
    /**
     * Captured once when the worker is built; the 90-second refresh check, the refreshed timestamp
     * and the cleanup cutoff all use it, while inserted rows stamp their own clock reading.
     */
    private val mCurrentTime = System.currentTimeMillis()
    
    /**
     * Last step of the Firebase path: turns the user's rating node into an average, writes the
     * travel row and resumes the continuation with whether the insert worked.
     */
    private class RatingListener(
        private val continuation: CancellableContinuation<Boolean>,
        private val addTravelWorker: AddTravelWorker,
        private val travelKey: String,
        private val travelData: Map<String, Any?>
    ) : ValueEventListener {
        override fun onCancelled(databaseError: DatabaseError) {
            NotificationHelper.resumeIfActive(continuation, false)
        }
        
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            var rating = 0.0
            try {
                if (dataSnapshot.exists()) {
                    val userRating = dataSnapshot.value as? Map<String, Any?>
                    val total = (userRating?.get("total") as? Number)?.toDouble() ?: 0.0
                    // The average is total divided by the count under i, and a missing count
                    // counts as 1. Total 45 with i 10 gives 4.5, and total 4 alone gives 4.0; a
                    // missing node leaves the rating at 0.0.
                    val ratingCount = (userRating?.get("i") as? Number)?.toDouble() ?: 1.0
                    rating = total / ratingCount
                }
            } catch (e: Exception) {
                // Default rating
            }
            
            // The travel node read by UserStatsListener is the row data, so the insert runs with
            // whatever rating was obtained, 0.0 if none.
            val success = insertTravel(addTravelWorker, travelKey, travelData, rating)
            NotificationHelper.resumeIfActive(continuation, success)
        }
    }
    
    /**
     * First step of the Firebase path: receives the travel node and, if it names a user, starts
     * the rating read and hands the node on as the travel data.
     */
    private class UserStatsListener(
        private val database: FirebaseDatabase,
        private val continuation: CancellableContinuation<Boolean>,
        private val addTravelWorker: AddTravelWorker,
        private val travelKey: String
    ) : ValueEventListener {
        override fun onCancelled(databaseError: DatabaseError) {
            NotificationHelper.resumeIfActive(continuation, false)
        }
        
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            if (dataSnapshot.exists()) {
                val travelData = dataSnapshot.value as? Map<String, Any?>
                if (travelData == null) {
                    NotificationHelper.resumeIfActive(continuation, false)
                    return
                }
                val keys = travelData["keys"] as? Map<String, Any?> ?: emptyMap()
                val userStats = keys["user_stats"] as? String
                // Only the part before the first | is used, as the user id in the rating path; for
                // example "abc|x" reads users/abc/rating.
                val splitString = userStats?.split("|") ?: emptyList()
                
                // Splitting a non-null string always yields at least one element, so this test
                // fails only when user_stats is absent or not a string.
                if (splitString.isNotEmpty()) {
                    val ratingListener = RatingListener(continuation, addTravelWorker, travelKey, travelData)
                    database.getReference("users/${splitString[0]}/rating").addListenerForSingleValueEvent(ratingListener)
                    return
                }
            }
            // Reached when the travel node is absent or has no user_stats string; no row is written,
            // so the continuation gets false.
            NotificationHelper.resumeIfActive(continuation, false)
        }
    }
    
    /**
     * Insert new record
     */
    private fun insertTravelRecord(key: String, travelData: Map<String, Any?>, rating: Number): Boolean {
        // Maps the travel node onto one travels row. Absent numbers become 0, navigation and
        // is_price default to true, hide_destiny defaults to false, and type defaults to empty.
        // Returns false when the insert reports a negative id.
        var success = true
        var dbNewId: Long
        
        val value = travelData["value"] as? Number ?: 0
        val navigation = (travelData["navigation"] as? Boolean) ?: true
        val variation = travelData["variation"] as? Number ?: 0
        val od = travelData["od"] as? Number ?: 0
        val negative = travelData["negative"] as? Number ?: 0
        val type = (travelData["type"] as? String) ?: ""
        val tokenMP = travelData["token_mp"] as? String
        // payment_id and gender are taken only as Long values; any other type yields null for
        // payment_id and 2 for gender.
        val idPayment = travelData["payment_id"] as? Long
        val gender = (travelData["gender"] as? Long) ?: 2L
        val favorite = (travelData["favorite"] as? Map<String, Any?>) ?: emptyMap()
        val address = (travelData["address"] as? Map<String, Any?>) ?: emptyMap()
        val distance = address["distance"] as? Number ?: 0
        val duration = address["duration"] as? Number ?: 0
        val waypoints = (address["waypoints"] as? Map<String, Any?>) ?: emptyMap()
        // A missing start or end map leaves its info empty and its latitude and longitude at 0.0.
        val start = (address["start"] as? Map<String, Any?>) ?: emptyMap()
        val startAddress = (start["info"] as? String) ?: ""
        val startLatitude = (start["lat"] as? Number)?.toDouble() ?: 0.0
        val startLongitude = (start["lng"] as? Number)?.toDouble() ?: 0.0
        val end = (address["end"] as? Map<String, Any?>) ?: emptyMap()
        val endAddress = (end["info"] as? String) ?: ""
        val endLatitude = (end["lat"] as? Number)?.toDouble() ?: 0.0
        val endLongitude = (end["lng"] as? Number)?.toDouble() ?: 0.0
        
        val hideAddress = (travelData["hide_destiny"] as? Boolean) ?: false
        val isPrice = (travelData["is_price"] as? Boolean) ?: true
        val discount = (travelData["discount_backup"] as? Number) ?: 0
        
        val mContentValues = ContentValues()
        mContentValues.put("key", key)
        mContentValues.put("value", value.toDouble())
        mContentValues.put("navigation", navigation)
        mContentValues.put("variation", variation.toDouble())
        mContentValues.put("od", od.toDouble())
        mContentValues.put("distance", distance.toLong())
        mContentValues.put("duration", duration.toLong())
        mContentValues.put("start_info", startAddress)
        mContentValues.put("start_lat", startLatitude)
        mContentValues.put("start_lng", startLongitude)
        mContentValues.put("end_info", endAddress)
        mContentValues.put("end_lat", endLatitude)
        mContentValues.put("end_lng", endLongitude)
        mContentValues.put("date_create", System.currentTimeMillis())
        // Every new row starts with answered 0; doWork returns early without notifying only when a
        // stored answered value is below 0.
        mContentValues.put("answered", 0)
        mContentValues.put("rating_user", rating.toDouble())
        mContentValues.put("hide_destiny", hideAddress)
        mContentValues.put("is_price", isPrice)
        mContentValues.put("discount", discount.toDouble())
        // Nested maps are stored as Gson JSON text, so an absent waypoints or favorite map is
        // stored as {}.
        mContentValues.put("waypoints", GsonBuilder().create().toJson(waypoints))
        mContentValues.put("favorite", GsonBuilder().create().toJson(favorite))
        mContentValues.put("negative", negative.toDouble())
        mContentValues.put("type", type)
        mContentValues.put("token_mp", tokenMP)
        mContentValues.put("payment_id", idPayment)
        mContentValues.put("gender", gender)
        // The 90-second refresh check and the three-day cleanup later read this timestamp.
        mContentValues.put("timestamp", System.currentTimeMillis())
        val sqLiteDatabase = databaseHelper.writableDb()
        dbNewId = databaseHelper.insert(
                sqLiteDatabase,
                "travels",
                null,
                mContentValues
        )
        if (dbNewId < 0) {
            success = false
        }
        sqLiteDatabase.close()
        
        return success
    }
    
    /**
     * Clean old travels
     */
    private fun cleanOldTravels(): Boolean {
        return try {
            // The cutoff uses the worker's start time. With mCurrentTime at 1,000,000,000,000,
            // rows stamped below 999,740,800,000 are removed. Any exception is logged and makes
            // the worker fail.
            val sqLiteDatabase = databaseHelper.writableDb()
            // travels older than three days
            databaseHelper.delete(
                sqLiteDatabase,
                "travels",
                "timestamp<?",
                arrayOf((mCurrentTime - 259200000L).toString())
            )
            sqLiteDatabase.close()
            true
        } catch (e: Exception) {
            Log.e("clean", e.message.toString())
            false
        }
    }
    
    /**
     * Existing travel
     */
    private fun queryTravelByKey(key: String): HashMap<String, Any?>? {
        // Has three outcomes that doWork branches on: null when the query threw or gave no cursor,
        // an empty map when no row has the key, and otherwise the row from fromCursor holding key,
        // timestamp and answered.
        var data: HashMap<String, Any?>? = null
        
        try {
            val columns = arrayOf(
                "key, timestamp, answered"
            )
            val selection = "key = ?"
            val selectionArgs = arrayOf(key)
            val orderBy = "key DESC"
            
            val sqLiteDatabase = databaseHelper.readableDb()
            val cursor = databaseHelper.query(
                sqLiteDatabase,
                "travels",
                columns,
                selection,
                selectionArgs,
                null,
                null,
                orderBy,
                null
            )
            if (cursor != null) {
                data = if (cursor.count > 0) {
                    databaseHelper.fromCursor(cursor)
                } else {
                    HashMap()
                }
                
                cursor.close()
            }
            sqLiteDatabase.close()
        } catch (e: Exception) {
            Log.e("exists", e.message.toString())
        }
        
        return data
    }
    
    /**
     * Insert travel by decoding base 64
     */
    private fun insertFromBase64(key: String, base64: String): Boolean {
        // Inserts the decoded map with the payload's own rating, or 0.0 when it has none. A decode
        // error or a non-map result is logged and returns false, so doWork falls back to the
        // Firebase read.
        var result = false
        
        try {
            val travelData = PayloadDecoder().decode(base64) as Map<String, Any?>?
            if (travelData != null) {
                val rating = travelData["rating"] as Number? ?: 0.0
                result = insertTravel(this, key, travelData, rating)
            }
        } catch (e: Exception) {
            Log.e("insertBase64", e.message.toString())
        }
        
        return result
    }
    
    /**
     * Insert travel with data loaded from Firebase
     */
    private suspend fun insertRemote(key: String): Boolean {
        // Suspends until a listener, or the catch below, hands a result to
        // NotificationHelper.resumeIfActive.
        return suspendCancellableCoroutine { continuation ->
            try {
                val firebase = FirebaseDatabase.getInstance()
                val userStatsListener = UserStatsListener(firebase, continuation, this@AddTravelWorker, key)
                firebase.getReference("travels/$key").addListenerForSingleValueEvent(userStatsListener)
            } catch (e: Exception) {
                Log.e("insert", e.message.toString())
                NotificationHelper.resumeIfActive(continuation, false)
            }
        }
    }

    /**
     * Reuse old row
     */
    private fun updateTimestamp(key: String, timestamp: Long): Boolean {
        // Moves an existing row's timestamp to the worker's start time, which restarts its
        // 90-second window and its three-day cleanup age. Returns true only when at least one row
        // matched the key.
        val mContentValues = ContentValues()
        mContentValues.put("timestamp", timestamp)
        val sqLiteDatabase = databaseHelper.writableDb()
        val result = databaseHelper.update(
            sqLiteDatabase,
            "travels",
            mContentValues,
            "key = ?",
            arrayOf(key)
        )
        sqLiteDatabase.close()
        return result > 0
    }
    
    override suspend fun doWork(): ListenableWorker.Result {
        return try {
            // A notification goes out only for a refreshed or newly inserted row, and the channel
            // and sound differ between those two cases.
            var shouldShowNotification = false
            var soundUri = ""
            var channelId = ""
            
            val title = inputData.getString("title")
            val body = inputData.getString("body")
            val unique = inputData.getString("unique")
            // Without title, body and unique, nothing is stored or notified, but old travels are
            // still cleaned.
            if (title != null && body != null && unique != null) {
                val key = inputData.getString("key")
                if (key != null) {
                    val travelData = queryTravelByKey(key)
                    // A null result means the lookup failed; the key is then skipped without
                    // failing the worker.
                    if (travelData != null) {
                        var rowInserted = true
                        if (travelData.isNotEmpty()) {
                            soundUri = NotificationHelper.getResourceUri(
                                    mContext,
                                    RawResources.secondGreenChannelSound
                            ).toString()
                            channelId = mContext.getString(StringResources.secondGreenChannelId)
                            // These casts expect answered and timestamp as Long; any other type
                            // throws, and the outer catch returns failure.
                            val answered = travelData["answered"] as Long
                            if (answered < 0) {
                                // This returns before cleanOldTravels, so this path does not
                                // prune.
                                return ListenableWorker.Result.success()
                            } else {
                                val createdAt = travelData["timestamp"] as Long
                                // after 1:30m (existing in this time, we must refresh)
                                if (mCurrentTime - createdAt > 90000L) {
                                    rowInserted = updateTimestamp(key, mCurrentTime)
                                    if (rowInserted) {
                                        shouldShowNotification = true
                                    }
                                }
                            }
                        } else {
                            val base64 = inputData.getString("base64")
                            rowInserted = if (base64 != null) {
                                insertFromBase64(
                                        key,
                                        base64
                                )
                            } else {
                                false
                            }
                            // A missing payload, or one that fails to decode or insert, falls
                            // through to the Firebase read.
                            if (!rowInserted) {
                                rowInserted = insertRemote(key)
                            }
                            soundUri = NotificationHelper.getResourceUri(
                                    mContext,
                                    RawResources.greenChannelSound
                            ).toString()
                            channelId = mContext.getString(StringResources.greenChannelId)
                            // This is set even when both inserts failed; the rowInserted check
                            // below then returns failure before anything is enqueued.
                            shouldShowNotification = true
                        }
                        if (!rowInserted) {
                            return ListenableWorker.Result.failure()
                        }
                    }
                }
                if (shouldShowNotification) {
                    NotificationHelper.enqueueNotificationWork(
                            mContext,
                            true,
                            unique,
                            title,
                            body,
                            null,
                            null,
                            null,
                            soundUri,
                            channelId
                    )
                }
            }
            
            // Every path that reaches here runs the cleanup, and its outcome alone decides between
            // success and failure.
            if (cleanOldTravels()) ListenableWorker.Result.success() else ListenableWorker.Result.failure()
        } catch (error: Exception) {
            // A CancellationException from the suspended Firebase read is also an Exception, so it
            // too becomes failure here.
            ListenableWorker.Result.failure()
        }
    }
    
    companion object {
        /**
         * Insert new record
         *
         * @param addTravelWorker worker that owns the database
         * @param travelKey       key of travel
         * @param travelData      details of travel
         * @param rating          rating of the user
         * @return whether the row was inserted
         */
        fun insertTravel(addTravelWorker: AddTravelWorker, travelKey: String, travelData: Map<String, Any?>, rating: Number): Boolean {
            // The listeners and insertFromBase64 share this entry point to reach
            // insertTravelRecord on the given worker and its databaseHelper.
            return addTravelWorker.insertTravelRecord(
                travelKey,
                travelData,
                rating
            )
        }
    }
}
