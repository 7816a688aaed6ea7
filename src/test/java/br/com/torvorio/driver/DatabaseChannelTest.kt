/*
 * Sends methods to the "database" channel of a launched MainActivity and checks both the reply and
 * what a later read returns. Values come back with SQLite's types: integers as Long, reals as
 * Double, booleans as 1L. Notification and travel rows are checked through the same channel, after
 * work that NotificationHelper enqueues has settled.
 */
package br.com.torvorio.driver

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DatabaseChannelTest : AppTest() {
    /**
     * Created on the first db call, once per test, since each test has its own instance.
     */
    private val activity by lazy { launch().get() }

    /**
     * Turns the pairs into the arguments map of a method call on the "database" channel.
     */
    private fun db(method: String, vararg args: Pair<String, Any?>) = call(activity, "database", method, mapOf(*args))

    private fun settingsRow() = db("getSettings") as Map<*, *>

    @Test
    fun settingsRowOneRoundTripsWithItsTypes() {
        // false here means the update matched no row, because row 1 does not exist yet.
        assertEquals(false, db("updateSettingsTheme", "theme" to 2))
        assertEquals(true, call(activity, "database", "insertSettings", settings("verified" to true, "theme" to 1, "service_gender" to 2)))
        val row = settingsRow()
        assertEquals(1L, row["id"])
        assertEquals(0.05, row["precision"])
        assertEquals(60000L, row["waypoint_time"])
        assertEquals(2L, row["service_gender"])
        assertEquals(1L, row["verified"])
        // The "limit" argument is stored in column limit_x.
        assertEquals(50.0, row["limit_x"])
        // getSettingsTheme returns a map holding only the theme.
        assertEquals(mapOf("theme" to 1L), db("getSettingsTheme"))

        assertEquals(true, call(activity, "database", "updateSettings", settings("name" to "Ana", "timestamp" to 1765886500000L)))
        assertEquals("Ana", settingsRow()["name"])
        assertEquals(true, db("updateSettingsInstagram", "json" to "{}", "timestamp" to 1765886600000L))
        assertEquals("{}", settingsRow()["instagram_json"])

        // After cleanTable the row is gone, and a new insert again gets id 1.
        db("cleanTable", "name" to "settings")
        assertNull(db("getSettings"))
        call(activity, "database", "insertSettings", settings())
        assertEquals(1L, settingsRow()["id"])
    }

    @Test
    fun aMissingRequiredKeyAnswersAnErrorAndWritesNothing() {
        // Dropping one required key makes the channel answer with error code "error". The
        // following check shows nothing was written.
        assertEquals("error error", call(activity, "database", "insertSettings", settings() - "suport_number"))
        assertNull(db("getSettings"))
    }

    @Test
    fun singleFieldUpdatesReadTheirOwnKeys() {
        call(activity, "database", "insertSettings", settings())
        // Each single-field update reads a different argument key: suspend and blocked take
        // "timestamp", destiny takes "json", image takes "url".
        db("updateSettingsSuspend", "timestamp" to 1765886700000L)
        db("updateSettingsBlocked", "timestamp" to 1765886800000L)
        db("updateSettingsDestiny", "json" to "{\"lat\":1}")
        db("updateSettingsImage", "url" to "https://exemplo/foto.png")
        db("updateSettingsService", "service_uid" to "d2", "service_type" to "moto", "service_gender" to 1)
        db("updateSettingsTerms", "terms" to 3)
        val row = settingsRow()
        assertEquals(1765886700000L, row["suspend"])
        assertEquals(1765886800000L, row["blocked"])
        assertEquals("{\"lat\":1}", row["destiny"])
        assertEquals("https://exemplo/foto.png", row["image"])
        assertEquals(listOf("d2", "moto", 1L, 3L), listOf(row["service_uid"], row["service_type"], row["service_gender"], row["terms"]))

        // updateSettingsInfo sets verified and name and also clears image and suspend, which were
        // set just above.
        assertEquals(true, db("updateSettingsInfo", "verified" to true, "name" to "Bia"))
        val info = settingsRow()
        assertEquals(listOf(1L, "Bia", null, null), listOf(info["verified"], info["name"], info["image"], info["suspend"]))
    }

    @Test
    fun travelsListOnlyAnsweredZeroAndTheEndTravelSkipsThePlaceholder() {
        // A new travel with only a key is counted under answered_1 and stays out of getTravels.
        // Its type defaults to "TYPE", and getEndTravel skips it.
        assertEquals(true, db("insertTravel", "key" to "t1"))
        assertEquals(true, db("insertTravel", "key" to "t2"))
        assertEquals("TYPE", (db("getTravel", "key" to "t1") as Map<*, *>)["type"])
        assertNull(db("getTravels"))
        assertNull(db("getEndTravel"))
        assertEquals(mapOf("answered_0" to 0L, "answered_1" to 2L), db("getTravelsCount"))

        // Setting answered to 0 makes t1 listed and moves it from answered_1 to answered_0.
        assertEquals(true, db("updateTravel", "key" to "t1", "answered" to 0))
        assertEquals(listOf("t1"), (db("getTravels") as List<*>).map { (it as Map<*, *>)["key"] })
        assertEquals(mapOf("answered_0" to 1L, "answered_1" to 1L), db("getTravelsCount"))
        // An unknown key matches no row and answers false.
        assertEquals(false, db("updateTravel", "key" to "t9", "answered" to 0))

        db("deleteTravelByAnswered", "answered" to 0)
        db("deleteTravel", "key" to "t2")
        assertEquals(mapOf("answered_0" to 0L, "answered_1" to 0L), db("getTravelsCount"))
    }

    @Test
    fun addressesRoutesAndTheLastPositionKeepTheNewestRow() {
        // Two inserts for the same placeId: getAddress answers with the later address.
        db("insertAddress", "placeId" to "p1", "latitude" to -23.5, "longitude" to -46.6, "address" to "Rua A", "types" to "rua", "timestamp" to 1)
        db("insertAddress", "placeId" to "p1", "latitude" to -23.5, "longitude" to -46.6, "address" to "Rua B", "types" to "rua", "timestamp" to 2)
        assertEquals("Rua B", (db("getAddress", "placeId" to "p1") as Map<*, *>)["address"])
        assertEquals(true, db("updateAddress", "placeId" to "p1", "latitude" to 0.1, "longitude" to 0.2, "address" to "Rua C", "types" to "rua", "timestamp" to 3))
        // 0.1 comes back as the double nearest the 32-bit float 0.1, so updateAddress keeps
        // latitude at float precision.
        assertEquals(0.10000000149011612, (db("getAddress", "placeId" to "p1") as Map<*, *>)["latitude"])
        db("deleteAddress", "placeId" to "p1")
        assertNull(db("getAddress", "placeId" to "p1"))

        // Updating a route that does not exist answers false.
        assertEquals(false, db("updateRoute", "key" to "r1", "distance" to 1, "duration" to 2, "timestamp" to 3))
        db("insertRoute", "key" to "r1", "distance" to 1200.5, "duration" to 300, "timestamp" to 4)
        assertEquals(1200.5, (db("getRoute", "key" to "r1") as Map<*, *>)["distance"])
        db("deleteRoute", "key" to "r1")
        assertNull(db("getRoute", "key" to "r1"))
        // With no stored position the end position is null, and getPositions has no handler.
        assertNull(db("getEndPosition"))
        assertEquals(NOT_IMPLEMENTED, db("getPositions"))
    }

    @Test
    fun notificationsComeNewestFirstWithTheirCounts() {
        // With send false each push is stored and never posted. Timestamps are strings that
        // NotificationWorker parses.
        NotificationHelper.enqueueNotificationWork(app, false, "a", "A", "a", null, "panic|k1", "1000", null, null)
        NotificationHelper.enqueueNotificationWork(app, false, "b", "B", "b", null, "viagem", "3000", null, null)
        NotificationHelper.enqueueNotificationWork(app, false, "c", "C", "c", null, "panicked", "2000", null, null)
        settle()
        // Rows are ordered newest first by timestamp, 3000, 2000, 1000, not by the order of
        // enqueueing.
        assertEquals(listOf("b", "c", "a"), (db("getNotifications") as List<*>).map { (it as Map<*, *>)["id"] })
        assertEquals(3.0f, db("getNotificationsCount"))
        // Only "panic|k1" counts as panic. "panicked" does not.
        assertEquals(1.0f, db("getNotificationsCountPanic"))
        assertEquals(true, db("deleteNotification", "id" to "b"))
        assertEquals(2.0f, db("getNotificationsCount"))
    }
}
