/*
 * Builds the home-screen widget that lists a per-widget note through a RemoteViewsService adapter
 * and opens WidgetNoteEditorActivity for that widget on any tap. System updates, resizes,
 * updateAll and update all lead into updateWidget. updateWidget rebuilds the whole RemoteViews and
 * then tells the list to reload its data. Exceptions are logged under TAG instead of being passed
 * on to the caller.
 */
package de.garvivo.mem

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.RemoteViews

class ImportantNotesWidget : AppWidgetProvider() {
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        appWidgetIds.forEach { widgetId ->
            updateWidget(context, appWidgetManager, widgetId)
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        updateWidget(context, appWidgetManager, appWidgetId)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // Drops the stored note of each removed widget so its data does not outlive the widget.
        appWidgetIds.forEach { WidgetNoteStore.delete(context, it) }
    }

    companion object {
        private const val TAG = "ImportantNotesWidget"

        fun updateAll(context: Context) {
            try {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                val component = ComponentName(context, ImportantNotesWidget::class.java)
                // Only widgets of this provider are returned, and with none placed the loop does
                // nothing.
                appWidgetManager.getAppWidgetIds(component).forEach { widgetId ->
                    updateWidget(context, appWidgetManager, widgetId)
                }
            } catch (error: Exception) {
                Log.e(TAG, "Widget-Aktualisierung ist fehlgeschlagen.", error)
            }
        }

        fun update(context: Context, widgetId: Int) {
            try {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                updateWidget(context, appWidgetManager, widgetId)
            } catch (error: Exception) {
                Log.e(TAG, "Widget $widgetId konnte nicht aktualisiert werden.", error)
            }
        }

        private fun updateWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            widgetId: Int
        ) {
            try {
                val editorIntent = Intent(context, WidgetNoteEditorActivity::class.java).apply {
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                    // The per-widget data URI makes intents of different widgets unequal under
                    // Intent.filterEquals, so their PendingIntents and adapter intents are not
                    // merged or overwritten.
                    data = Uri.parse("lenote://widget-note/edit/$widgetId")
                }
                // The request code is the widget ID, so a second widget gets its own editor
                // PendingIntent.
                val openIntent = PendingIntent.getActivity(
                    context,
                    widgetId,
                    editorIntent,
                    widgetEditorPendingIntentFlags(Build.VERSION.SDK_INT)
                )
                val adapterIntent = Intent(context, WidgetNoteRemoteViewsService::class.java).apply {
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                    data = Uri.parse("lenote://widget-note/content/$widgetId")
                }
                val views = RemoteViews(context.packageName, R.layout.widget_important_notes)
                // The title is drawn into a bitmap, and the text fallback view is hidden.
                views.setImageViewBitmap(
                    R.id.widget_title_image,
                    createWidgetTitleBitmap(context, "Widget-Notiz")
                )
                views.setViewVisibility(R.id.widget_title_fallback, View.GONE)
                views.setRemoteAdapter(R.id.widget_note_content, adapterIntent)
                // List items supply fill-in intents that are merged into this template, which is
                // why the flags make it mutable on Android 12 and later.
                views.setPendingIntentTemplate(R.id.widget_note_content, openIntent)
                views.setOnClickPendingIntent(R.id.widget_root, openIntent)
                views.setOnClickPendingIntent(R.id.widget_title, openIntent)
                views.setOnClickPendingIntent(R.id.widget_edit, openIntent)
                appWidgetManager.updateAppWidget(widgetId, views)
                // updateAppWidget alone does not refresh collection data, so this call makes the
                // adapter's factory reload the note content.
                appWidgetManager.notifyAppWidgetViewDataChanged(
                    widgetId,
                    R.id.widget_note_content
                )
            } catch (error: Exception) {
                Log.e(TAG, "Widget $widgetId konnte nicht aufgebaut werden.", error)
            }
        }
    }
}

/** Listeneinträge ergänzen das Template-Intent, daher ist es ab Android 12 veränderbar. */
fun widgetEditorPendingIntentFlags(sdkInt: Int): Int {
    // For example, sdkInt 31 gives FLAG_MUTABLE or FLAG_UPDATE_CURRENT, while sdkInt 30 gives only
    // FLAG_UPDATE_CURRENT, since FLAG_MUTABLE exists only from API 31.
    return (if (sdkInt >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0) or
        PendingIntent.FLAG_UPDATE_CURRENT
}
