// Stand-in for the Pushy SDK (push gateway, not rebuilt): its server can't be reached, so the
// device token is made here once and kept in the app's preferences. Pushes reach the app as the
// gateway delivers them, a "pushy.me" broadcast to PushReceiver.
package me.pushy.sdk

import android.content.Context
import java.util.UUID

object Pushy {
    @JvmStatic
    fun setHeartbeatInterval(interval: Int, context: Context) {}

    @JvmStatic
    fun setJobServiceInterval(interval: Int, context: Context) {}

    @JvmStatic
    fun listen(context: Context) {}

    @JvmStatic
    fun toggleWifiPolicyCompliance(value: Boolean, context: Context) {}

    @JvmStatic
    fun register(context: Context): String {
        val preferences = context.getSharedPreferences("pushy", Context.MODE_PRIVATE)
        return preferences.getString("token", null)
            ?: UUID.randomUUID().toString().replace("-", "").also { preferences.edit().putString("token", it).commit() }
    }
}
