/*
 * Builds and removes reminder notifications on a single high-importance channel. show() posts one
 * notification per reminder id and slot, with tap-to-open and three action buttons whose
 * broadcasts go to ReminderActionReceiver. cancel() removes that notification using the same
 * id-and-slot key, so both must derive the key identically.
 */
package de.garvivo.mem

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

object ReminderNotifications {
    private const val CHANNEL_ID = "scheduled_reminders_exact"

    fun createChannel(context: Context) {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Erinnerungen",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Pünktliche Erinnerungen von LitNote"
            lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
            enableVibration(true)
            enableLights(true)
        }
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    fun show(context: Context, reminder: Reminder, slot: Int) {
        // If the user has turned notifications off, nothing is posted and no channel is created.
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return
        // Runs before every post so the channel exists before the first notification; registering
        // the same ID again does not add a second channel.
        createChannel(context)
        val openIntent = PendingIntent.getActivity(
            context,
            (reminder.id + ":open").hashCode(),
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle(reminder.title)
            .setContentText(reminder.details.ifBlank { "Deine Erinnerung ist fällig." })
            .setStyle(NotificationCompat.BigTextStyle().bigText(reminder.details))
            .setContentIntent(openIntent)
            .addAction(0, "Erledigt", actionIntent(context, reminder.id, slot, ReminderActionReceiver.ACTION_COMPLETE, 0))
            .addAction(0, "10 Min.", actionIntent(context, reminder.id, slot, ReminderActionReceiver.ACTION_SNOOZE, 10))
            .addAction(0, "1 Std.", actionIntent(context, reminder.id, slot, ReminderActionReceiver.ACTION_SNOOZE, 60))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .build()
        // The notification id is the hash of "id:slot", so slots 0 and 1 of one reminder show as
        // separate notifications, and reposting the same slot replaces its notification.
        NotificationManagerCompat.from(context).notify((reminder.id + ":" + slot).hashCode(), notification)
    }

    fun cancel(context: Context, id: String, slot: Int) {
        NotificationManagerCompat.from(context).cancel((id + ":" + slot).hashCode())
    }

    /**
     * Clears both slots; only slots 0 and 1 are covered.
     */
    fun cancelAll(context: Context, id: String) {
        cancel(context, id, 0)
        cancel(context, id, 1)
    }

    /**
     * The request code mixes id, slot, action and minutes because the two snooze buttons share an
     * action and differ only in extras, which intent matching ignores. With FLAG_UPDATE_CURRENT, a
     * shared code would make one button overwrite the other's minutes.
     */
    private fun actionIntent(
        context: Context,
        id: String,
        slot: Int,
        action: String,
        minutes: Int
    ): PendingIntent = PendingIntent.getBroadcast(
        context,
        (id + ":" + slot + ":" + action + ":" + minutes).hashCode(),
        Intent(context, ReminderActionReceiver::class.java)
            .setAction(action)
            .putExtra("reminder_id", id)
            .putExtra("reminder_slot", slot)
            .putExtra(ReminderActionReceiver.EXTRA_SNOOZE_MINUTES, minutes),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
}
