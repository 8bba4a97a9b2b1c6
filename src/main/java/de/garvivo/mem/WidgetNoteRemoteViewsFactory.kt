/*
 * Supplies the single row of a widget's collection view, showing that widget's stored note. The
 * text is cached in a field. It is refreshed from WidgetNoteStore whenever the host creates the
 * factory or reports changed data, and getViewAt only reads the cached copy.
 */
package de.garvivo.mem

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.RemoteViews
import android.widget.RemoteViewsService

class WidgetNoteRemoteViewsFactory(
    private val context: Context,
    intent: Intent
) : RemoteViewsService.RemoteViewsFactory {
    companion object { private const val TAG = "WidgetNoteViews" }
    private val widgetId = intent.getIntExtra(
        AppWidgetManager.EXTRA_APPWIDGET_ID,
        AppWidgetManager.INVALID_APPWIDGET_ID
    )
    private var text = ""

    override fun onCreate() = reload()
    override fun onDataSetChanged() = reload()
    override fun onDestroy() = Unit
    /**
     * The list always has exactly one item, so any position other than 0 yields no view.
     */
    override fun getCount(): Int = 1

    override fun getViewAt(position: Int): RemoteViews? {
        if (position != 0) return null
        return try {
            RemoteViews(context.packageName, R.layout.widget_note_text).apply {
                setTextViewText(R.id.widget_note_text, widgetNoteDisplayText(text))
                // The fill-in intent adds this widget's ID to the click template set on the
                // collection, so a tap opens the note for the right widget.
                setOnClickFillInIntent(
                    R.id.widget_note_text,
                    Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "Widget-Text $widgetId konnte nicht dargestellt werden.", e)
            null
        }
    }

    override fun getLoadingView(): RemoteViews? = null
    override fun getViewTypeCount(): Int = 1
    /**
     * The item ID is the widget ID, which is stable because there is only one row.
     */
    override fun getItemId(position: Int): Long = widgetId.toLong()
    override fun hasStableIds(): Boolean = true

    private fun reload() {
        try {
            text = WidgetNoteStore.read(context, widgetId)
        } catch (e: Exception) {
            Log.e(TAG, "Widget-Text $widgetId konnte nicht neu geladen werden.", e)
            // A failed read falls back to "", so the placeholder prompt is shown instead of stale
            // text.
            text = ""
        }
    }
}
