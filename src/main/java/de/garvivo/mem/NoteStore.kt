package de.garvivo.mem

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Hält die Notizen in den SharedPreferences und stellt sie als beobachtbaren Compose-Zustand bereit.
 *
 * Änderungen an den gespeicherten Notizen werden über einen Preferences-Listener in den Zustand übernommen.
 *
 * @param context Android-Kontext für den Zugriff auf Preferences und Benachrichtigungen.
 */
class NoteStore(private val context: Context) {
    private val preferences: SharedPreferences = preferences(context)
    /**
     * SharedPreferences keeps listeners only weakly, so this field keeps it alive. Writes never
     * assign notes directly; the state changes only through this callback.
     */
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == NOTES_KEY) notes = readNotes(context)
    }
    var notes: List<Note> by mutableStateOf(readNotes(context))
        private set

    /**
     * Runs after the notes initializer above, so purgeExpiredTrash sees the loaded list.
     */
    init {
        preferences.registerOnSharedPreferenceChangeListener(listener)
        purgeExpiredTrash()
    }

    /**
     * Legt eine neue Notiz mit bereinigtem Titel und Text am Anfang der Liste an.
     *
     * Für wichtige Notizen wird zusätzlich eine Benachrichtigung angezeigt.
     */
    fun addNote(title: String, text: String, important: Boolean, attachments: List<Attachment>, category: EntryCategory) {
        val note = Note(UUID.randomUUID().toString(), title.trim(), text.trim(), important, false, attachments, category)
        saveNotes(context, listOf(note) + notes)
        if (important) ImportantNoteNotifications.show(context, note)
    }

    /**
     * Setzt den Erledigt-Status einer Notiz.
     *
     * Wichtige, offene Notizen erhalten eine Benachrichtigung, sonst wird eine vorhandene entfernt.
     */
    fun setCompleted(id: String, completed: Boolean) {
        val notes = this.notes.map { if (it.id == id) it.copy(completed = completed) else it }
        saveNotes(context, notes)
        // Reads from the updated list. An unknown id is saved unchanged and touches no
        // notification.
        val note = notes.firstOrNull { it.id == id } ?: return
        if (note.important && !completed) ImportantNoteNotifications.show(context, note) else ImportantNoteNotifications.cancel(context, id)
    }

    /**
     * Verschiebt eine Notiz in den Papierkorb, indem der Löschzeitpunkt gesetzt wird.
     */
    fun deleteNote(id: String) {
        ImportantNoteNotifications.cancel(context, id)
        saveNotes(context, notes.map { if (it.id == id) it.copy(deletedAtMillis = System.currentTimeMillis()) else it })
    }

    fun restoreNote(id: String) {
        saveNotes(context, notes.map { if (it.id == id) it.copy(deletedAtMillis = null) else it })
    }

    fun deletePermanently(id: String) {
        saveNotes(context, notes.filterNot { it.id == id })
    }

    /** Entfernt Notizen, die seit mehr als 30 Tagen im Papierkorb liegen. */
    private fun purgeExpiredTrash() {
        // 30 days is 2,592,000,000 ms, which exceeds Int.MAX_VALUE. The 30L keeps the arithmetic
        // in Long.
        val cutoff = System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000
        // Notes that are not in the trash are kept. A note deleted exactly at the cutoff is also
        // kept.
        val notes = this.notes.filterNot { it.deletedAtMillis?.let { deletedAt -> deletedAt < cutoff } == true }
        // Saves only when something was removed, which avoids a needless write and listener call
        // at startup.
        if (notes.size != this.notes.size) saveNotes(context, notes)
    }

    /** Schaltet die Anheftung einer Notiz um. */
    fun togglePinned(id: String) {
        saveNotes(context, notes.map { if (it.id == id) it.copy(pinned = !it.pinned) else it })
    }

    fun updateNote(id: String, title: String, text: String, important: Boolean, attachments: List<Attachment>, category: EntryCategory) {
        // An unknown id returns before any notification is cancelled. The completed, pinned and
        // deletedAtMillis values are carried over.
        val current = notes.firstOrNull { it.id == id } ?: return
        ImportantNoteNotifications.cancel(context, id)
        val changed = current.copy(title = title.trim(), text = text.trim(), important = important, attachments = attachments, category = category)
        saveNotes(context, notes.map { if (it.id == id) changed else it })
        if (changed.important && !changed.completed) ImportantNoteNotifications.show(context, changed)
    }

    companion object {
        private const val PREFERENCES_NAME = "note_data"
        private const val NOTES_KEY = "notes"

        /**
         * Liest alle gespeicherten Notizen aus den Preferences.
         *
         * @return die Notizen oder eine leere Liste, wenn die gespeicherten Daten nicht lesbar sind.
         */
        fun readNotes(context: Context): List<Note> {
            return try {
                // A missing key parses as an empty array.
                val json = JSONArray(preferences(context).getString(NOTES_KEY, "[]"))
                // An entry that can't be read is skipped, so the others stay readable.
                (0 until json.length()).mapNotNull { i -> runCatching {
                    val obj = json.getJSONObject(i)
                    // Older entries without attachments, category, pinned or deletedAtMillis get
                    // defaults. An unknown category becomes NONE.
                    Note(obj.getString("id"), obj.getString("title"), obj.getString("text"), obj.getBoolean("important"), obj.getBoolean("completed"), obj.optJSONArray("attachments")?.let(::readAttachments).orEmpty(), runCatching { EntryCategory.valueOf(obj.optString("category", "NONE")) }.getOrDefault(EntryCategory.NONE), obj.optBoolean("pinned", false), if (obj.has("deletedAtMillis") && !obj.isNull("deletedAtMillis")) obj.getLong("deletedAtMillis") else null)
                }.getOrNull() }
            } catch (e: Throwable) {
                emptyList()
            }
        }

        /** Markiert eine Notiz direkt in den Preferences als erledigt. */
        fun completeImportantNote(context: Context, id: String) {
            // Works without a NoteStore instance. A live instance picks up the change through its
            // listener, because both share the same preferences file.
            saveNotes(context, readNotes(context).map { if (it.id == id) it.copy(completed = true) else it })
        }

        private fun saveNotes(context: Context, notes: List<Note>) {
            val json = JSONArray()
            notes.forEach { note ->
                json.put(JSONObject().put("id", note.id).put("title", note.title).put("text", note.text).put("important", note.important).put("completed", note.completed).put("category", note.category.name).put("pinned", note.pinned).also { obj ->
                    note.deletedAtMillis?.let { obj.put("deletedAtMillis", it) }
                }.put("attachments", writeAttachments(note.attachments)))
            }
            preferences(context).edit().putString(NOTES_KEY, json.toString()).apply()
        }

        /**
         * The application context avoids holding an activity.
         */
        private fun preferences(context: Context) =
            context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

        private fun readAttachments(json: JSONArray): List<Attachment> = (0 until json.length()).map { i ->
            json.getJSONObject(i).let { Attachment(it.getString("uri"), it.optString("name", "Anhang"), it.optString("mimeType").takeIf { type -> type.isNotBlank() }) }
        }

        private fun writeAttachments(attachments: List<Attachment>): JSONArray = JSONArray().also { json ->
            attachments.forEach { attachment ->
                json.put(JSONObject().put("uri", attachment.uri).put("name", attachment.name).put("mimeType", attachment.mimeType))
            }
        }
    }
}
