/*
 * Hosts the Flutter UI and connects three Dart method channels to native code: location service
 * control and push registration, notification settings, and a local store reached through
 * TravelStore. configureFlutterEngine registers the channels. Each incoming call is routed by
 * method name to a companion dispatcher, which reads typed arguments and forwards them to
 * NotificationHelper, LocationService or the store; the reply goes back through the channel's
 * Result. onCreate configures Pushy, builds the LocationService intent that later start and stop
 * calls reuse, and lets the activity show over the lock screen; onDestroy clears that lock screen
 * behaviour. Notification payloads in the launch intent or in later intents are queued as
 * notification work.
 */
package br.com.torvorio.driver

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import app.store.TravelStore
import callback.Callbacks
import br.com.torvorio.driver.service.LocationService
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import me.pushy.sdk.Pushy

class MainActivity: FlutterActivity() {

    /**
     * Null until onCreate assigns the LocationService intent. The start and stop branches
     * dereference it with !!, so they depend on onCreate having run, and both reuse this one
     * Intent instance.
     */
    private var locationIntent: Intent? = null
    /**
     * One store per activity instance, built with the activity as its context when the activity
     * object is constructed. Every database channel call goes through this same instance.
     */
    private val databaseHandler = TravelStore(this)

    /**
     * The dispatchers live in the companion and take the activity as a parameter. Because they are
     * declared inside MainActivity, they can still reach its private locationIntent,
     * databaseHandler and initPushy.
     */
    companion object {

        // Routes calls from the location channel. start and stop reply with whatever
        // NotificationHelper returns for the stored service intent; only start passes the extra
        // true argument. isRunning reports LocationService.isRunning(). Any other method name gets
        // notImplemented, so the Dart caller still receives a definite reply.
        private fun handleLocationCall(
            activity: MainActivity,
            call: MethodCall,
            result: MethodChannel.Result
        ) {
            when (call.method) {
                "start" -> {
                    val success = NotificationHelper.startLocationService(activity, activity.locationIntent!!, true)
                    result.success(success)
                }
                "stop" -> {
                    val success = NotificationHelper.stopLocationService(activity, activity.locationIntent!!)
                    result.success(success)
                }
                "initPushy" -> {
                    // A missing uid key yields null here, and !! throws NullPointerException
                    // before any registration work is enqueued.
                    val uid = call.argument<String>("uid")!!
                    activity.initPushy(uid, result)
                }
                "isRunning" -> {
                    val isRunning = LocationService.isRunning()
                    result.success(isRunning)
                }
                else -> result.notImplemented()
            }
        }

        // Routes calls from the settings channel. Each known branch hands the Result itself to
        // NotificationHelper, which then owns the reply. The return statements only leave this
        // Unit function and carry no value of their own.
        private fun handleSettingsCall(
            activity: MainActivity,
            call: MethodCall,
            result: MethodChannel.Result
        ){
            when (call.method) {
                "openAppNotificationSettings" -> {
                    return NotificationHelper.openNotificationSettings(activity, result)
                }
                "toggleFSI" ->  {
                    return NotificationHelper.checkFullScreenIntentPermission(activity, result)
                }
                "getToken" ->  {
                    // This branch uses neither the activity nor any argument; only the Result is
                    // passed on.
                    return NotificationHelper.fetchFcmToken(result)
                }
                else -> result.notImplemented()
            }
        }

        // Routes calls from the database channel to the store. Arguments are read by key, with !!
        // marking the required ones, so a missing required key throws NullPointerException before
        // the store is called. Numbers are read as Number and then converted, so a Dart int
        // arriving as Integer or Long and a Dart double arriving as Double are both accepted. For
        // example, latitude 12 becomes 12.0f and timestamp 42 becomes 42L.
        private fun handleDatabaseCall(
            activity: MainActivity,
            call: MethodCall,
            result: MethodChannel.Result
        ) {

            // Taken from the activity passed in, since the companion has no instance of its own.
            val databaseHandler = activity.databaseHandler
            // TravelStore answers through its callback; each answer goes back on the channel.
            val channelResult = result
            // Shadows the channel Result with an adapter of the store's callback type. Every
            // branch below passes this adapter, while the else branch uses channelResult directly
            // for notImplemented.
            val result = object : Callbacks.ResultCallback {
                // A value from the store is forwarded unchanged as the channel's success reply.
                // onError passes code, message and details straight to the channel's error reply.
                override fun onResult(result: Any?) = channelResult.success(result)
                override fun onError(code: String, message: String?, details: Any?) = channelResult.error(code, message, details)
            }

            when (call.method) {
                "getAddress" -> {
                    // placeId is the lookup key for address records in getAddress, deleteAddress,
                    // insertAddress and updateAddress alike.
                    val placeId = call.argument<String>("placeId")!!
                    databaseHandler.getAddressRoute(placeId, result)
                }
                "deleteAddress" -> {
                   val placeId = call.argument<String>("placeId")!!
                   databaseHandler.deleteAddress(placeId, result)
                }
                "insertAddress" -> {
                    val placeId = call.argument<String>("placeId")!!
                    // Coordinates are narrowed to Float. A Dart double such as -23.5 arrives as
                    // Double and becomes -23.5f; digits beyond about seven significant places are
                    // lost.
                    val latitude = call.argument<Number>("latitude")!!.toFloat()
                    val longitude = call.argument<Number>("longitude")!!.toFloat()
                    val address = call.argument<String>("address")!!
                    val types = call.argument<String>("types")!!
                    // timestamp is widened to Long whether it came across as Integer or Long.
                    val timestamp = call.argument<Number>("timestamp")!!.toLong()
                    // Arguments are positional, so their order must match the store's parameter
                    // list. The updateAddress branch below passes them in the same order.
                    return databaseHandler.insertAddress(placeId, latitude, longitude, address, types, timestamp, result)
                }
                "updateAddress" -> {
                    val placeId = call.argument<String>("placeId")!!
                    val latitude = call.argument<Number>("latitude")!!.toFloat()
                    val longitude = call.argument<Number>("longitude")!!.toFloat()
                    val address = call.argument<String>("address")!!
                    val types = call.argument<String>("types")!!
                    val timestamp = call.argument<Number>("timestamp")!!.toLong()
                    return databaseHandler.updateAddress(placeId, latitude, longitude, address, types, timestamp, result)
                }
                "getEndPosition" -> {
                    return databaseHandler.getEndPosition(result)
                }
                "getRoute" -> {
                    val key = call.argument<String>("key")!!
                    return databaseHandler.getRouteByKey(key, result)
                }
                "deleteRoute" -> {
                    val key = call.argument<String>("key")!!
                    return databaseHandler.deleteRoute(key, result)
                }
                "updateRoute" -> {
                    val key = call.argument<String>("key")!!
                    // distance and duration are both Float, so swapping them would still compile.
                    // Keep the order key, distance, duration, timestamp, which insertRoute shares.
                    val distance = call.argument<Number>("distance")!!.toFloat()
                    val duration = call.argument<Number>("duration")!!.toFloat()
                    val timestamp = call.argument<Number>("timestamp")!!.toLong()
                    return databaseHandler.updateRoute(key, distance, duration, timestamp, result)
                }
                "insertRoute" -> {
                    val key = call.argument<String>("key")!!
                    val distance = call.argument<Number>("distance")!!.toFloat()
                    val duration = call.argument<Number>("duration")!!.toFloat()
                    val timestamp = call.argument<Number>("timestamp")!!.toLong()
                    return databaseHandler.insertRoute(key, distance, duration, timestamp, result)
                }
                "getTravel" -> {
                    val key = call.argument<String>("key")!!
                    return databaseHandler.getTravel(key, result)
                }
                "getTravels" -> {
                    return databaseHandler.getTravels(result)
                }
                "getEndTravel" -> {
                    return databaseHandler.getEndTravel(result)
                }
                "updateTravel" -> {
                    val key = call.argument<String>("key")!!
                    // answered is converted to Int. deleteTravelByAnswered below reads the same
                    // key and converts it the same way.
                    val answered = call.argument<Number>("answered")!!.toInt()
                    return databaseHandler.updateTravelAnswered(key, answered, result)
                }
                "deleteTravelByAnswered" -> {
                    val answered = call.argument<Number>("answered")!!.toInt()
                    return databaseHandler.deleteTravelsByAnswered(answered, result)
                }
                "getSettings" -> {
                    return databaseHandler.getSettings(result)
                }
                "updateSettings" -> {
                    // The key is spelled suport_number and must match the map the Dart side sends;
                    // renaming only one side makes this !! throw.
                    val supportNumber = call.argument<String>("suport_number")!!
                    val discountBank = call.argument<Number>("discount_bank")!!.toDouble()
                    val minBank = call.argument<Number>("min_bank")!!.toDouble()
                    val cleanDays = call.argument<Number>("clean_days")!!.toInt()
                    val maxSimultaneous = call.argument<Number>("max_simultaneous")!!.toInt()
                    val botUid = call.argument<String>("bot_uid")!!
                    val precision = call.argument<Number>("precision")!!.toDouble()
                    val waypointTime = call.argument<Number>("waypoint_time")!!.toInt()
                    val maxDistance = call.argument<Number>("max_distance")!!.toDouble()
                    val growth = call.argument<Number>("growth")!!.toDouble()
                    val limit = call.argument<Number>("limit")!!.toDouble()
                    val init = call.argument<Number>("init")!!.toDouble()
                    val minDistance = call.argument<Number>("min_distance")!!.toDouble()
                    val minYear = call.argument<Number>("min_year")!!.toInt()
                    val dayMax = call.argument<Number>("day_max")!!.toInt()
                    val dayMin = call.argument<Number>("day_min")!!.toInt()
                    // From here most keys are read without !!, so a missing or null value reaches
                    // the store as null. init_zoom, tax, init_distance, minutes_cancel and
                    // timestamp are still required.
                    val verified = call.argument<Boolean>("verified")
                    val name = call.argument<String>("name")
                    val image = call.argument<String>("image")
                    val deviceId = call.argument<String>("device_id")
                    val suspend = call.argument<Long>("suspend")
                    val terms = call.argument<Long>("terms")
                    // zoneKey is the one camelCase key among snake_case names and is looked up
                    // exactly as written.
                    val zoneKey = call.argument<String>("zoneKey")
                    val lastZone = call.argument<String>("last_zone")
                    val blocked = call.argument<Long>("blocked")
                    val initZoom = call.argument<Number>("init_zoom")!!.toDouble()
                    val destiny = call.argument<String>("destiny")
                    val clientId = call.argument<String>("client_id")
                    // user_id is optional. A null or missing value gives null; otherwise the
                    // number is widened to Long, so 7 arrives as 7L.
                    val userId = call.argument<Number?>("user_id")?.toLong()
                    val tax = call.argument<Number>("tax")!!.toDouble()
                    val initDistance = call.argument<Number>("init_distance")!!.toDouble()
                    val delete = call.argument<Long>("delete")
                    val minutesCancel = call.argument<Number>("minutes_cancel")!!.toDouble()
                    val isShowBalance = call.argument<Boolean>("is_show_balance")
                    val pushyToken = call.argument<String>("pushy_token")
                    val vCode = call.argument<Int>("vcode")
                    val panic = call.argument<String>("panic")
                    val serviceUid = call.argument<String>("service_uid")
                    val serviceType = call.argument<String>("service_type")
                    val serviceGender = call.argument<Int>("service_gender")
                    val alertPanic = call.argument<Boolean>("alert_panic")
                    val authUid = call.argument<String>("auth_uid")
                    val instagramTimestamp = call.argument<Long>("instagram_timestamp")
                    val instagramJson = call.argument<String>("instagram_json")
                    val theme = call.argument<Int>("theme")
                    val click = call.argument<String>("click")
                    val timestamp = call.argument<Number>("timestamp")!!.toLong()
                    // Every value is passed positionally. Several neighbours share a type, such as
                    // the Doubles precision, maxDistance, growth, limit, init and minDistance, so
                    // a reordering would compile and hand values to the wrong parameters.
                    return databaseHandler.updateSettings(
                        supportNumber, discountBank, minBank, cleanDays, maxSimultaneous, botUid,
                        precision, waypointTime, maxDistance, growth, limit, init, minDistance,
                        minYear, dayMax, dayMin, verified, name, image,
                        deviceId, suspend, terms, zoneKey, lastZone, blocked,
                        initZoom, destiny, clientId, userId, tax, initDistance, delete,
                        minutesCancel, isShowBalance, pushyToken, vCode,
                        panic, serviceUid, serviceType, serviceGender, alertPanic, authUid,
                        instagramTimestamp, instagramJson, theme, click, timestamp, result
                    )
                }
                "insertSettings" -> {
                    // insertSettings reads exactly the same keys with the same conversions as
                    // updateSettings. A key added or renamed in one branch has to be changed in
                    // the other.
                    val supportNumber = call.argument<String>("suport_number")!!
                    val discountBank = call.argument<Number>("discount_bank")!!.toDouble()
                    val minBank = call.argument<Number>("min_bank")!!.toDouble()
                    val cleanDays = call.argument<Number>("clean_days")!!.toInt()
                    val maxSimultaneous = call.argument<Number>("max_simultaneous")!!.toInt()
                    val botUid = call.argument<String>("bot_uid")!!
                    val precision = call.argument<Number>("precision")!!.toDouble()
                    val waypointTime = call.argument<Number>("waypoint_time")!!.toInt()
                    val maxDistance = call.argument<Number>("max_distance")!!.toDouble()
                    val growth = call.argument<Number>("growth")!!.toDouble()
                    val limit = call.argument<Number>("limit")!!.toDouble()
                    val init = call.argument<Number>("init")!!.toDouble()
                    val minDistance = call.argument<Number>("min_distance")!!.toDouble()
                    val minYear = call.argument<Number>("min_year")!!.toInt()
                    val dayMax = call.argument<Number>("day_max")!!.toInt()
                    val dayMin = call.argument<Number>("day_min")!!.toInt()
                    val verified = call.argument<Boolean>("verified")
                    val name = call.argument<String>("name")
                    val image = call.argument<String>("image")
                    val deviceId = call.argument<String>("device_id")
                    val suspend = call.argument<Long>("suspend")
                    val terms = call.argument<Long>("terms")
                    val zoneKey = call.argument<String>("zoneKey")
                    val lastZone = call.argument<String>("last_zone")
                    val blocked = call.argument<Long>("blocked")
                    val initZoom = call.argument<Number>("init_zoom")!!.toDouble()
                    val destiny = call.argument<String>("destiny")
                    val clientId = call.argument<String>("client_id")
                    val userId = call.argument<Number?>("user_id")?.toLong()
                    val tax = call.argument<Number>("tax")!!.toDouble()
                    val initDistance = call.argument<Number>("init_distance")!!.toDouble()
                    val delete = call.argument<Long>("delete")
                    val minutesCancel = call.argument<Number>("minutes_cancel")!!.toDouble()
                    val isShowBalance = call.argument<Boolean>("is_show_balance")
                    val pushyToken = call.argument<String>("pushy_token")
                    val vCode = call.argument<Int>("vcode")
                    val panic = call.argument<String>("panic")
                    val serviceUid = call.argument<String>("service_uid")
                    val serviceType = call.argument<String>("service_type")
                    val serviceGender = call.argument<Int>("service_gender")
                    val alertPanic = call.argument<Boolean>("alert_panic")
                    val authUid = call.argument<String>("auth_uid")
                    val instagramTimestamp = call.argument<Long>("instagram_timestamp")
                    val instagramJson = call.argument<String>("instagram_json")
                    val theme = call.argument<Int>("theme")
                    val click = call.argument<String>("click")
                    val timestamp = call.argument<Number>("timestamp")!!.toLong()
                    return databaseHandler.insertSettings(
                        supportNumber, discountBank, minBank, cleanDays, maxSimultaneous, botUid,
                        precision, waypointTime, maxDistance, growth, limit, init, minDistance,
                        minYear, dayMax, dayMin, verified, name, image,
                        deviceId, suspend, terms, zoneKey, lastZone, blocked,
                        initZoom, destiny, clientId, userId, tax, initDistance, delete,
                        minutesCancel, isShowBalance, pushyToken, vCode,
                        panic, serviceUid, serviceType, serviceGender, alertPanic, authUid,
                        instagramTimestamp, instagramJson, theme, click, timestamp, result
                    )
                }
                "updateSettingsInstagram" -> {
                    val json = call.argument<String>("json")!!
                    val timestamp = call.argument<Number>("timestamp")!!.toLong()
                    // Only the stored Instagram JSON and its timestamp are passed, and both keys
                    // are required.
                    return databaseHandler.updateInstagram(json, timestamp, result)
                }
                "getNotifications" -> {
                    return databaseHandler.getNotifications(result)
                }
                "getNotificationsCount" -> {
                    return databaseHandler.getNotificationsCount(result)
                }
                "deleteNotification" -> {
                    val id = call.argument<String>("id")!!
                    return databaseHandler.deleteNotification(id, result)
                }
                "cleanTable" -> {
                    val name = call.argument<String>("name")!!
                    return databaseHandler.clearTable(name, result)
                }
                "getNotificationsCountPanic" -> {
                    return databaseHandler.getNotificationsCountPanic(result)
                }
                "getTravelsCount" -> {
                    return databaseHandler.getTravelsCount(result)
                }
                "insertTravel" -> {
                    val key = call.argument<String>("key")!!
                    return databaseHandler.insertTravel(key, result)
                }
                "deleteTravel" -> {
                    val key = call.argument<String>("key")!!
                    return databaseHandler.deleteTravel(key, result)
                }
                "updateSettingsDeviceId" -> {
                    // Read as nullable, so a missing or null device_id reaches updateDeviceId as
                    // null instead of throwing.
                    val deviceId = call.argument<String?>("device_id")
                    return databaseHandler.updateDeviceId(deviceId, result)
                }
                "updateSettingsSuspend" -> {
                    // The suspend value is read from the key timestamp, not suspend as in
                    // updateSettings and updateSettingsInfo.
                    val suspend = call.argument<Long?>("timestamp")
                    return databaseHandler.updateSuspend(suspend, result)
                }
                "getSettingsTheme" -> {
                    return databaseHandler.getSettingsTheme(result)
                }
                "updateSettingsTheme" -> {
                    val theme = call.argument<Int?>("theme")
                    return databaseHandler.updateTheme(theme, result)
                }
                "updateSettingsDestiny" -> {
                    // destiny is read from the key json here, while updateSettings reads it from
                    // destiny.
                    val destiny = call.argument<String?>("json")
                    return databaseHandler.updateDestiny(destiny, result)
                }
                "updateSettingsVerified" -> {
                    val verified = call.argument<Boolean?>("verified")
                    return databaseHandler.updateVerified(verified, result)
                }
                "updateSettingsBlocked" -> {
                    // blocked is read from the key timestamp, as are suspend above and the delete
                    // value below.
                    val blocked = call.argument<Long?>("timestamp")
                    return databaseHandler.updateBlocked(blocked, result)
                }
                "updateSettingsDelete" -> {
                    val timestamp = call.argument<Long?>("timestamp")
                    return databaseHandler.updateDeleteX(timestamp, result)
                }
                "updateSettingsAlertPanic" -> {
                    val alertPanic = call.argument<Boolean?>("alert_panic")
                    return databaseHandler.updateAlertPanic(alertPanic, result)
                }
                "updateSettingsIsShowBalance" -> {
                    val isShowBalance = call.argument<Boolean?>("is_show_balance")
                    return databaseHandler.updateShowBalance(isShowBalance, result)
                }
                "updateSettingsTerms" -> {
                    // Unlike the optional terms in the full settings calls, this branch requires
                    // terms and converts any Number to Long.
                    val terms = call.argument<Number>("terms")!!.toLong()
                    return databaseHandler.updateTerms(terms, result)
                }
                "updateSettingsService" -> {
                    val serviceType = call.argument<String?>("service_type")
                    val serviceUid = call.argument<String?>("service_uid")
                    val serviceGender = call.argument<Int?>("service_gender")
                    return databaseHandler.updateService(serviceUid, serviceType, serviceGender, result)
                }
                "updateSettingsPanic" -> {
                    val panic = call.argument<String?>("panic")
                    return databaseHandler.updatePanic(panic, result)
                }
                "updateSettingsImage" -> {
                    // The image value is read from the key url, while updateSettingsInfo reads it
                    // from image.
                    val image = call.argument<String?>("url")
                    return databaseHandler.updateImage(image, result)
                }
                "updateSettingsUserId" -> {
                    val userId = call.argument<Number?>("user_id")?.toLong()
                    return databaseHandler.updateUserId(userId, result)
                }
                "updateSettingsClick" -> {
                    val click = call.argument<String?>("click")
                    return databaseHandler.updateClick(click, result)
                }
                "updateSettingsInfo" -> {
                    // Passes only these six profile fields. All are read as nullable, so any of
                    // them may reach updateUserInfo as null.
                    val verified = call.argument<Boolean?>("verified")
                    val name = call.argument<String?>("name")
                    val image = call.argument<String?>("image")
                    val deviceId = call.argument<String?>("device_id")
                    val suspend = call.argument<Long?>("suspend")
                    val zoneKey = call.argument<String?>("zoneKey")
                    return databaseHandler.updateUserInfo(verified, name, image, deviceId, suspend, zoneKey, result)
                }

                else -> channelResult.notImplemented()
            }
        }

    }

    // Handles a notification payload carried in the intent extras.
    private fun handleIntent(intent: Intent) {
        // Nothing happens without extras. A missing unique string makes the return inside the
        // inline let leave handleIntent entirely.
        intent.extras?.let { extras ->
            val itemId = extras.getString("unique") ?: return
            
            val title = extras.getString("title")
            val body = extras.getString("body")

            // Both title and body are needed; if either is missing the payload is dropped even
            // when unique is present. image, category and timestamp are optional extras and may be
            // null.
            if (title != null && body != null) {
                NotificationHelper.enqueueNotificationWork(
                    this,
                    false,
                    itemId,
                    title,
                    body,
                    extras.getString("image"),
                    extras.getString("category"),
                    extras.getString("timestamp"),
                    null,
                    null
                )
            }
        }
    }

    /**
     * Replies true as soon as the registration work is enqueued, so the Dart side learns only that
     * the work was queued, not how registration turned out.
     */
    private fun initPushy(uid: String, result: MethodChannel.Result){
        NotificationHelper.enqueuePushyRegister(this, uid)
        result.success(true)
    }

    /**
     * Undoes showOverLockScreen. From API 27 the Activity methods are used; older versions clear
     * the same two window flags. Any exception is swallowed, so a failure here never interrupts
     * onDestroy.
     */
    @Suppress("DEPRECATION")
    private fun clearLockScreenFlags(activity: Activity) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                activity.setShowWhenLocked(false)
                activity.setTurnScreenOn(false)
            } else {
                activity.window.clearFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                )
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Lets the activity appear over the lock screen and turn the screen on. API 27 and later use
     * setShowWhenLocked and setTurnScreenOn, while older versions add the window flags. Keyguard
     * dismissal is requested only from API 26, so API 26 gets both the flags and the request, and
     * versions below 26 get only the flags. Exceptions are swallowed.
     */
    @Suppress("DEPRECATION")
    private fun showOverLockScreen(activity: Activity) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                activity.setShowWhenLocked(true)
                activity.setTurnScreenOn(true)
            } else {
                activity.window.addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                )
            }

            val keyguardManager = activity.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Passing null as the callback means the outcome of the dismissal request is not
                // observed.
                keyguardManager.requestDismissKeyguard(activity, null)
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Registers the generated plugins first, then three method channels on this engine's
     * messenger. The channel names must match the ones the Dart code opens. Each handler lambda
     * captures this activity and passes it to a companion dispatcher.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {

        GeneratedPluginRegistrant.registerWith(flutterEngine)

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "br.com.torvorio.driver/location"
        ).setMethodCallHandler { call, result ->
            handleLocationCall(this, call, result)
        }

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "br.com.torvorio.driver/settings"
        ).setMethodCallHandler { call, result ->
            handleSettingsCall(this, call, result)
        }

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "br.com.torvorio.driver/database"
        ).setMethodCallHandler { call, result ->
            handleDatabaseCall(this, call, result)
        }

    }

    /**
     * super.onCreate runs first, and that is where FlutterActivity sets up the engine and calls
     * configureFlutterEngine. The channels therefore exist before locationIntent is set, and the
     * steps below fill in the state their handlers use.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The Pushy settings are applied before Pushy.listen is called; the numbers are passed as
        // given.
        Pushy.setHeartbeatInterval(60, this)
        Pushy.setJobServiceInterval(10, this)
        Pushy.listen(this)
        Pushy.toggleWifiPolicyCompliance(false, this)

        // This single Intent is kept in locationIntent for later start and stop calls and is also
        // handed to refreshNotificationChannels.
        val serviceIntent = Intent(this, LocationService::class.java)
        locationIntent = serviceIntent
        NotificationHelper.refreshNotificationChannels(this, serviceIntent)
        showOverLockScreen(this)
        // Handles the intent that launched the activity; later intents arrive through onNewIntent.
        handleIntent(intent)

    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the lock screen behaviour enabled in onCreate, after the base class has finished
        // its own teardown.
        clearLockScreenFlags(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The new intent is handled directly without calling setIntent, so getIntent still returns
        // the launch intent.
        handleIntent(intent)
    }

}
