/*
 * Handles a scheduled reminder alarm: it looks the reminder up by id and shows its notification.
 * For a repeating reminder it then computes the next trigger of that slot, records it in the store
 * and schedules it.
 */
package de.garvivo.mem

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.time.Instant
import java.time.ZoneId

class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getStringExtra("reminder_id") ?: return
        val slot = intent.getIntExtra("reminder_slot", 0)
        val reminder = ReminderStore.readReminders(context).find { it.id == id } ?: return
        if (reminder.completed || reminder.deletedAtMillis != null) return

        ReminderNotifications.show(context, reminder, slot)
        // Snooze alarms stop here, so a snoozed reminder does not advance its repeat series.
        if (intent.getBooleanExtra("snooze_only", false)) return

        val triggerAt = if (slot == 1) reminder.secondTriggerAtMillis ?: return else reminder.triggerAtMillis
        // Adding time in the system zone keeps the local wall-clock time, so a daily 08:00
        // reminder stays at 08:00 across a DST change; a monthly reminder on the 31st clamps to a
        // shorter month's last day.
        val triggerZoned = Instant.ofEpochMilli(triggerAt).atZone(ZoneId.systemDefault())
        val nextTrigger = when (reminder.repeat) {
            ReminderRepeat.ONCE -> null
            ReminderRepeat.DAILY -> triggerZoned.plusDays(1).toInstant().toEpochMilli()
            ReminderRepeat.WEEKLY -> triggerZoned.plusWeeks(1).toInstant().toEpochMilli()
            ReminderRepeat.MONTHLY -> triggerZoned.plusMonths(1).toInstant().toEpochMilli()
        }
        ReminderStore.updateAfterTrigger(context, reminder, slot, nextTrigger)
        if (nextTrigger != null) {
            val updated = if (slot == 1) reminder.copy(secondTriggerAtMillis = nextTrigger) else reminder.copy(triggerAtMillis = nextTrigger)
            ReminderScheduler.schedule(context, updated)
        }
    }
}
