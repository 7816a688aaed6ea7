/*
 * Stores one location sample from the worker's input data as an unsynced row in the position
 * table, then prunes synced rows whose timestamp is more than a week older than that sample's.
 * Missing inputs fall back to zero, and a missing timestamp falls back to the current clock.
 */
package br.com.torvorio.driver.worker

import android.content.ContentValues
import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.store.DatabaseHelper

class AddPointWorker(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {
    private val context = appContext

    override fun doWork(): ListenableWorker.Result {
        var success = true
        val dbNewId: Long
        val latitude = inputData.getDouble("latitude", 0.0)
        val longitude = inputData.getDouble("longitude", 0.0)
        val altitude = inputData.getDouble("altitude", 0.0)
        val heading = inputData.getFloat("heading", 0f)
        val speed = inputData.getFloat("speed", 0f)
        val speedAccuracy = inputData.getFloat("speedAccuracy", 0f)
        // Index 0 binds the sync threshold; index 1 is filled with the age cutoff after the
        // insert.
        val ids = arrayOf("0", "")
        val timestamp = inputData.getLong("timestamp", System.currentTimeMillis())
        val mContentValues = ContentValues()
        mContentValues.put("latitude", latitude)
        mContentValues.put("longitude", longitude)
        mContentValues.put("altitude", altitude)
        mContentValues.put("heading", heading)
        mContentValues.put("speed", speed)
        mContentValues.put("speedAccuracy", speedAccuracy)
        mContentValues.put("timestamp", timestamp)
        // New rows start at sync 0, so the delete below, which matches only sync above 0, does not
        // target them.
        mContentValues.put("sync", 0)
        val dbInstance = DatabaseHelper(context)
        val sqLiteDatabase = dbInstance.writableDb()
        dbNewId = dbInstance.insert(sqLiteDatabase, "position", null, mContentValues)
        // synced points older than seven days are removed
        ids[1] = (timestamp - 604800000L).toString()
        dbInstance.delete(sqLiteDatabase, "position", "sync>? AND timestamp<?", ids)
        // Only a negative id from the insert makes the worker fail; the delete's outcome is
        // ignored.
        if (dbNewId < 0) {
            success = false
        }
        sqLiteDatabase.close()
        return if (success) {
            ListenableWorker.Result.success()
        } else {
            ListenableWorker.Result.failure()
        }
    }
}
