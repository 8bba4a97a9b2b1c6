/*
 * Posts one high-priority, ongoing notification per open important note, keyed by a non-negative
 * ID derived from the note ID so that show and cancel hit the same entry. show wires three pending
 * intents. The "Erledigt" action and the delete intent both broadcast to NoteActionReceiver with
 * the note ID, and a tap opens MainActivity. restoreAll re-posts every stored note that qualifies,
 * for example after a backup import.
 */
package de.garvivo.mem

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Wichtige Notizen bleiben bis zum ausdrücklichen „Erledigt“ ongoing und werden nach
 * dem Wischen neu aufgebaut.
 */
object ImportantNoteNotifications {
    private const val CHANNEL_ID = "important_notes"
    const val EXTRA_NOTE_ID = "note_id"
    const val ACTION_COMPLETE = "de.garvivo.mem.COMPLETE_IMPORTANT_NOTE"
    const val ACTION_RESTORE = "de.garvivo.mem.RESTORE_IMPORTANT_NOTE"

    /** Erzeugt den dauerhaft sichtbaren Benachrichtigungskanal, falls er noch fehlt. */
    fun createChannel(context: Context) {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Wichtige Notizen",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Bleibt sichtbar, bis die Notiz erledigt wurde"
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        context.getSystemService(NotificationManager::class.java)
            .createNotificationChannel(channel)
    }

    /**
     * Zeigt oder aktualisiert eine wichtige Notiz.
     */
    fun show(context: Context, note: Note) {
        // With notifications blocked, nothing is built or posted, so the note stays only in
        // storage.
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return

        // Runs before notify so the channel exists on first use.
        createChannel(context)
        // The sign bit is masked off, so a note ID hashing to -1 yields 2147483647, and the same
        // note ID always maps to the same notification ID.
        val id = notificationId(note.id)
        val completeIntent = Intent(context, NoteActionReceiver::class.java).apply {
            action = ACTION_COMPLETE
            putExtra(EXTRA_NOTE_ID, note.id)
        }
        val completePending = PendingIntent.getBroadcast(
            context,
            id,
            completeIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val openPending = PendingIntent.getActivity(
            context,
            id,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Derived from the notification ID so that each note's delete intent gets its own request
        // code, distinct from the one used for the complete action.
        val restoreRequestCode = "$id:restore".hashCode()
        val restoreIntent = Intent(context, NoteActionReceiver::class.java).apply {
            action = ACTION_RESTORE
            putExtra(EXTRA_NOTE_ID, note.id)
        }
        val restorePending = PendingIntent.getBroadcast(
            context,
            restoreRequestCode,
            restoreIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // A blank title or text falls back to a fixed German string. Because the notification is
        // ongoing and only alerts once, running show again for the same note updates the entry
        // quietly instead of alerting again.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(note.title.ifBlank { "Wichtige Notiz" })
            .setContentText(note.text.ifBlank { "Diese Notiz ist noch offen." })
            .setStyle(NotificationCompat.BigTextStyle().bigText(note.text))
            .setContentIntent(openPending)
            .setDeleteIntent(restorePending)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .addAction(0, "Erledigt", completePending)
            .build()
        NotificationManagerCompat.from(context).notify(id, notification)
    }

    /** Entfernt genau die Systemmitteilung einer Notiz. */
    fun cancel(context: Context, noteId: String) {
        NotificationManagerCompat.from(context).cancel(notificationId(noteId))
    }

    /** Stellt alle offenen wichtigen Notizen als ongoing wieder dar. */
    fun restoreAll(context: Context) {
        // Keeps only notes that are important, not completed and not soft-deleted, and re-posts
        // each one through show.
        NoteStore.readNotes(context)
            .filter { it.deletedAtMillis == null && it.important && !it.completed }
            .forEach { show(context, it) }
    }

    /** Stabile, positive ID aus der ID der Notiz. */
    private fun notificationId(noteId: String): Int = noteId.hashCode() and Int.MAX_VALUE
}
