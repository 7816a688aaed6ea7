/*
 * Runs a foreground service that tracks the device location and turns each usable fix into
 * WorkManager jobs. onStartCommand reads the settings row, checks permission and subscribes the
 * fused provider on a background HandlerThread. Each fix then goes through processLocation, which
 * queues it for storage and upload and may send a waypoint. Missing settings, missing permission,
 * a mock fix or an exception during start post a status notification and call scheduleStop, which
 * enqueues a disconnect and stops the service five seconds later. The settings fields are written
 * in onStartCommand and read by the enqueue methods and buildLocationRequest.
 */
package br.com.torvorio.driver.service

import resources.StringResources
import app.store.DatabaseHelper
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.os.Build
import android.os.HandlerThread
import android.util.Log
import androidx.work.Data
import br.com.torvorio.driver.NotificationHelper
import br.com.torvorio.driver.worker.AddPointWorker
import br.com.torvorio.driver.worker.SendPointToServerWorker
import br.com.torvorio.driver.worker.SendWaypointToServerWorker
import br.com.torvorio.driver.worker.SyncPointWorker
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.HashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class LocationService : Service() {

    private var notificationManager: NotificationManager? = null
    private var fusedLocationClient: FusedLocationProviderClient? = null
    private var locationCallback: LocationCallback? = null
    private var locationThread: HandlerThread? = null
    /**
     * This is the previous accepted fix, and enqueueWaypoint compares the new fix time against it
     * before it is replaced.
     */
    private var lastLocation: Location? = null
    /**
     * Once set, this makes processLocation ignore every later fix for this service instance, and
     * nothing here clears it.
     */
    private var mockLocationDetected = false
    /**
     * These are loaded from the settings row on each start command. Precision is in kilometres,
     * since buildLocationRequest multiplies it by 1000 to get metres. waypointTime is compared
     * with Location.time, so it is in milliseconds.
     */
    private var precision: Double? = null
    private var waypointTime: Long? = null
    private var serviceUid: String? = null
    private var serviceType: String? = null
    private var serviceGender: Long? = null

    override fun onBind(intent: Intent?) = null

    override fun onCreate() {
        instance = this
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                result.lastLocation?.let { processLocation(it) }
            }
        }
        // Location callbacks are delivered on this thread's looper, so processLocation and the
        // work it enqueues run off the main thread.
        locationThread = HandlerThread("LocationServiceThread").also { it.start() }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            // startForeground runs before any check, so the service is promoted even when it stops
            // right after for missing settings or permission.
            val foregroundNotification = NotificationHelper.buildForegroundNotification(
                this, getString(StringResources.serviceRunningTitle), getString(StringResources.serviceRunningText), true
            )

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(foregroundId, foregroundNotification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION or ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            } else {
                startForeground(foregroundId, foregroundNotification)
            }

            val settings = loadSettings()
            // A cast throws if a column holds another type, and the catch below turns that into a
            // stop. A missing row makes settings null, which leaves every field null.
            precision = settings?.get("precision") as Double?
            waypointTime = settings?.get("waypoint_time") as Long?
            serviceUid = settings?.get("service_uid") as String?
            serviceType = settings?.get("service_type") as String?
            serviceGender = settings?.get("service_gender") as Long?

            if (precision == null || waypointTime == null || serviceUid == null || serviceType == null || serviceGender == null) {
                updateNotification(getString(StringResources.serviceStoppedTitle), getString(StringResources.settingsMissingText))
                scheduleStop()
                return START_NOT_STICKY
            }

            if (NotificationHelper.hasLocationPermission(this)) {
                locationCallback?.let { callback ->
                    fusedLocationClient?.removeLocationUpdates(callback)
                    fusedLocationClient?.requestLocationUpdates(buildLocationRequest(), callback, locationThread?.looper)
                }

                serviceUid?.let {
                    NotificationHelper.enqueueSendPushyToServer(this, it, null)
                    enqueueSyncWork()
                }

                NotificationHelper.setMaxNotificationVolume(this)
                // START_STICKY asks the system to recreate a killed service, while the stop paths
                // return START_NOT_STICKY so a deliberate stop stays stopped.
                return START_STICKY
            } else {
                updateNotification(getString(StringResources.serviceStoppedTitle), getString(StringResources.permissionMissingText))
                scheduleStop()
                return START_NOT_STICKY
            }
        } catch (e: Exception) {
            Log.e("LocationService", "onStartCommand", e)
            scheduleStop()
            return START_NOT_STICKY
        }
    }

    override fun onDestroy() {
        try {
            instance = null
            // This name must match the one used in enqueueSyncWork, or the periodic sync keeps
            // running after the service ends.
            WorkManager.getInstance(this).cancelUniqueWork("SyncPointWork")
            locationCallback?.let { fusedLocationClient?.removeLocationUpdates(it) }
            // quitSafely lets queued location messages finish, and join waits for the thread to
            // end before the foreground notification is removed.
            locationThread?.quitSafely()
            locationThread?.join()
            stopForeground(STOP_FOREGROUND_REMOVE)
        } catch (e: Exception) {
            Log.e("LocationService", "onDestroy", e)
        }
    }

    private fun processLocation(location: Location) {
        // Fixes with accuracy worse than 100 metres are dropped: 150 m is skipped, while 80 m goes
        // on.
        if (mockLocationDetected || location.accuracy > 100.0f) return

        val isMock = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) location.isMock else location.isFromMockProvider
        if (!isMock) {
            enqueueAddPoint(location)
            enqueueSendPoint(location)
            // This is called before lastLocation is updated, so it still sees the previous fix.
            enqueueWaypoint(location.time)
            lastLocation = location
        } else {
            mockLocationDetected = true
            updateNotification(getString(StringResources.serviceStoppedTitle), getString(StringResources.mockLocationText))
            scheduleStop()
        }
    }

    /**
     * This work is queued for every accepted fix with no constraint and no unique name, so each
     * fix gets its own job. speedAccuracy falls back to 0 below O.
     */
    private fun enqueueAddPoint(location: Location) {
        val data = Data.Builder()
            .putDouble("latitude", location.latitude)
            .putDouble("longitude", location.longitude)
            .putDouble("altitude", location.altitude)
            .putFloat("heading", location.bearing)
            .putFloat("speed", location.speed)
            .putFloat("speedAccuracy", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) location.speedAccuracyMetersPerSecond else 0f)
            .putLong("timestamp", location.time)
            .build()
        val req = OneTimeWorkRequest.Builder(AddPointWorker::class.java).setInputData(data).build()
        WorkManager.getInstance(this).enqueue(req)
    }

    /**
     * This uses unique work with REPLACE, so while offline only the newest fix waits to be sent.
     * Gender is put only when set, because Data cannot hold a null long.
     */
    private fun enqueueSendPoint(location: Location) {
        val data = Data.Builder()
            .putDouble("latitude", location.latitude)
            .putDouble("longitude", location.longitude)
            .putDouble("altitude", location.altitude)
            .putFloat("heading", location.bearing)
            .putFloat("speed", location.speed)
            .putFloat("speedAccuracy", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) location.speedAccuracyMetersPerSecond else 0f)
            .putString("type", serviceType)
            .apply { serviceGender?.let { putLong("gender", it) } }
            .putString("uid", serviceUid)
            .build()
        val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        val req = OneTimeWorkRequest.Builder(SendPointToServerWorker::class.java).setInputData(data).setConstraints(constraints).build()
        WorkManager.getInstance(this).enqueueUniqueWork("SendPointToServerWork", ExistingWorkPolicy.REPLACE, req)
    }

    /**
     * Sends the previous fix as a waypoint when the gap to the new fix reaches waypointTime. With
     * 60000, a previous fix at 1000000 and a new one at 1061000 give 61000, so the previous fix is
     * sent. Nothing is sent on the first fix, because lastLocation is still null.
     */
    private fun enqueueWaypoint(currentTime: Long) {
        val wTime = waypointTime ?: return
        val last = lastLocation ?: return

        if (currentTime - last.time >= wTime) {
            val data = Data.Builder()
                .putDouble("latitude", last.latitude)
                .putDouble("longitude", last.longitude)
                .putLong("timestamp", last.time)
                .putString("uid", serviceUid)
                .build()
            val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            val req = OneTimeWorkRequest.Builder(SendWaypointToServerWorker::class.java)
                .setInputData(data).setConstraints(constraints).build()
            WorkManager.getInstance(this).enqueue(req)
        }
    }

    private fun enqueueSyncWork() {
        val data = Data.Builder().putString("uid", serviceUid).build()
        val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        // Fifteen minutes is the shortest period WorkManager allows. UPDATE keeps the existing
        // SyncPointWork schedule but applies the new uid and constraints.
        val syncReq = PeriodicWorkRequest.Builder(SyncPointWorker::class.java, 15, TimeUnit.MINUTES)
            .setInputData(data).setConstraints(constraints).build()
        WorkManager.getInstance(this).enqueueUniquePeriodicWork("SyncPointWork", ExistingPeriodicWorkPolicy.UPDATE, syncReq)
    }

    /**
     * Asks for high-accuracy fixes about every 5 s, never faster than 2 s, and only after a move
     * of precision times 1000 metres. For example, precision 0.05 gives 50 m, and a null precision
     * falls back to 10 m.
     */
    private fun buildLocationRequest(): LocationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 5000L)
        .setWaitForAccurateLocation(true)
        .setMinUpdateDistanceMeters(((precision ?: 0.01) * 1000).toFloat())
        .setMinUpdateIntervalMillis(2000L)
        .setMaxUpdateDelayMillis(5000L)
        .build()

    private fun loadSettings(): HashMap<String, Any?>? {
        val helper = DatabaseHelper(this)
        val columns = arrayOf("precision", "waypoint_time", "service_uid", "service_type", "service_gender")
        val db = helper.readableDb()
        // Reads at most the one row with id 1 and returns null when it is absent; the cursor and
        // database are closed either way.
        val cursor = helper.query(db, "settings", columns, "id = ?", arrayOf("1"), null, null, "id ASC", "1")
        val settings = if (cursor != null && cursor.count > 0) helper.fromCursor(cursor) else null
        cursor?.close()
        db.close()
        return settings
    }

    // Stops the service five seconds from now
    private fun scheduleStop() {
        // stopAfterDelay runs on the executor's thread, not the main thread. It also enqueues a
        // disconnect with the current serviceUid. The executor is shut down at once, so its
        // thread ends after that.
        val scheduler = Executors.newSingleThreadScheduledExecutor()
        scheduler.schedule(Runnable {
            stopAfterDelay(this)
        }, 5L, TimeUnit.SECONDS)
        // A task that is already scheduled still runs after shutdown, under the default
        // ScheduledThreadPoolExecutor policy.
        scheduler.shutdown()
    }

    private fun updateNotification(title: String, text: String) {
        // This notification is posted under locationNotificationId rather than the foreground id,
        // so it stays visible when onDestroy removes the foreground notification.
        notificationManager?.notify(locationNotificationId, NotificationHelper.buildForegroundNotification(this, title, text, false))
    }

    companion object {
        /**
         * This is set in onCreate and cleared in onDestroy, and isRunning and getInstance read it.
         */
        private var instance: LocationService? = null
        /**
         * The id is taken once from the clock when the companion is initialized and truncated to
         * Int. The status notification uses the next number, so the two never share an id.
         */
        private val foregroundId = System.currentTimeMillis().toInt()
        private val locationNotificationId = foregroundId + 1

        fun getInstance() = instance
        fun isRunning() = instance != null

        private fun stopAfterDelay(service: LocationService) {
            // The uid is read at this moment, so it is null when the settings were missing.
            NotificationHelper.enqueueDisconnect(service, service.serviceUid)
            service.stopSelf()
        }
    }
}
