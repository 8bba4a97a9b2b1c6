/*
 * Edits the note of one app widget, identified by the widget ID in the launching intent. onCreate
 * checks the ID, keeps the soft keyboard visible and composes WidgetNoteEditor inside the app
 * theme, seeded with WidgetNoteStore.read for that ID. The editor holds the typed text locally and
 * passes it to onSave. The activity's callback writes it through WidgetNoteStore.write and
 * finishes only when that returns true; otherwise the editor shows an error line and stays open.
 * Cancel finishes without writing, and any exception during setup is logged and closes the
 * activity.
 */
package de.garvivo.mem

import android.appwidget.AppWidgetManager
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import de.garvivo.mem.ui.theme.DesignStore
import de.garvivo.mem.ui.theme.LenoteTheme

class WidgetNoteEditorActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Everything up to setContent is inside this try, including super.onCreate, so a setup
        // failure ends in a logged finish() instead of a crash.
        try {
            super.onCreate(savedInstanceState)
            val widgetId = intent.getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID
            )
            // Without an ID there is no note to load or save, so the activity closes before any
            // content is set; the return keeps the rest of onCreate from running after finish().
            if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                Log.e(TAG, "Widget-Editor wurde ohne gültige Widget-ID geöffnet.")
                finish()
                return
            }

            // Forces the keyboard open and resizes the window, so the buttons below the text field
            // stay above the keyboard.
            window.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE or
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            )
            setContent {
                // Keyed on the activity, so the DesignStore is created once and reused across
                // recompositions.
                val store = remember(this) { DesignStore(this) }
                LenoteTheme(design = store.design) {
                    val initialText = WidgetNoteStore.read(this, widgetId)
                    // onSave must return whether the write succeeded: true closes the activity,
                    // false makes the editor show its error text.
                    WidgetNoteEditor(
                        initialText = initialText,
                        onCancel = { finish() },
                        onSave = { text ->
                            val saved = WidgetNoteStore.write(this, widgetId, text)
                            if (saved) finish()
                            saved
                        }
                    )
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Widget-Editor konnte nicht geöffnet werden.", e)
            finish()
        }
    }

    companion object {
        private const val TAG = "WidgetNoteEditor"
    }
}

@Composable
internal fun WidgetNoteEditor(
    initialText: String,
    onCancel: () -> Unit,
    onSave: (String) -> Boolean,
) {
    // Keyed on initialText, so the local text is reset whenever a different initial value arrives.
    // Keystrokes change only this state until Speichern is pressed.
    var text by remember(initialText) { mutableStateOf(initialText) }
    // Set from the onSave result and cleared on every edit, so the error line disappears as soon
    // as the user changes the text.
    var saveFailed by remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    // Fokus setzen und Tastatur direkt beim Öffnen einblenden.
    LaunchedEffect(Unit) {
        // A failure here only skips automatic focus and keyboard; it is logged and the editor
        // stays usable.
        try {
            focusRequester.requestFocus()
            keyboardController?.show()
        } catch (error: Exception) {
            Log.e("WidgetNoteEditor", "Tastatur konnte nicht automatisch geöffnet werden.", error)
        }
    }

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 12.dp),
        color = Color(0xF20B0D1D),
        tonalElevation = 8.dp,
        shape = MaterialTheme.shapes.large,
    ) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Widget-Notiz", style = MaterialTheme.typography.titleLarge)
            // This field carries focusRequester, so it is the target of the requestFocus call
            // above. Its height stays between 180 and 360 dp.
            OutlinedTextField(
                value = text,
                onValueChange = {
                    text = it
                    saveFailed = false
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 180.dp, max = 360.dp)
                    .focusRequester(focusRequester),
                placeholder = { Text("Text eingeben…") },
                minLines = 7,
            )
            // Shown only after a failed save and only until the next edit.
            if (saveFailed) {
                Text(
                    text = "Die Widget-Notiz konnte nicht gespeichert werden.",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                TextButton(onClick = onCancel) { Text("Abbrechen") }
                // The negated result means a successful save leaves saveFailed false while the
                // activity finishes, and a failed save sets it to true.
                Button(
                    onClick = { saveFailed = !onSave(text) },
                    modifier = Modifier.padding(start = 8.dp),
                ) { Text("Speichern") }
            }
        }
    }
}
