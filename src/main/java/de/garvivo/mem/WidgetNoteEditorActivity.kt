package de.garvivo.mem

import android.appwidget.AppWidgetManager
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.remember
import de.garvivo.mem.ui.theme.DesignStore
import de.garvivo.mem.ui.theme.LenoteTheme

class WidgetNoteEditorActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            // Without a widget ID there is no note to read or write, so the editor closes at once.
            val widgetId = intent.getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID
            )
            if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                Log.e(TAG, "Widget-Editor wurde ohne gültige Widget-ID geöffnet.")
                finish()
                return
            }

            // Shows the keyboard on open and resizes the layout to stay above it.
            window.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE or
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            )
            setContent {
                // Keyed on this activity, so recomposition reuses the same store.
                val store = remember(this) { DesignStore(this) }
                LenoteTheme(design = store.design) {
                    val initialText = WidgetNoteStore.read(this, widgetId)
                    // onSave reports whether the write succeeded; the editor stays open when it
                    // fails.
                    WidgetNoteEditor(
                        initial = initialText,
                        onClose = { finish() },
                        onSave = { text ->
                            val saved = WidgetNoteStore.write(this, widgetId, text)
                            if (saved) finish()
                            saved
                        }
                    )
                }
            }
        } catch (e: Exception) {
            // Any setup failure is logged and the activity closed.
            Log.e(TAG, "Widget-Editor konnte nicht geöffnet werden.", e)
            finish()
        }
    }

    companion object {
        private const val TAG = "WidgetNoteEditor"
    }
}
