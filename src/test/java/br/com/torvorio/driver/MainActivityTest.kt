/*
 * Drives MainActivity under Robolectric through the helpers of AppTest and checks what it does on
 * launch and on its method channels. On launch it creates six notification channels under a
 * prefix, flags the window for the lock screen and stores tapped notifications; a lowered channel
 * makes it pick a new prefix. The "location", "database" and "settings" channels are called by
 * method name through call, and their replies are compared with true, false, stored rows or
 * NOT_IMPLEMENTED. Each test launches its own activity, so any stored settings are set up inside
 * the test that needs them.
 */
package br.com.torvorio.driver

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import br.com.torvorio.driver.service.LocationService
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MainActivityTest : AppTest() {

    /**
     * Builds the intent a tapped notification brings; the timestamp goes in as a string, and the
     * first test expects it stored as the Long 1700000000000.
     */
    private fun tapped(unique: String) =
        Intent(app, MainActivity::class.java).putExtra("unique", unique).putExtra("title", "Aviso $unique")
            .putExtra("body", "Corpo").putExtra("timestamp", "1700000000000")

    @Test
    fun launchMakesTheChannelsShowsOverTheLockScreenAndStoresTheTappedNotification() {
        val controller = launch(tapped("n1"))
        val activity = controller.get()
        assertEquals(6, notificationManager.notificationChannels.count { it.id.startsWith("100195") })
        assertTrue(shadowOf(activity).showWhenLocked && shadowOf(activity).turnScreenOn)

        // A second tap reaches the live activity as a new intent, and both n1 and n2 must be
        // stored, so the launch intent and the new-intent path both store.
        controller.newIntent(tapped("n2"))
        @Suppress("UNCHECKED_CAST")
        val stored = call(activity, "database", "getNotifications") as List<Map<String, Any?>>
        assertEquals(setOf("n1", "n2"), stored.map { it["id"] }.toSet())
        assertEquals(1700000000000L, stored[0]["timestamp"])
        // Storing a tapped notification posts nothing.
        assertTrue(posted().isEmpty())

        controller.destroy()
        // Destroying the activity clears the lock-screen flag again.
        assertFalse(shadowOf(activity).showWhenLocked)
    }

    @Test
    fun aLoweredChannelRenewsThePrefixAndDropsTheOldChannels() {
        // A low-importance channel under the default prefix makes launch move to a fresh prefix;
        // exactly six channels remain, all under the new prefix, so the old ones are deleted.
        notificationManager.createNotificationChannel(NotificationChannel("100195geral", "Geral", NotificationManager.IMPORTANCE_LOW))
        launch()
        val prefix = NotificationHelper.getChannelPrefix(app)
        assertNotEquals("100195", prefix)
        val ids = notificationManager.notificationChannels.map { it.id }
        assertEquals(6, ids.size)
        assertTrue(ids.all { it.startsWith(prefix) })
    }

    @Test
    fun locationChannelStartsAndStopsTheService() {
        val activity = launch().get()
        assertEquals(false, call(activity, "location", "isRunning"))
        assertEquals(true, call(activity, "location", "start"))
        assertEquals(LocationService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(true, call(activity, "location", "stop"))
        assertEquals(LocationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // restart is not among the methods the location channel handles.
        assertEquals(NOT_IMPLEMENTED, call(activity, "location", "restart"))
    }

    @Test
    fun startWithoutPermissionNotifiesAndDisconnectsFiveSecondsLater() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = launch().get()
        // The uid stored as service_uid picks the Firebase node that the refused start is expected
        // to clear.
        call(activity, "database", "insertSettings", settings("service_uid" to "d-perm"))
        FirebaseDatabase.getInstance().getReference("drivers/d-perm/location").setValue(mapOf("lat" to 1.5))
        assertEquals(false, call(activity, "location", "start"))
        assertNull(shadowOf(app).nextStartedService)
        assertEquals("Permissão de localização", posted().single().title)
        assertNotNull(read("drivers/d-perm/location"))
        // The node goes some seconds after the refused start, so the test settles in a loop for up
        // to eight seconds rather than once.
        val deadline = System.currentTimeMillis() + 8000
        while (read("drivers/d-perm/location") != null && System.currentTimeMillis() < deadline) settle()
        assertNull(read("drivers/d-perm/location"))
    }

    @Test
    fun initPushyKeepsTheTokenInSettingsAndOnTheServer() {
        val activity = launch().get()
        call(activity, "database", "insertSettings", settings())
        assertEquals(true, call(activity, "location", "initPushy", mapOf("uid" to "d-pushy")))
        val token = (call(activity, "database", "getSettings") as Map<*, *>)["pushy_token"]
        assertNotNull(token)
        assertEquals(token, read("drivers/d-pushy/pushy"))
    }

    @Test
    fun settingsChannelAnswersEachMethod() {
        val activity = launch().get()
        assertEquals(true, call(activity, "settings", "openAppNotificationSettings"))
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(app).nextStartedActivity.action)
        assertEquals(true, call(activity, "settings", "toggleFSI"))
        assertEquals(FirebaseMessaging.getInstance().token.result, call(activity, "settings", "getToken"))
        assertEquals(NOT_IMPLEMENTED, call(activity, "settings", "getTheme"))
    }
}
