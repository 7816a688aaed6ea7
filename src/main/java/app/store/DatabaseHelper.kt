/*
 * Defines the local SQLite schema at version 1 and thin wrappers over SQLiteDatabase. The wrappers
 * never open or close anything: each worker and channel opens a database with writableDb or
 * readableDb, passes it to query/insert/update/delete, and closes it after the cursor. fromCursor
 * turns the cursor's current row into a map keyed by column name. Because it reads integers as
 * Long, a boolean written as true comes back as 1L.
 */
package app.store

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.HashMap

/**
 * The app's SQLite file. Callers open a database per call, close it themselves, and read the
 * cursors that query hands back already on their first row.
 */
class DatabaseHelper(context: Context) : SQLiteOpenHelper(context, "driver.db", null, 1) {

    /**
     * SQLiteOpenHelper calls this only when driver.db is first created. An install that already
     * has the file keeps its tables as they are.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // settings holds the single row with id 1.
        db.execSQL(
            "CREATE TABLE settings (id INTEGER PRIMARY KEY, suport_number TEXT, discount_bank REAL, " +
                "min_bank REAL, clean_days INTEGER, max_simultaneous INTEGER, bot_uid TEXT, precision REAL, " +
                "waypoint_time INTEGER, max_distance REAL, growth REAL, limit_x REAL, init REAL, " +
                "min_distance REAL, min_year INTEGER, day_max INTEGER, day_min INTEGER, verified INTEGER, " +
                "name TEXT, image TEXT, device_id TEXT, suspend INTEGER, terms INTEGER, zoneKey TEXT, " +
                "last_zone TEXT, blocked INTEGER, init_zoom REAL, destiny TEXT, client_id TEXT, " +
                "user_id INTEGER, tax REAL, init_distance REAL, delete_x INTEGER, minutes_cancel REAL, " +
                "is_show_balance INTEGER, pushy_token TEXT, vcode INTEGER, panic TEXT, service_uid TEXT, " +
                "service_type TEXT, service_gender INTEGER, alert_panic INTEGER, auth_uid TEXT, " +
                "instagram_timestamp INTEGER, instagram_json TEXT, theme INTEGER, click TEXT, timestamp INTEGER)"
        )
        // key has no unique constraint, so several rows can share one key. closeTravel's "key = ?"
        // update marks all of them.
        db.execSQL(
            "CREATE TABLE travels (id INTEGER PRIMARY KEY, key TEXT, value REAL, navigation INTEGER, " +
                "variation REAL, od REAL, distance INTEGER, duration INTEGER, start_info TEXT, start_lat REAL, " +
                "start_lng REAL, end_info TEXT, end_lat REAL, end_lng REAL, date_create INTEGER, " +
                "answered INTEGER, rating_user REAL, hide_destiny INTEGER, is_price INTEGER, discount REAL, " +
                "waypoints TEXT, favorite TEXT, negative REAL, type TEXT, token_mp TEXT, payment_id INTEGER, " +
                "gender INTEGER, timestamp INTEGER)"
        )
        db.execSQL(
            "CREATE TABLE address (id INTEGER PRIMARY KEY, placeId TEXT, latitude REAL, longitude REAL, " +
                "address TEXT, types TEXT, timestamp INTEGER)"
        )
        db.execSQL("CREATE TABLE routes (id INTEGER PRIMARY KEY, key TEXT, distance REAL, duration REAL, timestamp INTEGER)")
        // sync is an INTEGER column. Readers compare it as a number.
        db.execSQL(
            "CREATE TABLE position (id INTEGER PRIMARY KEY, latitude REAL, longitude REAL, altitude REAL, " +
                "heading REAL, speed REAL, speedAccuracy REAL, timestamp INTEGER, sync INTEGER)"
        )
        // The id is the push's unique; storing the same push again replaces its row.
        db.execSQL(
            "CREATE TABLE notifications (id TEXT PRIMARY KEY ON CONFLICT REPLACE, title TEXT, body TEXT, " +
                "image TEXT, category TEXT, timestamp INTEGER)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun writableDb(): SQLiteDatabase = writableDatabase

    fun readableDb(): SQLiteDatabase = readableDatabase

    fun query(
        db: SQLiteDatabase, table: String, columns: Array<String>?, selection: String?, args: Array<String>?,
        groupBy: String?, having: String?, orderBy: String?, limit: String?
    ): Cursor? {
        val cursor = db.query(table, columns, selection, args, groupBy, having, orderBy, limit)
        // On an empty result moveToFirst returns false and the cursor has no current row. Callers
        // check count before reading a column, as DisconnectWorker.loadServiceUid does.
        cursor?.moveToFirst()
        return cursor
    }

    /**
     * Returns the new rowid, or -1 when the insert fails. NotificationWorker treats any negative
     * value as failure.
     */
    fun insert(db: SQLiteDatabase, table: String, nullColumnHack: String?, values: ContentValues): Long =
        db.insert(table, nullColumnHack, values)

    /**
     * Returns how many rows changed. With no matching row it is 0, which is why updating settings
     * before row 1 exists changes nothing.
     */
    fun update(db: SQLiteDatabase, table: String, values: ContentValues, where: String?, args: Array<String>?): Int =
        db.update(table, values, where, args)

    fun delete(db: SQLiteDatabase, table: String, where: String?, args: Array<String>?): Int =
        db.delete(table, where, args)

    // The cursor's current row, each column by its stored type.
    fun fromCursor(cursor: Cursor): HashMap<String, Any?> {
        val row = HashMap<String, Any?>()
        for (i in 0 until cursor.columnCount) {
            // Example: verified true is stored as 1 and read back as 1L, precision 0.05 as 0.05,
            // and a NULL column maps to null through the else branch.
            row[cursor.getColumnName(i)] = when (cursor.getType(i)) {
                Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(i)
                Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(i)
                Cursor.FIELD_TYPE_STRING -> cursor.getString(i)
                Cursor.FIELD_TYPE_BLOB -> cursor.getBlob(i)
                else -> null
            }
        }
        return row
    }
}
