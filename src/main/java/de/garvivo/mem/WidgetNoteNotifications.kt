/*
 * Keeps one silent, lock-screen-visible notification per home-screen widget in step with that
 * widget's stored note text. Callers pass the current text to showOrCancel: blank text cancels the
 * notification and any other text posts or replaces it. Show and cancel find the same notification
 * because both derive its ID from the widget ID with widgetNoteNotificationId. restoreAll rebuilds
 * this state for every placed ImportantNotesWidget from WidgetNoteStore. Every entry point catches
 * and logs its own exceptions, so a failure never reaches the caller.
 */
package de.garvivo.mem

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

object WidgetNoteNotifications {
    private const val TAG = "WidgetNoteNotifications"
    private const val CHANNEL_ID = "widget_notes_lockscreen"

    /**
     * Registers the low-importance channel that show posts to. Calling it again with the same ID
     * does not add a second channel, so show calls it before each post.
     */
    fun createChannel(context: Context) {
        try {
            // IMPORTANCE_LOW: für dauerhafte Sperrbildschirm-Notizen, keine störenden Tonsignale
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Widget-Notizen",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Dauerhafte Widget-Notizen auf dem Sperrbildschirm"
                // Public lock-screen visibility lets the note text appear on a locked device, not
                // just a redacted placeholder.
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                setSound(null, null)
                enableVibration(false)
            }
            val manager = context.getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(channel)
        } catch (e: Exception) {
            Log.e(TAG, "Benachrichtigungskanal konnte nicht erstellt werden.", e)
        }
    }

    fun showOrCancel(context: Context, widgetId: Int, text: String) {
        try {
            // Blank means empty or whitespace only, so a note of spaces removes the notification
            // instead of showing an empty one.
            if (shouldShowWidgetNoteNotification(text)) {
                show(context, widgetId, text)
            } else {
                cancel(context, widgetId)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Sperrbildschirm-Notiz $widgetId konnte nicht aktualisiert werden.", e)
        }
    }

    private fun show(context: Context, widgetId: Int, text: String) {
        try {
            val manager = NotificationManagerCompat.from(context)
            // When the user has turned off notifications, nothing is posted and no error is
            // logged.
            if (!manager.areNotificationsEnabled()) return

            createChannel(context)

            val notificationId = widgetNoteNotificationId(widgetId)
            val activityIntent = Intent(context, WidgetNoteEditorActivity::class.java).apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                // The per-widget data URI keeps the intents of different widgets distinct, so
                // FLAG_UPDATE_CURRENT cannot overwrite another widget's PendingIntent extras.
                data = Uri.parse("lenote://widget-note/notification/$widgetId")
            }
            val contentIntent = PendingIntent.getActivity(
                context,
                notificationId,
                activityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("Widget-Notiz")
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(contentIntent)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .setShowWhen(false)
                .build()

            // Posting again under the same ID replaces the existing notification. setOnlyAlertOnce
            // and setSilent keep each edit from alerting.
            manager.notify(notificationId, notification)
        } catch (e: Exception) {
            Log.e(TAG, "Sperrbildschirm-Notiz $widgetId konnte nicht angezeigt werden.", e)
        }
    }

    fun cancel(context: Context, widgetId: Int) {
        try {
            val manager = NotificationManagerCompat.from(context)
            manager.cancel(widgetNoteNotificationId(widgetId))
        } catch (e: Exception) {
            Log.e(TAG, "Sperrbildschirm-Notiz $widgetId konnte nicht entfernt werden.", e)
        }
    }

    /**
     * Re-evaluates each placed widget of ImportantNotesWidget against its stored text. A widget
     * with no saved note reads as "", so its notification is cancelled.
     */
    fun restoreAll(context: Context) {
        try {
            val manager = AppWidgetManager.getInstance(context)
            val ids = manager.getAppWidgetIds(ComponentName(context, ImportantNotesWidget::class.java))
            ids.forEach { widgetId ->
                showOrCancel(context, widgetId, WidgetNoteStore.read(context, widgetId))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Sperrbildschirm-Notizen konnten nicht wiederhergestellt werden.", e)
        }
    }
}

/**
 * The ID is deterministic per widget and never negative because the sign bit is masked off. For
 * example, a hash of -5 becomes 2147483643.
 */
fun widgetNoteNotificationId(widgetId: Int): Int =
    ("widget-note:$widgetId".hashCode() and Int.MAX_VALUE)


fun shouldShowWidgetNoteNotification(text: String): Boolean = text.isNotBlank()
