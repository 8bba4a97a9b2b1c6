/*
 * Builds the settings screen as one scrolling column of cards: start-page sections, app lock,
 * calendar sync of reminders, design choice, app update and backup. The helper stores and managers
 * are created once per context with remember, and the screen keeps its own mutableStateOf holders
 * for toggles, status texts, the found update and a pending import URI. Export, import and the
 * calendar permission request go through activity result launchers, whose callbacks write back
 * into those holders. Import is two-step: the picked URI is parked in pendingImport, and data is
 * only replaced after the confirm dialog's button is pressed. An update check runs once when the
 * screen enters composition and again whenever the button is pressed while no update is known.
 */
package de.garvivo.mem

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import de.garvivo.mem.ui.theme.DesignStore
import de.garvivo.mem.ui.theme.LenoteDesign

/**
 * The opt-in is required because the calendar card lays out its buttons with FlowRow, which is
 * marked as an experimental layout API.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SettingsScreen(
    padding: PaddingValues,
    designStore: DesignStore,
) {
    val context = LocalContext.current
    // Keyed on context, so each manager is built once and reused across recompositions, and
    // rebuilt only when the context changes.
    val backupManager = remember(context) { LenoteBackupManager(context) }
    val updateManager = remember(context) { UpdateManager(context) }
    val appLockStore = remember(context) { AppLockStore(context) }
    val todaySettingsStore = remember(context) { TodaySettingsStore(context) }

    val calendarSync = remember(context) { CalendarSyncManager(context) }
    // Seeded once from the store, with no key. The toggle button below writes both this state and
    // the store, so the two stay equal for changes made on this screen.
    val appLockEnabled = remember { mutableStateOf(appLockStore.enabled) }
    val calendarSyncEnabled = remember { mutableStateOf(calendarSync.enabled) }
    val calendarStatus = remember { mutableStateOf<String?>(null) }
    // The package manager may return a null versionName, in which case the fallback text is shown
    // instead.
    val appVersion = remember(context) { context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "Unbekannt" }
    val backupStatus = remember { mutableStateOf<String?>(null) }
    val pendingImport = remember { mutableStateOf<Uri?>(null) }
    val availableUpdate = remember { mutableStateOf<UpdateInfo?>(null) }
    // Starts with the same text the launched effect sets, so the very first frame already shows
    // that a check is running.
    val updateStatus = remember { mutableStateOf("Suche nach Updates …") }

    // The Unit key makes this run once when the screen enters composition, not on every
    // recomposition. The callback fills availableUpdate, where null means the app is current, and
    // turns a failure into a status message.
    LaunchedEffect(Unit) {
        updateStatus.value = "Suche nach Updates …"
        updateManager.check { result ->
            result.onSuccess { update ->
                availableUpdate.value = update
                // For an update whose versionName is "2.1", this shows "Version 2.1 ist
                // verfügbar."
                updateStatus.value =
                    if (update == null) "LitNote ist aktuell."
                    else "Version ${update.versionName} ist verfügbar."
            }.onFailure { error ->
                updateStatus.value = "Updateprüfung fehlgeschlagen: ${error.message}"
            }
        }
    }

    // The document contract passes a null URI when the user cancels the picker; then nothing is
    // written and the previous backup status stays as it is.
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json"),
    ) { uri ->
        if (uri != null) {
            backupManager.exportTo(uri)
                .onSuccess { backupStatus.value = "Sicherung wurde erfolgreich gespeichert." }
                .onFailure { backupStatus.value = "Sicherung fehlgeschlagen: ${it.message}" }
        }
    }
    // Picking a file does not import it yet. Storing the URI makes the confirmation dialog at the
    // end of the column appear.
    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri -> if (uri != null) pendingImport.value = uri }
    // If the user denies either permission, for example grants read but refuses write, the status
    // reports the denial and sync stays off.
    val calendarPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { permissions ->
        if (permissions.values.any { !it }) {
            calendarStatus.value = "Kalenderzugriff wurde nicht erlaubt."
        } else {
            // enableAndSync returns the status text to show. The enabled flag is then read back
            // from the manager instead of being set to true, so the button reflects what the
            // manager reports.
            calendarStatus.value = calendarSync.enableAndSync(ReminderStore.readReminders(context))
            calendarSyncEnabled.value = calendarSync.enabled
        }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("Einstellungen", style = MaterialTheme.typography.headlineMedium)


        Card(Modifier.fillMaxWidth()) {
            Column(
                Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("Startseite anpassen", style = MaterialTheme.typography.titleLarge)
                Text("Bereiche ein- oder ausblenden und ihre Reihenfolge ändern.")
                // Each entry pairs a section with its visibility flag. toggle flips that flag, and
                // move is called with -1 or +1 to shift the section one place up or down.
                todaySettingsStore.sections.forEach { (section, enabled) ->
                    Row(
                        Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text(section.label, Modifier.weight(1f))
                        TextButton(onClick = { todaySettingsStore.toggle(section) }) {
                            Text(if (enabled) "Ausblenden" else "Anzeigen")
                        }
                        TextButton(onClick = { todaySettingsStore.move(section, -1) }) { Text("↑") }
                        TextButton(onClick = { todaySettingsStore.move(section, 1) }) { Text("↓") }
                    }
                }
            }
        }

        Card(Modifier.fillMaxWidth()) {
            Column(
                Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("App-Sperre", style = MaterialTheme.typography.titleLarge)
                Text(
                    "Schützt LitNote mit Fingerabdruck, Gesichtserkennung oder Geräte-PIN.",
                )
                // The local state is flipped first and then written to the store, so the label and
                // the persisted setting always match after a press.
                Button(
                    onClick = {
                        appLockEnabled.value = !appLockEnabled.value
                        appLockStore.enabled = appLockEnabled.value
                    },
                ) {
                    Text(if (appLockEnabled.value) "Sperre deaktivieren" else "Sperre aktivieren")
                }
            }
        }


        Card(Modifier.fillMaxWidth()) {
            Column(
                Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("Google Kalender", style = MaterialTheme.typography.titleLarge)
                Text(
                    "Überträgt LitNote-Erinnerungen in einen beschreibbaren Google-Kalender. Änderungen und Löschungen werden ebenfalls übernommen.",
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Three cases: when sync is on, it is disabled; when it is off and permission
                    // is already held, it is enabled at once; otherwise both calendar permissions
                    // are requested and the launcher above finishes the job.
                    Button(onClick = {
                        if (calendarSyncEnabled.value) {
                            calendarStatus.value = calendarSync.disable()
                            // Unlike the enable paths, this sets the flag to false directly
                            // instead of reading it back from the manager.
                            calendarSyncEnabled.value = false
                        } else if (calendarSync.hasPermission()) {
                            calendarStatus.value = calendarSync.enableAndSync(ReminderStore.readReminders(context))
                            calendarSyncEnabled.value = calendarSync.enabled
                        } else {
                            calendarPermissionLauncher.launch(
                                arrayOf(
                                    android.Manifest.permission.READ_CALENDAR,
                                    android.Manifest.permission.WRITE_CALENDAR,
                                ),
                            )
                        }
                    }) { Text(if (calendarSyncEnabled.value) "Kalender-Synchronisation deaktivieren" else "Kalender-Synchronisation aktivieren") }
                    // A manual sync of all current reminders is offered only while sync is on.
                    if (calendarSyncEnabled.value) {
                        OutlinedButton(onClick = {
                            calendarStatus.value = calendarSync.syncAll(ReminderStore.readReminders(context))
                        }) { Text("Jetzt synchronisieren") }
                    }
                }
                // Stays hidden until one of the calendar actions has produced a message.
                calendarStatus.value?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
                Text(
                    "Notizen, Einkaufslisten und Budgetdaten werden nicht in den Kalender übertragen.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        Card(Modifier.fillMaxWidth()) {
            Column(
                Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("Design ändern", style = MaterialTheme.typography.titleLarge)
                // The active design is drawn as a filled button with an empty click handler, so
                // pressing it again does nothing. Every other design is outlined and selects
                // itself through designStore on click.
                LenoteDesign.entries.forEach { design ->
                    if (designStore.design == design) {
                        Button(
                            onClick = {},
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            DesignOption(
                                design = design,
                                description = design.description,
                            )
                        }
                    } else {
                        OutlinedButton(
                            onClick = { designStore.select(design) },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            DesignOption(
                                design = design,
                                description = design.description,
                            )
                        }
                    }
                }
            }
        }


        Card(Modifier.fillMaxWidth()) {
            Column(
                Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text("App-Update", style = MaterialTheme.typography.titleLarge)
                Text("Installierte Version: $appVersion")
                Text(updateStatus.value)
                // Release notes appear only when an update is known and its notes are not blank.
                availableUpdate.value?.notes
                    ?.takeIf { it.isNotBlank() }
                    ?.let { Text(it) }
                // One button serves two roles: with a known update it opens the updater, and
                // without one it repeats the same check and result handling as the launched
                // effect.
                Button(
                    onClick = {
                        val update = availableUpdate.value
                        if (update != null) {
                            updateManager.openUpdater()
                                .onSuccess { updateStatus.value = "Update wird in LitNote vorbereitet." }
                                .onFailure { updateStatus.value = "Update konnte nicht geöffnet werden: ${it.message}" }
                        } else {
                            // Resets the status before the check starts, so an earlier result or
                            // error is not shown while the new check is running.
                            updateStatus.value = "Suche nach Updates …"
                            updateManager.check { result ->
                                result.onSuccess { update ->
                                    availableUpdate.value = update
                                    updateStatus.value =
                                        if (update == null) "LitNote ist aktuell."
                                        else "Version ${update.versionName} ist verfügbar."
                                }.onFailure { error ->
                                    updateStatus.value = "Updateprüfung fehlgeschlagen: ${error.message}"
                                }
                            }
                        }
                    },
                ) {
                    // The label follows availableUpdate, so it changes to the install action as
                    // soon as a check finds an update.
                    Text(if (availableUpdate.value == null) "Nach Updates suchen" else "Update installieren")
                }
            }
        }

        Card(Modifier.fillMaxWidth()) {
            // The backup content gets the launchers and the shared status holder, so its messages
            // come from the export and import callbacks defined above.
            SettingsBackupContent(
                exportLauncher = exportLauncher,
                importLauncher = importLauncher,
                statusMessage = backupStatus,
            )
        }

        Text(
            "Die Sicherungsdatei ist nicht zusätzlich verschlüsselt. Der Zugriff wird über dein Google-Konto geschützt.",
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
        )

        // The dialog stays up while a URI is pending. Dismissing or cancelling clears the URI
        // without importing. Confirming runs the import, records success or failure in the backup
        // status, and then clears the URI in either case.
        pendingImport.value?.let { uri ->
            AlertDialog(
                onDismissRequest = { pendingImport.value = null },
                title = { Text("Daten wiederherstellen?") },
                text = {
                    Text(
                        "Alle aktuellen Daten dieser App werden durch die Sicherung ersetzt. Diese Aktion kann nicht rückgängig gemacht werden.",
                    )
                },
                confirmButton = {
                    TextButton(
                        onClick = {
                            backupManager.importFrom(uri)
                                .onSuccess { backupStatus.value = "Daten wurden erfolgreich wiederhergestellt." }
                                .onFailure { backupStatus.value = "Wiederherstellung fehlgeschlagen: ${it.message}" }
                            pendingImport.value = null
                        },
                    ) { Text("Ersetzen") }
                },
                dismissButton = {
                    TextButton(onClick = { pendingImport.value = null }) { Text("Abbrechen") }
                },
            )
        }
    }
}

/**
 * Shows the design's label with its description below in small type; it is used inside both the
 * filled and the outlined design buttons.
 */
@Composable
private fun DesignOption(design: LenoteDesign, description: String) {
    Column(Modifier.fillMaxWidth()) {
        Text(design.label)
        Text(description, style = MaterialTheme.typography.bodySmall)
    }
}
