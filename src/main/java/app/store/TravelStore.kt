/*
 * Stores an app's local state in SQLite through a DatabaseHelper: one settings row, travel records
 * found by a string key, addresses and routes, the newest row of a position table, and
 * notifications. Every method follows the same steps: build ContentValues or query arguments, open
 * a writable or readable database from bd, run one statement, close the database, then report
 * through the Callbacks.ResultCallback it was given. Writes report a Boolean. Reads report
 * whatever bd.fromCursor builds, a list of those, a count, or null when nothing matched; a null
 * cursor goes to onError instead. All settings methods address the row with id 1, so that row must
 * exist before any settings update can succeed, and every callback is invoked before its method
 * returns.
 */
package app.store

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import callback.Callbacks

class TravelStore(context: Context) {
    /**
     * One helper serves every method and no database handle is kept between calls: each method
     * opens its own handle and closes it before returning.
     */
    private val bd: DatabaseHelper = DatabaseHelper(context)

    /**
     * Writes six profile columns of the settings row in one statement. Each argument, null
     * included, is put into values, so a null is sent as part of the update rather than skipped.
     */
    fun updateUserInfo(
        verified: Boolean?,
        name: String?,
        image: String?,
        deviceId: String?,
        suspend: Long?,
        zoneKey: String?,
        callback: Callbacks.ResultCallback
    ) {
        val values = ContentValues()
        values.put("verified", verified)
        values.put("name", name)
        values.put("image", image)
        values.put("zoneKey", zoneKey)
        values.put("suspend", suspend)
        values.put("device_id", deviceId)

        // Settings are kept as a single row with id 1. If that row has not been inserted yet (see
        // insertSettings), count is 0 and the callback receives false.
        val where = "id = ?"
        val whereArgs = arrayOf("1")
        val db = bd.writableDb()
        val count = bd.update(db, "settings", values, where, whereArgs)
        db.close()
        // count is the number of rows the update changed. With the id filter it can only be 0 or
        // 1, which gives false or true.
        callback.onResult(count > 0)
    }

    /**
     * Overwrites the existing id-1 settings row with the same columns insertSettings writes, so
     * the whole row is refreshed in one statement. A nullable parameter passed as null is written
     * as null too; it does not keep the old value.
     */
    fun updateSettings(
        suportNumber: String,
        discountBank: Double,
        minBank: Double,
        cleanDays: Int,
        maxSimultaneous: Int,
        botUid: String,
        precision: Double,
        waypointTime: Int,
        maxDistance: Double,
        growth: Double,
        limitX: Double,
        init: Double,
        minDistance: Double,
        minYear: Int,
        dayMax: Int,
        dayMin: Int,
        verified: Boolean?,
        name: String?,
        image: String?,
        deviceId: String?,
        suspend: Long?,
        terms: Long?,
        zoneKey: String?,
        lastZone: String?,
        blocked: Long?,
        initZoom: Double,
        destiny: String?,
        clientId: String?,
        userId: Long?,
        tax: Double,
        initDistance: Double,
        deleteX: Long?,
        minutesCancel: Double,
        isShowBalance: Boolean?,
        pushyToken: String?,
        vcode: Int?,
        panic: String?,
        serviceUid: String?,
        serviceType: String?,
        serviceGender: Int?,
        alertPanic: Boolean?,
        authUid: String?,
        instagramTimestamp: Long?,
        instagramJson: String?,
        theme: Int?,
        click: String?,
        timestamp: Long,
        callback: Callbacks.ResultCallback
    ) {
        // The keys and their order match insertSettings one for one, so a column added to one
        // method should be added to the other as well.
        val values = ContentValues()
        values.put("suport_number", suportNumber)
        values.put("discount_bank", discountBank)
        values.put("min_bank", minBank)
        values.put("clean_days", cleanDays)
        values.put("max_simultaneous", maxSimultaneous)
        values.put("bot_uid", botUid)
        values.put("precision", precision)
        values.put("waypoint_time", waypointTime)
        values.put("max_distance", maxDistance)
        values.put("growth", growth)
        values.put("limit_x", limitX)
        values.put("init", init)
        values.put("min_distance", minDistance)
        values.put("min_year", minYear)
        values.put("day_max", dayMax)
        values.put("day_min", dayMin)

        // This block repeats columns that updateUserInfo and the single-column updaters below also
        // write. A later call to any of them replaces what this call stored.
        values.put("verified", verified)
        values.put("name", name)
        values.put("image", image)
        values.put("device_id", deviceId)
        values.put("suspend", suspend)
        values.put("terms", terms)
        values.put("zoneKey", zoneKey)
        values.put("last_zone", lastZone)
        values.put("blocked", blocked)
        values.put("init_zoom", initZoom)
        values.put("destiny", destiny)
        values.put("client_id", clientId)
        values.put("user_id", userId)
        values.put("tax", tax)
        values.put("init_distance", initDistance)
        values.put("delete_x", deleteX)
        values.put("minutes_cancel", minutesCancel)
        values.put("is_show_balance", isShowBalance)
        values.put("pushy_token", pushyToken)
        values.put("vcode", vcode)
        values.put("panic", panic)
        values.put("service_uid", serviceUid)
        values.put("service_type", serviceType)
        values.put("service_gender", serviceGender)
        values.put("alert_panic", alertPanic)
        values.put("auth_uid", authUid)
        values.put("instagram_timestamp", instagramTimestamp)
        values.put("instagram_json", instagramJson)
        values.put("theme", theme)
        values.put("click", click)
        values.put("timestamp", timestamp)

        val where = "id = ?"
        val whereArgs = arrayOf("1")
        val db = bd.writableDb()
        val count = bd.update(db, "settings", values, where, whereArgs)
        db.close()
        callback.onResult(count > 0)
    }

    /**
     * Single-column update: values holds only theme, so every other column of the id-1 row stays
     * as it was. The same holds for each one-field updater below.
     */
    fun updateTheme(
        theme: Int?,
        callback: Callbacks.ResultCallback
    ) {
        val values = ContentValues()
        values.put("theme", theme)

        val where = "id = ?"
        val whereArgs = arrayOf("1")
        val db = bd.writableDb()
        val count = bd.update(db, "settings", values, where, whereArgs)
        db.close()
        callback.onResult(count > 0)
    }

    /**
     * Same pattern as updateTheme, for the click column. A null click is written as well.
     */
    fun updateClick(
        click: String?,
        callback: Callbacks.ResultCallback
    ) {
        val values = ContentValues()
        values.put("click", click)

        val where = "id = ?"
        val whereArgs = arrayOf("1")
        val db = bd.writableDb()
        val count = bd.update(db, "settings", values, where, whereArgs)
        db.close()
        callback.onResult(count > 0)
    }

    /**
     * Writes instagram_json together with instagram_timestamp in one UPDATE statement, so the two
     * columns change together or not at all.
     */
    fun updateInstagram(
        instagramJson: String,
        instagramTimestamp: Long,
        callback: Callbacks.ResultCallback
    ) {
        val values = ContentValues()
        values.put("instagram_timestamp", instagramTimestamp)
        values.put("instagram_json", instagramJson)

        val where = "id = ?"
        val whereArgs = arrayOf("1")
        val db = bd.writableDb()
        val count = bd.update(db, "settings", values, where, whereArgs)
        db.close()
        callback.onResult(count > 0)
    }

    /**
     * Updates only the panic column of the id-1 row. It reports false when that row does not
     * exist.
     */
    fun updatePanic(
        panic: String?,
        callback: Callbacks.ResultCallback
    ) {
        val values = ContentValues()
        values.put("panic", panic)

        val where = "id = ?"
        val whereArgs = arrayOf("1")
        val db = bd.writableDb()
        val count = bd.update(db, "settings", values, where, whereArgs)
        db.close()
        callback.onResult(count > 0)
    }

    /**
     * Reads the whole id-1 settings row; the id filter and LIMIT 1 allow at most one row back. An
     * empty result reaches onResult as null, not as an error. Only a null cursor from bd.query
     * goes to onError.
     */
    fun getSettings(callback: Callbacks.ResultCallback) {
        val table = "settings"
        val WHERE_CLAUSE = "id = ?"
        val WHERE_ARGS = arrayOf("1")
        val LIMIT = "1"
        val ORDER_BY = "id ASC"
        val db = bd.readableDb()
        val cursor = bd.query(db, table, null, WHERE_CLAUSE, WHERE_ARGS, null, null, ORDER_BY, LIMIT)
        if (cursor == null) {
            callback.onError("cursor", "getSettings", "is null")
        } else {
            // cursor.count is the number of matched rows. A count of 0 becomes null; otherwise
            // bd.fromCursor turns the cursor into the value handed to the caller.
            val rows = if (cursor.count == 0) null else bd.fromCursor(cursor)
            callback.onResult(rows)
        }
        // Both close calls run after the callback, on every path including onError.
        // cursor?.close() does nothing when the query returned null.
        cursor?.close()
        db.close()
    }

    /**
     * Writes only the verified column; a null is stored as given.
     */
    fun updateVerified(verified: Boolean?, callback: Callbacks.ResultCallback) {
        val values = ContentValues()
        values.put("verified", verified)

        val where = "id = ?"
        val whereArgs = arrayOf("1")
        val db = bd.writableDb()
        val count = bd.update(db, "settings", values, where, whereArgs)
        db.close()
        callback.onResult(count > 0)
    }

    /**
     * Writes only the blocked column of the id-1 row.
     */
    fun updateBlocked(
        blocked: Long?,
        callback: Callbacks.ResultCallback
    ) {
        val values = ContentValues()
        values.put("blocked", blocked)

        val where = "id = ?"
        val whereArgs = arrayOf("1")
        val db = bd.writableDb()
        val count = bd.update(db, "settings", values, where, whereArgs)
        db.close()
        callback.onResult(count > 0)
    }

    /**
     * Unlike most setters here, terms is a non-null Long, so this method cannot store null.
     */
    fun updateTerms(terms: Long, callback: Callbacks.ResultCallback) {
        val values = ContentValues()
        values.put("terms", terms)

        val where = "id = ?"
        val whereArgs = arrayOf("1")
        val db = bd.writableDb()
        val count = bd.update(db, "settings", values, where, whereArgs)
        db.close()
        callback.onResult(count > 0)
    }

    /**
     * Writes only destiny; it reports false if the id-1 row is missing.
     */
    fun updateDestiny(destiny: String?, callback: Callbacks.ResultCallback) {
        val values = ContentValues()
        values.put("destiny", destiny)

        val where = "id = ?"
        val whereArgs = arrayOf("1")
        val db = bd.writableDb()
        val count = bd.update(db, "settings", values, where, whereArgs)
        db.close()
        callback.onResult(count > 0)
    }

    /**
     * Writes only the image column.
     */
    fun updateImage(image: String?, callback: Callbacks.ResultCallback) {
        val values = ContentValues()
        values.put("image", image)

        val where = "id = ?"
        val whereArgs = arrayOf("1")
        val db = bd.writableDb()
        val count = bd.update(db, "settings", values, where, whereArgs)
        db.close()
        callback.onResult(count > 0)
    }

    /**
     * Writes only device_id, which updateUserInfo also sets.
     */
    fun updateDeviceId(deviceId: String?, callback: Callbacks.ResultCallback) {
        val values = ContentValues()
        values.put("device_id", deviceId)

        val where = "id = ?"
        val whereArgs = arrayOf("1")
        val db = bd.writableDb()
        val count = bd.update(db, "settings", values, where, whereArgs)
        db.close()
        callback.onResult(count > 0)
    }

    /**
     * Writes only delete_x; null is accepted.
     */
    fun updateDeleteX(deleteX: Long?, callback: Callbacks.ResultCallback) {
        val values = ContentValues()
        values.put("delete_x", deleteX)

        val where = "id = ?"
        val whereArgs = arrayOf("1")
        val db = bd.writableDb()
        val count = bd.update(db, "settings", values, where, whereArgs)
        db.close()
        callback.onResult(count > 0)
    }

    /**
     * Writes only suspend, which updateUserInfo also sets.
     */
    fun updateSuspend(suspend: Long?, callback: Callbacks.ResultCallback) {
        val values = ContentValues()
        values.put("suspend", suspend)

        val where = "id = ?"
        val whereArgs = arrayOf("1")
        val db = bd.writableDb()
        val count = bd.update(db, "settings", values, where, whereArgs)
        db.close()
        callback.onResult(count > 0)
    }

    /**
     * The parameter name differs from the column: showBalance is stored in is_show_balance.
     */
    fun updateShowBalance(showBalance: Boolean?, callback: Callbacks.ResultCallback) {
        val values = ContentValues()
        values.put("is_show_balance", showBalance)

        val where = "id = ?"
        val whereArgs = arrayOf("1")
        val db = bd.writableDb()
        val count = bd.update(db, "settings", values, where, whereArgs)
        db.close()
        callback.onResult(count > 0)
    }

    /**
     * Writes only alert_panic.
     */
    fun updateAlertPanic(alertPanic: Boolean?, callback: Callbacks.ResultCallback) {
        val values = ContentValues()
        values.put("alert_panic", alertPanic)

        val where = "id = ?"
        val whereArgs = arrayOf("1")
        val db = bd.writableDb()
        val count = bd.update(db, "settings", values, where, whereArgs)
        db.close()
        callback.onResult(count > 0)
    }

    /**
     * Sets the three service columns in one statement, so they change together.
     */
    fun updateService(
        serviceUid: String?,
        serviceType: String?,
        serviceGender: Int?,
        callback: Callbacks.ResultCallback
    ) {
        val values = ContentValues()
        values.put("service_uid", serviceUid)
        values.put("service_type", serviceType)
        values.put("service_gender", serviceGender)

        val where = "id = ?"
        val whereArgs = arrayOf("1")
        val db = bd.writableDb()
        val count = bd.update(db, "settings", values, where, whereArgs)
        db.close()
        callback.onResult(count > 0)
    }

    /**
     * Writes only user_id.
     */
    fun updateUserId(userId: Long?, callback: Callbacks.ResultCallback) {
        val values = ContentValues()
        values.put("user_id", userId)

        val where = "id = ?"
        val whereArgs = arrayOf("1")
        val db = bd.writableDb()
        val count = bd.update(db, "settings", values, where, whereArgs)
        db.close()
        callback.onResult(count > 0)
    }

    /**
     * Creates a travel row for key with default values: zeroed amounts and coordinates, the fixed
     * texts START, END and TYPE, empty JSON objects for waypoints and favorite, gender 2 and
     * answered 1. date_create and timestamp each call System.currentTimeMillis() separately, so
     * the two can differ by a millisecond or more.
     */
    fun insertTravel(key: String, callback: Callbacks.ResultCallback) {
        val values = ContentValues()
        values.put("key", key)
        values.put("value", 0.0)
        values.put("navigation", false)
        values.put("variation", 0.0)
        values.put("od", 0.0)
        values.put("distance", 0)
        values.put("duration", 0)
        values.put("start_info", "START")
        values.put("start_lat", 0.0)
        values.put("start_lng", 0.0)
        values.put("end_info", "END")
        values.put("end_lat", 0.0)
        values.put("end_lng", 0.0)
        values.put("date_create", System.currentTimeMillis())
        // answered starts at 1. getTravels reads only answered = 0, so it does not return this row
        // until updateTravelAnswered sets 0.
        values.put("answered", 1)
        values.put("rating_user", 0.0)
        values.put("hide_destiny", false)
        values.put("is_price", false)
        values.put("discount", 0.0)
        values.put("waypoints", "{}")
        values.put("favorite", "{}")
        values.put("negative", 0.0)
        // getEndTravel skips rows whose type still equals this TYPE value, so a new row stays out
        // of its results until its type column holds something else.
        values.put("type", "TYPE")
        values.put("payment_id", 0)
        values.put("gender", 2)
        values.put("timestamp", System.currentTimeMillis())

        val db = bd.writableDb()
        val id = bd.insert(db, "travels", null, values)
        db.close()
        // A negative id reports false; 0 or more counts as inserted.
        callback.onResult(id >= 0L)
    }

    /**
     * Matches by key, so if several rows share the key they all get the new answered value. An
     * unknown key gives count 0 and reports false.
     */
    fun updateTravelAnswered(key: String, answered: Int, callback: Callbacks.ResultCallback) {
        val values = ContentValues()
        values.put("answered", answered)

        val db = bd.writableDb()
        val count = bd.update(db, "travels", values, "key=?", arrayOf(key))
        db.close()
        callback.onResult(count > 0)
    }

    // Deletes every row of the given table
    fun clearTable(table: String, callback: Callbacks.ResultCallback) {
        val db = bd.writableDb()
        // Null for both the where clause and its arguments targets every row. Only result >= 0 is
        // reported, so clearing a table that is already empty also gives true.
        val result = bd.delete(db, table, null, null)
        db.close()
        callback.onResult(result >= 0)
    }

    /**
     * result is the number of deleted rows. An unknown key gives 0, which still reports true, so
     * the callback cannot tell whether anything was removed.
     */
    fun deleteTravel(key: String, callback: Callbacks.ResultCallback) {
        val db = bd.writableDb()
        val result = bd.delete(db, "travels", "key=?", arrayOf(key))
        db.close()
        callback.onResult(result >= 0)
    }

    fun deleteTravelsByAnswered(answered: Int, callback: Callbacks.ResultCallback) {
        val db = bd.writableDb()
        // Selection arguments are strings, so answered is bound as its decimal text; for example 0
        // becomes "0".
        val result = bd.delete(
            db,
            "travels",
            "answered=?",
            arrayOf(answered.toString())
        )
        db.close()
        callback.onResult(result >= 0)
    }

    /**
     * Fetches one travel by key. LIMIT 1 with no ORDER_BY means that if several rows share the
     * key, SQLite decides which one comes back.
     */
    fun getTravel(key: String, callback: Callbacks.ResultCallback) {
        val table = "travels"
        val WHERE_CLAUSE = "key = ?"
        val WHERE_ARGS = arrayOf(key)
        val LIMIT = "1"
        val db = bd.readableDb()
        val cursor = bd.query(db, table, null, WHERE_CLAUSE, WHERE_ARGS, null, null, null, LIMIT)
        if (cursor == null) {
            callback.onError("cursor", "getTravel", "is null")
        } else {
            val rows = if (cursor.count == 0) null else bd.fromCursor(cursor)
            callback.onResult(rows)
        }
        cursor?.close()
        db.close()
    }

    /**
     * Returns the newest travel by id that has answered = 1 and a type other than insertTravel's
     * TYPE. Example: rows id 4 (answered 1, type TYPE), id 7 (answered 1, type X) and id 9
     * (answered 0) yield row 7.
     */
    fun getEndTravel(callback: Callbacks.ResultCallback) {
        val table = "travels"
        val WHERE_CLAUSE = "answered = ? AND type <> ?"
        val WHERE_ARGS = arrayOf("1", "TYPE")
        val LIMIT = "1"
        val DESC = "id DESC"
        val db = bd.readableDb()
        val cursor = bd.query(db, table, null, WHERE_CLAUSE, WHERE_ARGS, null, null, DESC, LIMIT)
        if (cursor == null) {
            callback.onError("cursor", "getEndTravel", "is null")
        } else {
            val rows = if (cursor.count == 0) null else bd.fromCursor(cursor)
            callback.onResult(rows)
        }
        cursor?.close()
        db.close()
    }

    /**
     * Collects every travel with answered = 0 into a list. No match yields null instead of an
     * empty list, so callers must check for null.
     */
    fun getTravels(callback: Callbacks.ResultCallback) {
        val table = "travels"
        val WHERE_CLAUSE = "answered = ?"
        val WHERE_ARGS = arrayOf("0")
        val db = bd.readableDb()
        val cursor = bd.query(db, table, null, WHERE_CLAUSE, WHERE_ARGS, null, null, null, null)
        if (cursor == null) {
            callback.onError("cursor", "getTravels", "is null")
        } else {
            val all = if (cursor.count == 0) null else {
                val all = ArrayList<Any?>()
                // Each pass converts the row at the cursor's current position with bd.fromCursor
                // and then advances one row. The loop ends once isAfterLast reports the cursor has
                // moved past the last row.
                while (!cursor.isAfterLast) {
                    all.add(bd.fromCursor(cursor))
                    cursor.moveToNext()
                }
                all
            }
            callback.onResult(all)
        }
        cursor?.close()
        db.close()
    }

    /**
     * Creates the settings row with the full column set that updateSettings also writes. No id is
     * put into values, so whether the new row gets id 1, which every settings read and update
     * needs, depends on the table definition and on rows already present.
     */
    fun insertSettings(
        suportNumber: String,
        discountBank: Double,
        minBank: Double,
        cleanDays: Int,
        maxSimultaneous: Int,
        botUid: String,
        precision: Double,
        waypointTime: Int,
        maxDistance: Double,
        growth: Double,
        limitX: Double,
        init: Double,
        minDistance: Double,
        minYear: Int,
        dayMax: Int,
        dayMin: Int,
        verified: Boolean?,
        name: String?,
        image: String?,
        deviceId: String?,
        suspend: Long?,
        terms: Long?,
        zoneKey: String?,
        lastZone: String?,
        blocked: Long?,
        initZoom: Double,
        destiny: String?,
        clientId: String?,
        userId: Long?,
        tax: Double,
        initDistance: Double,
        deleteX: Long?,
        minutesCancel: Double,
        isShowBalance: Boolean?,
        pushyToken: String?,
        vcode: Int?,
        panic: String?,
        serviceUid: String?,
        serviceType: String?,
        serviceGender: Int?,
        alertPanic: Boolean?,
        authUid: String?,
        instagramTimestamp: Long?,
        instagramJson: String?,
        theme: Int?,
        click: String?,
        timestamp: Long,
        callback: Callbacks.ResultCallback
    ) {
        val values = ContentValues()
        values.put("suport_number", suportNumber)
        values.put("discount_bank", discountBank)
        values.put("min_bank", minBank)
        values.put("clean_days", cleanDays)
        values.put("max_simultaneous", maxSimultaneous)
        values.put("bot_uid", botUid)
        values.put("precision", precision)
        values.put("waypoint_time", waypointTime)
        values.put("max_distance", maxDistance)
        values.put("growth", growth)
        values.put("limit_x", limitX)
        values.put("init", init)
        values.put("min_distance", minDistance)
        values.put("min_year", minYear)
        values.put("day_max", dayMax)
        values.put("day_min", dayMin)

        values.put("verified", verified)
        values.put("name", name)
        values.put("image", image)
        values.put("device_id", deviceId)
        values.put("suspend", suspend)
        values.put("terms", terms)
        values.put("zoneKey", zoneKey)
        values.put("last_zone", lastZone)
        values.put("blocked", blocked)
        values.put("init_zoom", initZoom)
        values.put("destiny", destiny)
        values.put("client_id", clientId)
        values.put("user_id", userId)
        values.put("tax", tax)
        values.put("init_distance", initDistance)
        values.put("delete_x", deleteX)
        values.put("minutes_cancel", minutesCancel)
        values.put("is_show_balance", isShowBalance)
        values.put("pushy_token", pushyToken)
        values.put("vcode", vcode)
        values.put("panic", panic)
        values.put("service_uid", serviceUid)
        values.put("service_type", serviceType)
        values.put("service_gender", serviceGender)
        values.put("alert_panic", alertPanic)
        values.put("auth_uid", authUid)
        values.put("instagram_timestamp", instagramTimestamp)
        values.put("instagram_json", instagramJson)
        values.put("theme", theme)
        values.put("click", click)
        values.put("timestamp", timestamp)

        val db = bd.writableDb()
        val id = bd.insert(db, "settings", null, values)
        db.close()
        // Any id of 0 or more reports true; a negative id reports false.
        callback.onResult(id >= 0L)
    }

    /**
     * Same query as getSettings, but it projects only theme, so the cursor passed to bd.fromCursor
     * carries that single column.
     */
    fun getSettingsTheme(callback: Callbacks.ResultCallback) {
        val table = "settings"
        val COLUMNS = arrayOf("theme")
        val WHERE_CLAUSE = "id = ?"
        val WHERE_ARGS = arrayOf("1")
        val LIMIT = "1"
        val ORDER_BY = "id ASC"
        val db = bd.readableDb()
        val cursor = bd.query(db, table, COLUMNS, WHERE_CLAUSE, WHERE_ARGS, null, null, ORDER_BY, LIMIT)
        if (cursor == null) {
            callback.onError("cursor", "getSettingsTheme", "is null")
        } else {
            val rows = if (cursor.count == 0) null else bd.fromCursor(cursor)
            callback.onResult(rows)
        }
        cursor?.close()
        db.close()
    }

    /**
     * Stores a place under placeId. latitude and longitude arrive as Float and are widened to
     * Double, which keeps the float's exact value; for example 0.1f is stored as
     * 0.10000000149011612, not 0.1.
     */
    fun insertAddress(
        placeId: String, latitude: Float, longitude: Float, address: String,
        types: String, timestamp: Long,
        callback: Callbacks.ResultCallback
    ) {
        val values = ContentValues()
        values.put("placeId", placeId)
        values.put("latitude", latitude.toDouble())
        values.put("longitude", longitude.toDouble())
        values.put("address", address)
        values.put("types", types)
        values.put("timestamp", timestamp)
        val db = bd.writableDb()
        val id = bd.insert(db, "address", null, values)
        db.close()
        callback.onResult(id >= 0L)
    }

    /**
     * Rewrites coordinates, address, types and timestamp of every row whose placeId matches;
     * placeId itself is only the filter. A false result means no row with that placeId existed.
     */
    fun updateAddress(
        placeId: String, latitude: Float, longitude: Float, address: String,
        types: String, timestamp: Long,
        callback: Callbacks.ResultCallback
    ) {
        val values = ContentValues()
        values.put("latitude", latitude.toDouble())
        values.put("longitude", longitude.toDouble())
        values.put("address", address)
        values.put("types", types)
        values.put("timestamp", timestamp)
        val WHERE_ARGS = arrayOf(placeId)
        val db = bd.writableDb()
        val count = bd.update(db, "address", values, "placeId = ?", WHERE_ARGS)
        db.close()
        callback.onResult(count > 0)
    }

    /**
     * Returns the address row with the highest id for placeId, so if a placeId was inserted twice
     * the later row wins. The label sent to onError is "getRoute", the same one getRouteByKey
     * uses.
     */
    fun getAddressRoute(placeId: String, callback: Callbacks.ResultCallback) {
        val WHERE_ARGS = arrayOf(placeId)
        val LIMIT = "1"
        val DESC = "id DESC"
        val db = bd.readableDb()
        val cursor = bd.query(
            db,
            "address",
            null,
            "placeId = ?",
            WHERE_ARGS,
            null,
            null,
            DESC,
            LIMIT
        )
        if (cursor == null) {
            callback.onError("cursor", "getRoute", "is null")
        } else {
            val rows = if (cursor.count == 0) null else bd.fromCursor(cursor)
            callback.onResult(rows)
        }
        cursor?.close()
        db.close()
    }

    /**
     * Removes every row with this placeId and reports true even when none matched.
     */
    fun deleteAddress(placeId: String, callback: Callbacks.ResultCallback) {
        val whereArgs = arrayOf(placeId)
        val db = bd.writableDb()
        val result = bd.delete(db, "address", "placeId=?", whereArgs)
        db.close()
        callback.onResult(result >= 0)
    }

    /**
     * Stores distance and duration for a route key, both widened from Float to Double as in
     * insertAddress. If a key has several rows, getRouteByKey returns the one with the highest id.
     */
    fun insertRoute(
        key: String,
        distance: Float,
        duration: Float,
        timestamp: Long,
        callback: Callbacks.ResultCallback
    ) {
        val values = ContentValues()
        values.put("key", key)
        values.put("distance", distance.toDouble())
        values.put("duration", duration.toDouble())
        values.put("timestamp", timestamp)

        val db = bd.writableDb()
        val id = bd.insert(db, "routes", null, values)
        db.close()
        callback.onResult(id >= 0L)
    }

    /**
     * Updates every route row with this key, leaving key unchanged. It reports false when no row
     * has the key.
     */
    fun updateRoute(
        key: String,
        distance: Float,
        duration: Float,
        timestamp: Long,
        callback: Callbacks.ResultCallback
    ) {
        val values = ContentValues()
        values.put("distance", distance.toDouble())
        values.put("duration", duration.toDouble())
        values.put("timestamp", timestamp)
        val WHERE_ARGS = arrayOf(key)
        val db = bd.writableDb()
        val count = bd.update(db, "routes", values, "key = ?", WHERE_ARGS)
        db.close()
        callback.onResult(count > 0)
    }

    /**
     * Newest route for key by id DESC and LIMIT 1. A missing key gives null through onResult, not
     * onError.
     */
    fun getRouteByKey(
        key: String,
        callback: Callbacks.ResultCallback
    ) {
        val WHERE_ARGS = arrayOf(key)
        val LIMIT = "1"
        val DESC = "id DESC"
        val db = bd.readableDb()
        val cursor = bd.query(
            db,
            "routes",
            null,
            "key = ?",
            WHERE_ARGS,
            null,
            null,
            DESC,
            LIMIT
        )
        if (cursor == null) {
            callback.onError("cursor", "getRoute", "is null")
        } else {
            val rows = if (cursor.count == 0) null else bd.fromCursor(cursor)
            callback.onResult(rows)
        }
        cursor?.close()
        db.close()
    }

    /**
     * Deletes all rows for key. A key with no rows still reports true, because 0 deleted rows
     * passes result >= 0.
     */
    fun deleteRoute(key: String, callback: Callbacks.ResultCallback) {
        val whereArgs = arrayOf(key)
        val db = bd.writableDb()
        val result = bd.delete(db, "routes", "key=?", whereArgs)
        db.close()
        callback.onResult(result >= 0)
    }

    /**
     * Reads the row with the highest id from the position table, with no filter. An empty table
     * gives null.
     */
    fun getEndPosition(callback: Callbacks.ResultCallback) {
        val LIMIT = "1"
        val DESC = "id DESC"
        val db = bd.readableDb()
        val cursor: Cursor? =
            bd.query(db, "position", null, null, null, null, null, DESC, LIMIT)
        if (cursor == null) {
            callback.onError("cursor", "getEndPosition", "is null")
        } else {
            val rows = if (cursor.count == 0) null else bd.fromCursor(cursor)
            callback.onResult(rows)
        }
        cursor?.close()
        db.close()
    }

    /**
     * Lists all notifications, newest timestamp first; rows with equal timestamps come back in no
     * guaranteed order. An empty table gives null rather than an empty list.
     */
    fun getNotifications(callback: Callbacks.ResultCallback) {
        val table = "notifications"
        val DESC = "timestamp DESC"
        val db = bd.readableDb()
        val cursor = bd.query(db, table, null, null, null, null, null, DESC, null)
        if (cursor == null) {
            callback.onError("cursor", "getNotifications", "is null")
        } else {
            val all = if (cursor.count == 0) null else {
                val all = ArrayList<Any?>()
                while (!cursor.isAfterLast) {
                    all.add(bd.fromCursor(cursor))
                    cursor.moveToNext()
                }
                all
            }
            callback.onResult(all)
        }
        cursor?.close()
        db.close()
    }

    /**
     * id arrives as a String and is bound as text in the id=? filter.
     */
    fun deleteNotification(id: String, callback: Callbacks.ResultCallback) {
        val whereArgs = arrayOf(id)
        val db = bd.writableDb()
        val result = bd.delete(db, "notifications", "id=?", whereArgs)
        db.close()
        callback.onResult(result >= 0)
    }

    fun getNotificationsCount(callback: Callbacks.ResultCallback) {
        val table = "notifications"
        // COUNT(id) counts rows whose id is not null, and the value is read from column 0.
        val COLUMNS = arrayOf("COUNT(id)")
        val db = bd.readableDb()
        val cursor = bd.query(db, table, COLUMNS, null, null, null, null, null, null)
        if (cursor == null) {
            callback.onError("cursor", "getNotificationsCount", "is null")
        } else {
            // The callback gets either the Int -1 or a Float, such as 3.0 for three notifications,
            // so callers must handle both types.
            val rows = if (cursor.count == 0) -1 else cursor.getFloat(0)
            callback.onResult(rows)
        }
        cursor?.close()
        db.close()
    }

    fun getNotificationsCountPanic(callback: Callbacks.ResultCallback) {
        val table = "notifications"
        val COLUMNS = arrayOf("COUNT(id)")
        // In LIKE, % matches any suffix and | is literal. So "panic|sos" matches, while a bare
        // "panic" does not, and by default SQLite's LIKE also ignores ASCII case, so "PANIC|x"
        // matches too.
        val WHERE_ARGS = arrayOf("panic|%")
        val db = bd.readableDb()
        val cursor = bd.query(db, table, COLUMNS, "category LIKE ?", WHERE_ARGS, null, null, null, null)
        if (cursor == null) {
            callback.onError("cursor", "getNotificationsCountPanic", "is null")
        } else {
            val rows = if (cursor.count == 0) -1 else cursor.getFloat(0)
            callback.onResult(rows)
        }
        cursor?.close()
        db.close()
    }

    /**
     * Counts answered = 0 and answered = 1 travels in one scan. CASE gives 1 on a match and NULL
     * otherwise, and COUNT skips NULLs. Example: answered values 0, 0, 1, 2 give answered_0 = 2
     * and answered_1 = 1, while the 2 falls in neither. The aliases name the result columns of the
     * cursor passed to bd.fromCursor.
     */
    fun getTravelsCount(callback: Callbacks.ResultCallback) {
        val table = "travels"
        val COLUMNS = arrayOf(
            "COUNT(CASE WHEN answered = 0 THEN 1 END) AS answered_0",
            "COUNT(CASE WHEN answered = 1 THEN 1 END) AS answered_1"
        )
        val LIMIT = "1"
        val db = bd.readableDb()
        val cursor = bd.query(db, table, COLUMNS, null, null, null, null, null, LIMIT)
        if (cursor == null) {
            callback.onError("cursor", "getTravelsCount", "is null")
        } else {
            // Unlike the other count readers, this passes the converted row rather than one
            // number, and -1 when the cursor has no rows.
            val rows = if (cursor.count == 0) -1 else bd.fromCursor(cursor)
            callback.onResult(rows)
        }
        cursor?.close()
        db.close()
    }

}
