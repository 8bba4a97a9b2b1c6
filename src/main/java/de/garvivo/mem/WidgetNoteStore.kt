/*
 * Persists one note string per widget ID in private SharedPreferences, under the key prefix plus
 * the ID. A successful write refreshes the widget and then the lock-screen notification. A
 * successful delete only cancels the notification. Every method turns an invalid widget ID or an
 * exception into "" or false.
 */
package de.garvivo.mem

import android.appwidget.AppWidgetManager
import android.content.Context
import android.util.Log

object WidgetNoteStore {
    private const val TAG = "WidgetNoteStore"
    private const val PREFERENCES_NAME = "widget_note_data"
    private const val KEY_PREFIX = "note_"

    fun read(context: Context, widgetId: Int): String {
        // The invalid-ID sentinel never touches storage, so no key such as note_0 is read or
        // written for it.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return ""
        return try {
            context.applicationContext
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getString(KEY_PREFIX + widgetId, "")
                .orEmpty()
        } catch (e: Exception) {
            Log.e(TAG, "Widget-Notiz $widgetId konnte nicht gelesen werden.", e)
            ""
        }
    }

    fun write(context: Context, widgetId: Int, text: String): Boolean {
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return false
        return try {
            // commit() writes synchronously and reports success. The refresh below therefore runs
            // only after the new text is stored, which matters because the widget rows reread it
            // from here.
            val saved = context.applicationContext
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_PREFIX + widgetId, text)
                .commit()
            if (!saved) {
                Log.e(TAG, "Widget-Notiz $widgetId konnte nicht gespeichert werden.")
                return false
            }
            ImportantNotesWidget.update(context, widgetId)
            // Sperrbildschirm-Notiz aktualisieren.
            WidgetNoteNotifications.showOrCancel(context, widgetId, text)
            true
        } catch (e: Exception) {
            Log.e(TAG, "Widget-Notiz $widgetId konnte nicht gespeichert werden.", e)
            false
        }
    }

    /**
     * Löscht die gespeicherte Notiz eines Widgets.
     */
    fun delete(context: Context, widgetId: Int): Boolean {
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return false
        return try {
            val deleted = context.applicationContext
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .edit()
                .remove(KEY_PREFIX + widgetId)
                .commit()
            if (!deleted) {
                Log.e(TAG, "Widget-Notiz $widgetId konnte nicht gelöscht werden.")
            } else {
                // Sperrbildschirm-Notiz entfernen.
                WidgetNoteNotifications.cancel(context, widgetId)
            }
            deleted
        } catch (e: Exception) {
            Log.e(TAG, "Widget-Notiz $widgetId konnte nicht gelöscht werden.", e)
            false
        }
    }
}

/**
 * Blank text is replaced with a prompt to tap and write a note, so an empty widget never renders
 * as a blank area.
 */
fun widgetNoteDisplayText(text: String): String =
        if (text.isBlank()) "Tippen, um eine Notiz zu schreiben." else text
