/*
 * Aliases generated R ids under the names that notification and service code uses. The values are
 * resource ids (Int), so callers resolve them with getString, as a raw resource URI, or as an icon
 * id. Each channel has an id, a name and a description. Green, yellow, second green and panic also
 * have a sound in RawResources, while plain and foreground have none.
 */
package resources

import br.com.torvorio.driver.R

// Resource ids under the names the notification and service code reads them by.
object StringResources {
    /**
     * NotificationWorker falls back to this channel when a push names no channel, after the prefix
     * from NotificationHelper.getChannelPrefix.
     */
    val plainChannelId = R.string.plain_channel_id
    val plainChannelName = R.string.plain_channel_name
    val plainChannelDescription = R.string.plain_channel_description
    val foregroundChannelId = R.string.foreground_channel_id
    val foregroundChannelName = R.string.foreground_channel_name
    val foregroundChannelDescription = R.string.foreground_channel_description
    val greenChannelId = R.string.green_channel_id
    val greenChannelName = R.string.green_channel_name
    val greenChannelDescription = R.string.green_channel_description
    /**
     * CancelTravelWorker posts to this channel, with yellowChannelSound turned into a URI by
     * NotificationHelper.getResourceUri.
     */
    val yellowChannelId = R.string.yellow_channel_id
    val yellowChannelName = R.string.yellow_channel_name
    val yellowChannelDescription = R.string.yellow_channel_description
    val secondGreenChannelId = R.string.second_green_channel_id
    val secondGreenChannelName = R.string.second_green_channel_name
    val secondGreenChannelDescription = R.string.second_green_channel_description
    val panicChannelId = R.string.panic_channel_id
    val panicChannelName = R.string.panic_channel_name
    val panicChannelDescription = R.string.panic_channel_description
    val locationPermissionTitle = R.string.location_permission_title
    val locationPermissionMessage = R.string.location_permission_message
    val serviceRunningTitle = R.string.service_running_title
    val serviceRunningText = R.string.service_running_text
    val serviceStoppedTitle = R.string.service_stopped_title
    val settingsMissingText = R.string.settings_missing_text
    val permissionMissingText = R.string.permission_missing_text
    val mockLocationText = R.string.mock_location_text
}

/**
 * Raw sound ids, one for each channel that plays its own sound.
 */
object RawResources {
    val greenChannelSound = R.raw.green_sound
    val yellowChannelSound = R.raw.yellow_sound
    val secondGreenChannelSound = R.raw.second_green_sound
    val panicChannelSound = R.raw.panic_sound
}

object DrawableResources {
    /**
     * The small icon NotificationWorker sets on every notification it posts.
     */
    val notificationIcon = R.drawable.notification_icon
}
