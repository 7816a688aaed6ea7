/*
 * Feeds pushes into the app and reads the outcome back from the travels table and the posted
 * notifications; Pushy pushes go through pushy and FCM messages are handed straight to
 * MessagingService. An add decodes the travel from its Base64 JSON payload or, when that fails,
 * reads it from Firebase. Repeats within ninety seconds are silent, cancel and del close a travel,
 * and rows older than three days are removed. age rewrites stored timestamps in SQLite, so the
 * time rules can be checked without waiting.
 */
package br.com.torvorio.driver

import android.util.Base64
import app.store.DatabaseHelper
import br.com.torvorio.driver.service.MessagingService
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class PushTest : AppTest() {
    /**
     * Launched on first use; tests that need the activity up before their first push name it on
     * its own.
     */
    private val activity by lazy { launch().get() }
    private val messaging by lazy { Robolectric.buildService(MessagingService::class.java).create().get() }
    /**
     * Base64 with no line breaks; the tests that want the Firebase path pass "%%%" instead.
     */
    private val payload = Base64.encodeToString(
        """{"value":25.5,"type":"carro","payment_id":3,"gender":1,"rating":4.5,
        "address":{"distance":5200,"start":{"info":"Av. Paulista","lat":-23.56,"lng":-46.65}}}""".toByteArray(), Base64.NO_WRAP
    )

    private fun travel(key: String) = call(activity, "database", "getTravel", mapOf("key" to key)) as Map<*, *>?

    private fun add(unique: String, key: String, base64: String = payload) = pushy(
        "unique" to unique, "action" to "add", "travel_key" to key, "title" to "Nova corrida", "message" to "Centro", "base64" to base64
    )

    // Moves a stored travel back in time.
    private fun age(key: String, millis: Long) {
        val db = DatabaseHelper(app).writableDb()
        // The column is shifted in place, so the next add sees the travel as that much older.
        db.execSQL("UPDATE travels SET timestamp = timestamp - ? WHERE key = ?", arrayOf<Any>(millis, key))
        db.close()
    }

    private fun channels() = posted().map { it.channelId }

    @Test
    fun aNewTravelFromTheBase64PayloadIsStoredAndAnnounced() {
        activity
        add("u-b64", "k-b64")
        val row = travel("k-b64")!!
        // Payload keys land in renamed columns (rating as rating_user, address.distance as
        // distance, start.info as start_info), whole numbers read back as Long, and a new travel
        // starts with answered 0.
        assertEquals(
            listOf(25.5, "carro", 3L, 1L, 4.5, 5200L, "Av. Paulista", 0L),
            listOf(row["value"], row["type"], row["payment_id"], row["gender"], row["rating_user"], row["distance"], row["start_info"], row["answered"])
        )
        assertEquals(listOf("100195nova_corrida"), channels())
        assertEquals("Nova corrida", posted().single().title)
        // Once answered is 1, getEndTravel returns this travel.
        call(activity, "database", "updateTravel", mapOf("key" to "k-b64", "answered" to 1))
        assertEquals("k-b64", (call(activity, "database", "getEndTravel") as Map<*, *>)["key"])
    }

    @Test
    fun withoutAUsablePayloadTheTravelIsReadFromFirebaseWithTheUsersRatingAndWithoutANodeNothingIsAnnounced() {
        // Seeds the travel node and the rating of user-fb, the id held in keys/user_stats; the
        // expected rating_user of 4.5 is the total 9 divided by i 2.
        FirebaseDatabase.getInstance().reference.updateChildren(
            mapOf(
                "travels/k-fb/value" to 18.0, "travels/k-fb/type" to "moto", "travels/k-fb/keys/user_stats" to "user-fb|1",
                "users/user-fb/rating" to mapOf("total" to 9, "i" to 2)
            )
        )
        add("u-fb", "k-fb", "%%%")
        val row = travel("k-fb")!!
        assertEquals(listOf(18.0, "moto", 4.5), listOf(row["value"], row["type"], row["rating_user"]))
        // With no usable payload and no Firebase node, nothing is stored, and the only
        // notification is the one for k-fb.
        add("u-none", "k-none", "%%%")
        assertNull(travel("k-none"))
        assertEquals(listOf("Nova corrida"), posted().map { it.title })
    }

    @Test
    fun aKnownTravelIsRefreshedOnlyAfterNinetySeconds() {
        activity
        add("u-k1", "k-known")
        // A second add inside ninety seconds changes nothing visible.
        add("u-k2", "k-known")
        assertEquals(1, posted().size)
        // Shifting by 100 s puts the last update past the ninety-second mark, so the next add
        // refreshes the row, announces it as updated and resets its timestamp to now.
        age("k-known", 100_000)
        add("u-k3", "k-known")
        assertEquals(setOf("100195nova_corrida", "100195corrida_atualizada"), channels().toSet())
        assertTrue(System.currentTimeMillis() - (travel("k-known")!!["timestamp"] as Long) < 60_000)
        // Still one unanswered travel, because the refresh updates the row instead of adding one.
        assertEquals(mapOf("answered_0" to 1L, "answered_1" to 0L), call(activity, "database", "getTravelsCount"))
    }

    @Test
    fun cancelAndDelCloseTheTravelAndALateAddLeavesItAlone() {
        add("u-c1", "k-c")
        pushy("unique" to "u-c2", "action" to "cancel", "travel_key" to "k-c", "title" to "Corrida cancelada", "message" to "O passageiro cancelou")
        // cancel marks the travel answered -1, which leaves getTravels with no open travel.
        assertEquals(-1L, travel("k-c")!!["answered"])
        assertNull(call(activity, "database", "getTravels"))
        assertTrue("100195corrida_cancelada" in channels())
        age("k-c", 100_000)
        // Even past ninety seconds, an add on a closed travel neither reopens it nor announces it,
        // so there are two notifications: the add and the cancel.
        add("u-c3", "k-c")
        assertEquals(-1L, travel("k-c")!!["answered"])
        assertEquals(2, posted().size)

        add("u-d1", "k-d")
        pushy("unique" to "u-d2", "action" to "del", "travel_key" to "k-d", "title" to "Removida", "message" to "Removida")
        assertEquals(-1L, travel("k-d")!!["answered"])
        // The three notifications are the first add, the cancel and the add of k-d, so del closes
        // the travel without posting one of its own.
        assertEquals(3, posted().size)
    }

    @Test
    fun travelsOlderThanThreeDaysAreRemoved() {
        add("u-o1", "k-old")
        // Four days back; the next add, of another key, is what removes it.
        age("k-old", 4 * 86_400_000L)
        add("u-o2", "k-new")
        assertNull(travel("k-old"))
        assertNotNull(travel("k-new"))
    }

    @Test
    fun aRepeatedPushIsDroppedAndAPanicIsAnnounced() {
        // Both pushes share the unique u-p1, so only one is shown, on the panic channel and with a
        // full-screen intent.
        repeat(2) { pushy("unique" to "u-p1", "action" to "panic", "panic_key" to "pk1", "title" to "Pânico", "message" to "Motorista em perigo") }
        val shown = posted().single()
        assertEquals("100195panico", shown.channelId)
        assertNotNull(shown.fullScreenIntent)
        // The panic count comes back as a Float.
        assertEquals(1.0f, call(activity, "database", "getNotificationsCountPanic"))
    }

    @Test
    fun anFcmMessageWithoutActionIsShownPreferringItsNotificationFields() {
        // A message with no data, and so no unique, is not shown.
        messaging.onMessageReceived(RemoteMessage(emptyMap(), RemoteMessage.Notification("Só notificação", "x", null)))
        val data = mapOf("unique" to "m1", "title" to "Dado", "body" to "Corpo do dado")
        // Sent twice with the same unique, it shows once; the title comes from the notification
        // and the body from the data, since the notification has no body.
        repeat(2) { messaging.onMessageReceived(RemoteMessage(data, RemoteMessage.Notification("Título", null, null))) }
        settle()
        val shown = posted().single()
        assertEquals(listOf("100195geral", "Título", "Corpo do dado"), listOf(shown.channelId, shown.title, shown.text))
    }

    @Test
    fun anFcmTravelMessageQueuesTheTravelWork() {
        messaging.onMessageReceived(
            RemoteMessage(mapOf("unique" to "m-add", "action" to "add", "travel_key" to "k-fcm", "title" to "Nova", "body" to "Centro", "base64" to payload))
        )
        // The travel is stored by queued work, so it is only checked after settle.
        settle()
        assertEquals("carro", travel("k-fcm")!!["type"])
    }

    @Test
    fun aNewFcmTokenGoesToTheDriverOnlyWhenSettingsHoldAnAuthUid() {
        // A token that arrives before settings hold an auth_uid is not sent, and saving settings
        // later does not send it either; only the next token is sent.
        messaging.onNewToken("fcm-0")
        settle()
        call(activity, "database", "insertSettings", settings("auth_uid" to "d-auth"))
        assertNull(read("drivers/d-auth/fcm"))
        messaging.onNewToken("fcm-1")
        settle()
        assertEquals("fcm-1", read("drivers/d-auth/fcm"))
    }
}
