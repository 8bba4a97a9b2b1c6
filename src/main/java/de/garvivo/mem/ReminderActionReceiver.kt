/*
 * Handles the buttons on a reminder notification: each broadcast carries a reminder id and slot
 * and is routed by action to completion or snooze, and then that id-and-slot notification is
 * dismissed.
 */
package de.garvivo.mem

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ReminderActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts without an id are ignored, and a missing slot defaults to 0.
        val id = intent.getStringExtra("reminder_id") ?: return
        val slot = intent.getIntExtra("reminder_slot", 0)
        when (intent.action) {
            ACTION_COMPLETE -> {
                ReminderStore.completeFromNotification(context, id, slot)
                ReminderNotifications.cancel(context, id, slot)
            }
            ACTION_SNOOZE -> {
                val minutes = intent.getIntExtra(EXTRA_SNOOZE_MINUTES, 10)
                // Minutes become milliseconds here, so the 60-minute button gives 3,600,000, and a
                // missing extra falls back to 10.
                ReminderScheduler.scheduleSnooze(context, id, slot, minutes * 60_000L)
                ReminderNotifications.cancel(context, id, slot)
            }
        }
    }

    companion object {
        const val ACTION_COMPLETE = "de.garvivo.mem.action.COMPLETE_REMINDER"
        const val ACTION_SNOOZE = "de.garvivo.mem.action.SNOOZE_REMINDER"
        const val EXTRA_SNOOZE_MINUTES = "snooze_minutes"
    }
}
