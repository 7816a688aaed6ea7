/*
 * Starts the real LocationService as the app does. The location channel's start call yields a
 * start intent, which is then built into a service. Fixes are handed straight to the service's
 * private locationCallback by reflection. settle then lets the resulting workers write to SQLite
 * and Firebase before read and the database channel check the results.
 */
package br.com.torvorio.driver

import android.Manifest
import android.content.Context
import android.location.Location
import android.media.AudioManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import br.com.torvorio.driver.service.LocationService
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.firebase.database.FirebaseDatabase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

class LocationServiceTest : AppTest() {
    private lateinit var activity: MainActivity
    private var controller: ServiceController<LocationService>? = null

    @After
    fun destroyService() {
        // Destroys only a service still running, since the tests with missing settings or mock
        // fixes can leave it stopped.
        if (LocationService.isRunning()) controller?.destroy()
    }

    // The channel asks for the service, and the system starts it.
    private fun startService(uid: String, vararg extra: Pair<String, Any?>): ServiceController<LocationService> {
        activity = launch().get()
        // Settings must exist before start, because the service reads uid, type and gender from
        // them.
        call(activity, "database", "insertSettings", settings("service_uid" to uid, "service_type" to "carro", "service_gender" to 2, *extra))
        call(activity, "location", "start")
        // nextStartedService is the intent sent by the channel's start. startCommand passes flags
        // 0 and start id 1.
        return Robolectric.buildService(LocationService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
            .also { controller = it; settle() }
    }

    // The device hands a fix to the service's callback.
    private fun fix(service: LocationService, latitude: Double, accuracy: Float, time: Long, mock: Boolean = false) {
        val location = Location("fused").apply {
            this.latitude = latitude
            longitude = -46.6
            this.accuracy = accuracy
            this.time = time
            isMock = mock
        }
        // locationCallback is private, so it is read by reflection and called as the fused
        // provider would call it.
        val field = LocationService::class.java.getDeclaredField("locationCallback").apply { isAccessible = true }
        (field.get(service) as LocationCallback).onLocationResult(LocationResult.create(listOf(location)))
        settle()
    }

    /**
     * The periodic sync is enqueued under the unique name "SyncPointWork".
     */
    private fun syncWork() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("SyncPointWork").get()

    @Test
    fun startGoesForegroundSendsThePushyTokenRaisesTheRingAndSchedulesTheSync() {
        val started = startService("d-start", "pushy_token" to "tok-1")
        assertEquals("Você está online", shadowOf(started.get()).lastForegroundNotification.title)
        assertTrue(LocationService.isRunning())
        assertEquals(true, call(activity, "location", "isRunning"))
        // The pushy_token from settings is uploaded to drivers/<uid>/pushy during start.
        assertEquals("tok-1", read("drivers/d-start/pushy"))
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_RING), audio.getStreamVolume(AudioManager.STREAM_RING))
        assertEquals(WorkInfo.State.ENQUEUED, syncWork().single().state)

        // Destroying the service cancels the sync work and clears isRunning.
        started.destroy()
        assertFalse(LocationService.isRunning())
        assertEquals(WorkInfo.State.CANCELLED, syncWork().single().state)
    }

    @Test
    fun acceptedFixesAreStoredSentLiveAndMarkTheTravelInProgress() {
        // tw1's driver_stats ends in |2 and tw2's in |1. Only tw1 is expected to receive
        // waypoints.
        FirebaseDatabase.getInstance().getReference("travels").updateChildren(
            mapOf("tw1/keys/driver_stats" to "d-fix|2", "tw2/keys/driver_stats" to "d-fix|1")
        )
        val service = startService("d-fix").get()
        fix(service, -23.50, 8f, 1_000_000L)
        val live = read("drivers/d-fix/location") as Map<*, *>
        // type and gender come from settings, with service_gender 2 read back as 2L.
        assertEquals(listOf(-23.5, -46.6, "carro", 2L), listOf(live["lat"], live["lng"], live["type"], live["gender"]))

        // This fix has accuracy 150 and is not stored. The end position stays at -23.50.
        fix(service, -23.51, 150f, 1_030_000L)
        assertEquals(-23.50, (call(activity, "database", "getEndPosition") as Map<*, *>)["latitude"])
        // After this fix, at the same time as the rejected one, no waypoint exists yet.
        fix(service, -23.52, 8f, 1_030_000L)
        assertNull(read("travels/tw1/address"))
        // This fix comes 60,000 ms after the previous one, equal to waypoint_time in settings().
        // The waypoint written is the earlier fix at -23.52 with timestamp 1,030,000.
        fix(service, -23.53, 8f, 1_090_000L)
        val waypoint = (read("travels/tw1/address/waypoints") as Map<*, *>).values.single() as Map<*, *>
        assertEquals(mapOf("lat" to -23.52, "lng" to -46.6, "timestamp" to 1_030_000L), waypoint)
        assertNull(read("travels/tw2/address"))
    }

    @Test
    fun aMockFixStopsTracking() {
        val service = startService("d-mock").get()
        // A mock fix posts a warning, and the real fix that follows is not stored.
        fix(service, -23.5, 8f, 1_000_000L, mock = true)
        assertTrue(posted().any { it.text == "Localização falsa detectada." })
        fix(service, -23.6, 8f, 1_100_000L)
        assertNull(call(activity, "database", "getEndPosition"))
    }

    @Test
    fun missingSettingsStopTheServiceFiveSecondsLater() {
        // Built without a start intent and with no settings row.
        val service = Robolectric.buildService(LocationService::class.java).create().startCommand(0, 1).also { controller = it }.get()
        assertTrue(posted().any { it.text == "Configurações não encontradas. Abra o aplicativo novamente." })
        // Polls for stopSelf for up to 8 s, allowing for a stop that comes about five seconds
        // after start.
        val deadline = System.currentTimeMillis() + 8000
        while (!shadowOf(service).isStoppedBySelf && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun missingPermissionStopsTracking() {
        call(launch().get(), "database", "insertSettings", settings("service_uid" to "d-perm2", "service_type" to "carro", "service_gender" to 2))
        // Fine location stays granted from host. Only coarse is denied.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        controller = Robolectric.buildService(LocationService::class.java).create().startCommand(0, 1)
        assertTrue(posted().any { it.text == "Sem permissão de localização." })
        // Without permission the sync work is never scheduled.
        assertTrue(syncWork().isEmpty())
    }
}
