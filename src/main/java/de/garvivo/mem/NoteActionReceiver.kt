package de.garvivo.mem

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class NoteActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts without a note_id are ignored.
        val noteId = intent.getStringExtra("note_id") ?: return
        when (intent.action) {
            "de.garvivo.mem.COMPLETE_IMPORTANT_NOTE" -> {
                NoteStore.completeImportantNote(context, noteId)
                ImportantNoteNotifications.cancel(context, noteId)
            }
            "de.garvivo.mem.RESTORE_IMPORTANT_NOTE" -> {
                // Shows the note only if it still exists undeleted, important and not completed,
                // otherwise nothing.
                val note = NoteStore.readNotes(context).firstOrNull {
                    it.id == noteId && it.deletedAtMillis == null && it.important && !it.completed
                } ?: return
                ImportantNoteNotifications.show(context, note)
            }
        }
    }
}
