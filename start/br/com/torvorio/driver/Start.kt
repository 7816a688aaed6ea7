/*
 * Runs the whole app on Robolectric as a scripted session: it grants permissions, marks the device
 * online, starts WorkManager and launches MainActivity, then replays a JSON-lines file step by
 * step. A line with channel calls a method channel toward the Dart side, pushy sends the Pushy
 * broadcast, fcm hands a message to MessagingService, and fix feeds a location to the running
 * LocationService. After each step, settle pumps the main looper, starts and stops LocationService
 * as the system would, waits for due work and prints each notification not printed before. The
 * output thus reads as a transcript of replies and notifications.
 */
package br.com.torvorio.driver

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import androidx.startup.InitializationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import br.com.torvorio.driver.service.LocationService
import br.com.torvorio.driver.service.MessagingService
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberStrategy
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The start: the app on the Android host (Robolectric), with the device, the system, the Dart side
 * and the push gateways played from a file of JSON lines (-Dcalls=FILE), one host action a line.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    // Numbers as Flutter's codec hands them over: Int when they fit, else Long; decimals Double.
    private val gson = GsonBuilder().serializeNulls().setObjectToNumberStrategy(ToNumberStrategy { reader ->
        val text = reader.nextString()
        // A token with a dot or an exponent becomes a Double, as 25.5; any other token becomes a
        // Long, narrowed to Int when in range, so 3 gives Int 3 and 5000000000 stays a Long.
        if (text.any { it in ".eE" }) text.toDouble() else text.toLong().let { if (it in Int.MIN_VALUE..Int.MAX_VALUE) it.toInt() else it }
    }).create()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * One controller for the service, kept across steps so that later fixes and stops reach the
     * same instance.
     */
    private var locationService: ServiceController<LocationService>? = null
    /**
     * Notifications already printed, so each one appears in the output once.
     */
    private val shown = HashSet<Any>()

    @Test
    fun run() {
        // The system: permissions granted, the device online, WorkManager started by the startup provider, the launcher.
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS
        )
        app.applicationInfo.processName = app.packageName
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val online = ShadowNetworkCapabilities.newInstance()
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, online)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
        // setup takes the activity through create, start and resume; flutterEngine is expected to
        // be set by then.
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
        val messaging = Robolectric.buildService(MessagingService::class.java).create().get()
        settle()

        // Without -Dcalls, the bundled example script is used; blank lines are skipped.
        File(System.getProperty("calls") ?: "example/first-run.jsonl").readLines().filter { it.isNotBlank() }.forEach { line ->
            println("> $line")
            @Suppress("UNCHECKED_CAST")
            val step = gson.fromJson(line, Map::class.java) as Map<String, Any?>
            when {
                step["channel"] != null -> messenger.send(
                    "br.com.torvorio.driver/${step["channel"]}", MethodCall(step["method"] as String, step["args"]), Reply()
                )
                step["pushy"] != null -> {
                    val intent = Intent("pushy.me").setPackage(app.packageName)
                    (step["pushy"] as Map<*, *>).forEach { (key, value) -> intent.putExtra(key as String, value.toString()) }
                    app.sendBroadcast(intent)
                }
                step["fcm"] != null -> {
                    val fcm = step["fcm"] as Map<*, *>
                    // Data values are turned into strings the same way, and a missing data object
                    // gives an empty map.
                    val data = (fcm["data"] as Map<*, *>? ?: emptyMap<String, String>()).entries.associate { (k, v) -> k as String to v.toString() }
                    val notification = (fcm["notification"] as Map<*, *>?)?.let {
                        RemoteMessage.Notification(it["title"] as String?, it["body"] as String?, (it["imageUrl"] as String?)?.let(Uri::parse))
                    }
                    messaging.onMessageReceived(RemoteMessage(data, notification))
                }
                // A line with none of these keys does nothing but settle.
                step["fix"] != null -> deliverFix(step["fix"] as Map<*, *>)
            }
            settle()
        }
    }

    private inner class Reply : MethodChannel.Result {
        override fun success(result: Any?) = println("< ${gson.toJson(result)}")
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
            println("< error $errorCode: $errorMessage ($errorDetails)")
        override fun notImplemented() = println("< notImplemented")
    }

    // The device: a fix handed to the running service's LocationCallback.
    private fun deliverFix(fix: Map<*, *>) {
        // Locations sent while no service runs are reported and dropped.
        val service = locationService?.get() ?: return println("  (no location service running)")
        val location = Location("fused").apply {
            latitude = (fix["latitude"] as Number).toDouble()
            longitude = (fix["longitude"] as Number).toDouble()
            accuracy = (fix["accuracy"] as Number).toFloat()
            // A location without a time is stamped with the current time; only a literal true
            // marks it as mock.
            time = (fix["time"] as Number?)?.toLong() ?: System.currentTimeMillis()
            isMock = fix["mock"] == true
        }
        // The callback is reached by reflection through its field name, so renaming that field in
        // LocationService breaks the fix lines.
        val field = LocationService::class.java.getDeclaredField("locationCallback").apply { isAccessible = true }
        (field.get(service) as LocationCallback).onLocationResult(LocationResult.create(listOf(location)))
    }

    // The system starts and stops the service it was asked to; then the queued work runs.
    private fun settle() {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            // Runs what is queued on the main thread before checking the system's lists.
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(app).nextStartedService?.let { intent ->
                val controller = locationService ?: Robolectric.buildService(LocationService::class.java, intent).create()
                locationService = controller.startCommand(0, 1)
            }
            // The service counts as stopped whether stopService was called for it or it stopped
            // itself; either way it is destroyed and forgotten.
            val stopped = shadowOf(app).nextStoppedService != null || locationService?.get()?.let { shadowOf(it).isStoppedBySelf } == true
            if (stopped) locationService?.destroy().also { locationService = null }
            val pending = WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.RUNNING, WorkInfo.State.ENQUEUED)).get()
            // The wait ends when nothing is running and each enqueued job is due later; with no
            // work at all this holds at once. Otherwise the loop sleeps briefly and tries again,
            // for up to ten seconds.
            if (pending.all { it.state == WorkInfo.State.ENQUEUED && it.nextScheduleTimeMillis > System.currentTimeMillis() }) break
            Thread.sleep(20)
        }
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // shown.add returns true only for a notification not seen before, which keeps the printout
        // to new ones.
        shadowOf(manager).allNotifications.filter { shown.add(it) }.forEach {
            println("  notification [${it.channelId}] ${it.extras.getString("android.title")}: ${it.extras.getString("android.text")}")
        }
    }
}
