/*
 * Handles actions sent from important-note notifications. Complete passes the id to
 * NoteStore.completeImportantNote and then cancels the notification, while restore posts the
 * notification again. Intents without a note id are ignored.
 */
package de.garvivo.mem

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class NoteActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val noteId = intent.getStringExtra(ImportantNoteNotifications.EXTRA_NOTE_ID) ?: return
        when (intent.action) {
            ImportantNoteNotifications.ACTION_COMPLETE -> {
                NoteStore.completeImportantNote(context, noteId)
                ImportantNoteNotifications.cancel(context, noteId)
            }
            ImportantNoteNotifications.ACTION_RESTORE -> {
                // The notification is posted again only while the note exists, is not deleted, is
                // important and is not completed; otherwise the broadcast does nothing.
                val note = NoteStore.readNotes(context).firstOrNull {
                    it.id == noteId && it.deletedAtMillis == null && it.important && !it.completed
                } ?: return
                ImportantNoteNotifications.show(context, note)
            }
        }
    }
}
