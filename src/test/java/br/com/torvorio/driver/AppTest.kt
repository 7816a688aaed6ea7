/*
 * Base for Robolectric tests that drive MainActivity's method channels, Pushy broadcasts and the
 * app's workers, then check SQLite, Firebase and posted notifications. JUnit builds a fresh
 * instance for each test, so started is empty at the start of every test. settle is the shared
 * clock. call and pushy run it, and tests that enqueue work directly call it, so queued work has
 * finished before any assertion.
 */
package br.com.torvorio.driver

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.UUID
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// The hosts' parts: permissions, WorkManager on a synchronous executor, the Dart side, the gateways.
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected val app = RuntimeEnvironment.getApplication()
    protected val notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * Ids of work settle has already released. A periodic work goes back to ENQUEUED after it
     * runs, and this set is how settle stops waiting for it.
     */
    private val started = HashSet<UUID>()

    @Before
    fun host() {
        // Runs before each test. LocationServiceTest later denies coarse location on top of these
        // grants.
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS
        )
        // SynchronousExecutor runs work on the calling thread. Constraints stay unmet until the
        // test driver releases them, which settle does.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    /**
     * setup takes the activity through create, start and resume, so flutterEngine exists before
     * call uses it.
     */
    protected fun launch(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    protected fun call(activity: MainActivity, channel: String, method: String, args: Map<String, Any?> = emptyMap()): Any? {
        // This value stays as the answer when the handler has not replied by the time settle
        // returns.
        var reply: Any? = "no reply"
        activity.flutterEngine!!.dartExecutor.binaryMessenger.send(
            "br.com.torvorio.driver/$channel", MethodCall(method, args), object : MethodChannel.Result {
                override fun success(result: Any?) { reply = result }
                // An error becomes "error " plus its code. For example, DatabaseChannelTest
                // expects "error error" for a missing settings key.
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error $errorCode" }
                override fun notImplemented() { reply = NOT_IMPLEMENTED }
            })
        // Settling here lets work enqueued by the handler finish before the reply is checked.
        settle()
        return reply
    }

    // The device is online: queued work runs until none is left. A one-time work stays open until it has run (its
    // start may wait behind a task of another thread); a periodic one is let run once.
    protected fun settle() {
        // At most 500 rounds with a 10 ms sleep each, so about 5 s of sleep in total. If work is
        // still open after that, settle returns without failing.
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            val open = WorkManager.getInstance(app)
                .getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING)).get()
                .filter { it.state == WorkInfo.State.RUNNING || it.periodicityInfo == null || it.id !in started }
            if (open.isEmpty()) return
            // started.add returns false for an id already released, so each work has its
            // constraints met only once.
            open.filter { it.state == WorkInfo.State.ENQUEUED && started.add(it.id) }.forEach { driver.setAllConstraintsMet(it.id) }
            Thread.sleep(10)
        }
    }

    protected fun pushy(vararg extras: Pair<String, String>) {
        // The explicit package limits delivery to this app's receivers. Each extra is a string
        // pair.
        val intent = Intent("pushy.me").setPackage(app.packageName)
        extras.forEach { (key, value) -> intent.putExtra(key, value) }
        app.sendBroadcast(intent)
        settle()
    }

    /**
     * value holds only what onDataChange set before addListenerForSingleValueEvent returned, and
     * null otherwise. onCancelled leaves it null.
     */
    protected fun read(path: String): Any? {
        var value: Any? = null
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) { value = dataSnapshot.value }
            override fun onCancelled(databaseError: DatabaseError) {}
        })
        return value
    }

    protected fun posted(): List<Notification> = shadowOf(notificationManager).allNotifications

    protected val Notification.title get() = extras.getString(Notification.EXTRA_TITLE)

    protected val Notification.text get() = extras.getString(Notification.EXTRA_TEXT)

    /**
     * The keys insertSettings requires. Pairs in extra replace base keys with the same name, since
     * Map plus pairs overwrites. The key "limit" is read back from column limit_x.
     */
    protected fun settings(vararg extra: Pair<String, Any?>) = mapOf(
        "suport_number" to "+5511999990000", "discount_bank" to 0.1, "min_bank" to 5.0, "clean_days" to 30,
        "max_simultaneous" to 2, "bot_uid" to "bot", "precision" to 0.05, "waypoint_time" to 60000, "max_distance" to 8.5,
        "growth" to 1.2, "limit" to 50.0, "init" to 4.5, "min_distance" to 0.5, "min_year" to 2012, "day_max" to 22,
        "day_min" to 6, "init_zoom" to 16.0, "tax" to 0.15, "init_distance" to 1.5, "minutes_cancel" to 5.0,
        "timestamp" to 1765886400000L
    ) + extra

    companion object {
        const val NOT_IMPLEMENTED = "notImplemented"
    }
}
