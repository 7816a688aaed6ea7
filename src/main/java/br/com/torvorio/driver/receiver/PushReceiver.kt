/*
 * Handles a push delivered as a broadcast. It drops a repeat of the last seen unique value and
 * records the new one. Travel actions (del, cancel, add) then go to
 * NotificationHelper.enqueueTravelWork, and panic actions go to sendPanicNotification.
 */
package br.com.torvorio.driver.receiver

import core.AppDatabaseManager
import br.com.torvorio.driver.NotificationHelper
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class PushReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        context?.let { ctx ->
            intent?.let { i ->
                val unique = i.getStringExtra("unique")
                val session = AppDatabaseManager.getSessionStore()
                // Skip a push that was already handled
                if (session.lastUnique == unique) return
                // The value is stored before the action and unique checks below, so it is recorded
                // even when the push is then ignored.
                session.saveUnique(unique)

                val action = i.getStringExtra("action")
                val title = i.getStringExtra("title")
                val body = i.getStringExtra("message")
                // A push without an action or unique value stops here, and an action that matches
                // no branch below is ignored too.
                if (action == null || unique == null) return

                when (action) {
                    "del", "cancel", "add" -> {
                        val travelKey = i.getStringExtra("travel_key")
                        val base64 = i.getStringExtra("base64")
                        // Travel work needs a travel key, while base64, title and body may be null
                        // and are passed as they are.
                        if (travelKey != null) {
                            NotificationHelper.enqueueTravelWork(ctx, action, travelKey, unique, title, body, base64)
                        }
                    }
                    "panic" -> {
                        val panicKey = i.getStringExtra("panic_key")
                        if (panicKey != null) {
                            NotificationHelper.sendPanicNotification(ctx, panicKey, unique, title, body)
                        }
                    }
                }
            }
        }
    }
}
