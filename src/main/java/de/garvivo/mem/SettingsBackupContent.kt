/*
 * Renders the backup section of a settings screen, with export and import going through
 * activity-result launchers that the caller creates and registers. The caller also owns the status
 * state. Each button writes a hint into it before launching, and the section shows that text below
 * the buttons.
 */
package de.garvivo.mem

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate

@Composable
fun ColumnScope.SettingsBackupContent(
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    statusMessage: MutableState<String?>,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Google-Drive-Backup", style = MaterialTheme.typography.titleLarge)
        Text("Sichert Erinnerungen, Notizen, Einkaufsliste, Budget und die Startseiten-Einstellungen. Wähle im Dateifenster Google Drive als Speicherort.")
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The hint is set before launching so it is already on screen when the picker opens.
            // The suggested name ends in LocalDate.now(), which prints as ISO year-month-day, so
            // each day's backup gets its own default name.
            Button(
                onClick = {
                    statusMessage.value = "Wähle jetzt Google Drive und den gewünschten Ordner."
                    exportLauncher.launch("lenote-backup-${LocalDate.now()}.json")
                }
            ) { exportButtonLabel() }
            // Both MIME types are accepted so that a backup the picker reports as plain text can
            // still be chosen.
            OutlinedButton(
                onClick = {
                    statusMessage.value = "Wähle deine LitNote-Sicherung in Google Drive aus."
                    importLauncher.launch(arrayOf("application/json", "text/plain"))
                }
            ) { importButtonLabel() }
        }
        // A null status hides this line entirely, while any non-null text, even an empty string,
        // is shown.
        statusMessage.value?.let { message ->
            Text(message, color = MaterialTheme.colorScheme.primary)
        }
    }
}

@Composable
private fun exportButtonLabel() = Text("Sichern")

@Composable
private fun importButtonLabel() = Text("Wiederherstellen")
