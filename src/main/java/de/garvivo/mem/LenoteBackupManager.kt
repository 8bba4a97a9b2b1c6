/*
 * Snapshots four SharedPreferences files into one JSON document with an app tag, schema version 1
 * and export time, and writes them back on import. Import validates the file first and cancels
 * notifications and alarms for the current data. It then replaces every file and re-posts
 * notifications, reschedules reminders, syncs the calendar and refreshes widgets from the new
 * data. Both methods wrap any exception into a Result instead of throwing.
 */
package de.garvivo.mem

import android.content.Context
import android.net.Uri
import org.json.JSONObject
import java.time.Instant

/**
 * Exportiert alle persistenten Lenote-Daten in eine JSON-Datei und stellt diese wieder
 * her. Ältere Orbitly-Sicherungen bleiben importierbar.
 */
class LenoteBackupManager(private val context: Context) {
    private val preferenceNames = listOf(
        "budget_data",
        "note_data",
        "reminder_data",
        "today_settings"
    )

    /** Schreibt alle App-Daten als UTF-8-JSON an die angegebene Stelle. */
    fun exportTo(uri: Uri): Result<Unit> = runCatching {
        val root = JSONObject()
            .put("app", "Lenote")
            .put("schemaVersion", 1)
            .put("exportedAt", Instant.now().toString())
        val data = JSONObject()
        preferenceNames.forEach { name -> data.put(name, preferencesToJson(name)) }
        root.put("data", data)

        // Mode "wt" truncates an existing file, and a null stream becomes a failed Result.
        context.contentResolver.openOutputStream(uri, "wt")?.bufferedWriter()?.use { writer ->
            writer.write(root.toString(2))
        } ?: error("Die Sicherungsdatei konnte nicht geöffnet werden.")
    }

    /** Prüft Kennung und Version der Sicherung, bricht abhängige Systemjobs ab und importiert danach alles. */
    fun importFrom(uri: Uri): Result<Unit> = runCatching {
        val text = context.contentResolver.openInputStream(uri)?.bufferedReader()?.use {
            it.readText()
        } ?: error("Die Sicherungsdatei konnte nicht gelesen werden.")
        val root = JSONObject(text)
        require(root.optString("app") in setOf("Lenote", LEGACY_APP_NAME)) {
            "Keine gültige LitNote-Sicherung."
        }
        // optInt returns 0 for a missing or non-numeric version, so such files are rejected.
        require(root.optInt("schemaVersion") == 1) { "Nicht unterstützte Sicherungsversion." }
        val data = root.getJSONObject("data")

        // These are cancelled before the stores are overwritten, because afterwards the old note
        // and reminder IDs can no longer be read.
        NoteStore.readNotes(context).forEach { ImportantNoteNotifications.cancel(context, it.id) }
        ReminderStore.readReminders(context).forEach { ReminderScheduler.cancel(context, it) }

        // A missing section still clears that file, leaving it empty.
        preferenceNames.forEach { name ->
            val values = data.optJSONObject(name) ?: JSONObject()
            val editor = context.getSharedPreferences(name, Context.MODE_PRIVATE)
                .edit()
                .clear()
            val keys = values.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // Every number is stored as a Long, so 2.5 comes back as 2L, and null, arrays and
                // nested objects are skipped.
                when (val value = values.get(key)) {
                    is Boolean -> editor.putBoolean(key, value)
                    is Number -> editor.putLong(key, value.toLong())
                    is String -> editor.putString(key, value)
                }
            }
            // commit writes synchronously, and a failure aborts the import with files processed
            // earlier already replaced.
            check(editor.commit()) { "Die Daten konnten nicht gespeichert werden." }
        }

        ImportantNoteNotifications.restoreAll(context)
        ReminderScheduler.restoreAll(context)
        CalendarSyncManager(context).syncAll(ReminderStore.readReminders(context))
        ImportantNotesWidget.updateAll(context)
    }

    private fun preferencesToJson(name: String): JSONObject {
        val source = context.getSharedPreferences(name, Context.MODE_PRIVATE).all
        val target = JSONObject()
        source.forEach { (key, value) -> target.put(key, value) }
        return target
    }

    companion object {
        private const val LEGACY_APP_NAME = "Orbitly"
    }
}
