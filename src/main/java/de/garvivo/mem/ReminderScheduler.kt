package de.garvivo.mem

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

/**
 * One alarm per reminder and slot; a snooze has its own PendingIntent so it leaves the slot's
 * regular alarm in place.
 */
object ReminderScheduler {
    fun schedule(context: Context, reminder: Reminder) {
        if (reminder.completed || reminder.deletedAtMillis != null) return
        setAlarm(context, reminder.id, 0, reminder.triggerAtMillis, false)
        reminder.secondTriggerAtMillis?.let { setAlarm(context, reminder.id, 1, it, false) }
    }

    fun cancel(context: Context, reminder: Reminder) {
        cancelSlot(context, reminder.id, 0)
        cancelSlot(context, reminder.id, 1)
    }

    fun cancelSlot(context: Context, id: String, slot: Int) {
        val alarmManager = context.getSystemService(AlarmManager::class.java)
        alarmManager.cancel(pendingIntent(context, id, slot, false))
        alarmManager.cancel(pendingIntent(context, id, slot, true))
    }

    fun scheduleSnooze(context: Context, id: String, slot: Int, delayMillis: Long) {
        setAlarm(context, id, slot, System.currentTimeMillis() + delayMillis, true)
    }

    /** Rebuilds every alarm after start or an import, with daily times rolled forward. */
    fun restoreAll(context: Context) {
        ReminderStore.normalizeDailyReminders(context).forEach { schedule(context, it) }
    }

    private fun setAlarm(context: Context, id: String, slot: Int, triggerAtMillis: Long, snoozeOnly: Boolean) {
        val alarmManager = context.getSystemService(AlarmManager::class.java)
        val operation = pendingIntent(context, id, slot, snoozeOnly)
        // Exact alarms need the user's consent from Android 12 on; without it the alarm is inexact.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, operation)
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, operation)
        }
    }

    private fun pendingIntent(context: Context, id: String, slot: Int, snoozeOnly: Boolean): PendingIntent {
        val key = "$id:$slot" + if (snoozeOnly) ":snooze" else ""
        val intent = Intent(context, ReminderReceiver::class.java)
            .setData(Uri.parse("reminder://$key"))
            .putExtra("reminder_id", id)
            .putExtra("reminder_slot", slot)
            .putExtra("snooze_only", snoozeOnly)
        return PendingIntent.getBroadcast(context, key.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }
}
