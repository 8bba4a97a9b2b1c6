/*
 * Hosts the single activity that puts the Compose UI behind an optional device-credential lock and
 * switches between six tab screens. onCreate reads the lock setting, creates three notification
 * channels and asks for notification permission where needed. Only after that does it restore
 * scheduled notifications and calendar sync. While the app is locked, setContent shows
 * LockedScreen; requestUnlock launches the system credential screen, its result sets appUnlocked,
 * and onStop clears it again. LenoteApp keeps the selected tab as an index into sections, builds
 * one store per feature and shows an update dialog when the update check returns a release.
 */
package de.garvivo.mem

import android.Manifest
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import de.garvivo.mem.ui.CosmicContent
import de.garvivo.mem.ui.theme.DesignStore
import de.garvivo.mem.ui.theme.LenoteTheme

class MainActivity : ComponentActivity() {
    private lateinit var appLockStore: AppLockStore
    /**
     * Compose state that is read inside setContent, so changing it recomposes between LockedScreen
     * and the app. It is not saved across activity recreation, so each new instance starts again
     * from the lock setting.
     */
    private val appUnlocked = mutableStateOf(false)

    private val unlockLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // Any result other than RESULT_OK, such as backing out of the credential screen,
            // leaves the app locked or locks it.
            appUnlocked.value = it.resultCode == RESULT_OK
        }

    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                // If the user denies the permission, restoring is skipped entirely; it is only
                // tried again on the next onCreate.
                restoreNotifications()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appLockStore = AppLockStore(this)
        // With the lock disabled the app starts unlocked; with it enabled, every new instance
        // starts locked.
        appUnlocked.value = !appLockStore.enabled
        // Channels are created before any restore below posts notifications, because on Android 8
        // and later a notification needs an existing channel.
        ImportantNoteNotifications.createChannel(this)
        ReminderNotifications.createChannel(this)
        WidgetNoteNotifications.createChannel(this)
        requestNotificationPermissionAndRestore()

        setContent {
            val context = LocalContext.current
            val designStore = remember(context) { DesignStore(context) }
            LenoteTheme(design = designStore.design) {
                // Reading appUnlocked.value here makes the lock screen and the app swap on every
                // change. Because LenoteApp leaves composition while locked, its remembered tab,
                // stores and update state are thrown away and rebuilt after each unlock.
                if (appLockStore.enabled && !appUnlocked.value) {
                    LockedScreen(onUnlock = ::requestUnlock)
                } else {
                    LenoteApp(designStore)
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Lock the app again once it leaves the foreground
        if (::appLockStore.isInitialized && appLockStore.enabled) {
            // Launching the credential screen may also stop this activity. Its result is delivered
            // on return, after this reset, so a successful unlock is not undone.
            appUnlocked.value = false
        }
    }

    private fun requestUnlock() {
        val keyguardManager = getSystemService(KeyguardManager::class.java)
        // KeyguardManager returns null when the device has no secure lock screen; in that case the
        // app unlocks without any prompt.
        val intent = keyguardManager.createConfirmDeviceCredentialIntent(
            "LitNote entsperren",
            "Mit Gerätesperre bestätigen"
        )
        if (intent == null) {
            appUnlocked.value = true
        } else {
            unlockLauncher.launch(intent)
        }
    }

    private fun requestNotificationPermissionAndRestore() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU). On older
        // versions, or when it is already granted, restoring starts at once.
        val needsPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED

        if (needsPermission) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            restoreNotifications()
        }
    }

    /**
     * Re-registers important-note and widget-note notifications, reschedules reminders and passes
     * all stored reminders to calendar sync. It is reached only after the permission is granted or
     * not required.
     */
    private fun restoreNotifications() {
        ImportantNoteNotifications.restoreAll(this)
        WidgetNoteNotifications.restoreAll(this)
        ReminderScheduler.restoreAll(this)
        CalendarSyncManager(this).syncAll(ReminderStore.readReminders(this))
    }
}

/**
 * Describes one bottom-bar tab: title is the dispatch key, symbol is the fallback text icon, and
 * emptyMessage feeds EmptySection.
 */
private data class AppSection(val title: String, val symbol: String, val emptyMessage: String)

/**
 * The order sets the bottom bar order and the indices in selectedIndex. The FAB logic hardcodes
 * index 1 as "Erinnerungen". Titles act as keys in the when dispatch and NavigationIcon, so
 * renaming one means changing all of them.
 */
private val sections = listOf(
    AppSection("Heute", "⌂", "Deine Übersicht"),
    AppSection("Erinnerungen", "◷", "Noch keine Erinnerung eingetragen"),
    AppSection("Notizen", "▤", "Noch keine Notiz angelegt"),
    AppSection("Budget", "€", "Noch keine Buchung erfasst"),
    AppSection("Rechner", "", "Taschenrechner"),
    AppSection("Einstellungen", "⚙", "Einstellungen folgen in einem nächsten Schritt"),
)

@Composable
private fun LockedScreen(onUnlock: () -> Unit) {
    CosmicContent {
        Column(
            modifier = Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("LitNote ist gesperrt", style = MaterialTheme.typography.headlineMedium)
            // onUnlock is requestUnlock, so after a cancelled prompt this button opens the
            // credential screen again.
            Button(onClick = onUnlock, modifier = Modifier.padding(top = 20.dp)) {
                Text("Entsperren")
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun LenoteApp(store: DesignStore) {
    // Index into sections; it starts at 0 (Heute) and resets whenever LenoteApp re-enters
    // composition.
    var selectedIndex by remember { mutableIntStateOf(0) }
    // A counter rather than a flag: each FAB tap increments it, so ReminderScreen receives a new
    // value even for repeated taps.
    var reminderAddRequest by remember { mutableIntStateOf(0) }
    val section = sections[selectedIndex]
    val context = LocalContext.current
    // Stores are remembered with the context as key, so they survive recomposition and are rebuilt
    // only for a new context. The dashboard and the matching tabs share the same instances.
    val budgetStore = remember(context) { BudgetStore(context) }
    val noteStore = remember(context) { NoteStore(context) }
    val reminderStore = remember(context) { ReminderStore(context) }
    val calculatorStore = remember(context) { CalculatorStore(context) }
    val updateManager = remember(context) { UpdateManager(context) }
    val availableUpdate = remember { mutableStateOf<UpdateInfo?>(null) }
    val updateLaunchError = remember { mutableStateOf<String?>(null) }
    // Runs once each time LenoteApp enters composition. Only a successful check writes
    // availableUpdate; a failure leaves the dialog hidden.
    LaunchedEffect(Unit) { updateManager.check { result -> result.onSuccess { availableUpdate.value = it } } }

    CosmicContent {
        Scaffold(
            topBar = { TopAppBar(title = { Text("LitNote") }) },
            bottomBar = {
                NavigationBar {
                    // Each item's index equals its position in sections, which selectedIndex
                    // depends on.
                    sections.forEachIndexed { index, item ->
                        NavigationBarItem(
                            selected = selectedIndex == index,
                            onClick = { selectedIndex = index },
                            icon = { NavigationIcon(item, selectedIndex == index) },
                            label = { Text(item.title, maxLines = 1) },
                        )
                    }
                }
            },
            floatingActionButton = {
                if (selectedIndex == 1) {
                    // Shown only on index 1, the reminders tab; the other tabs get no FAB.
                    FloatingActionButton(onClick = { reminderAddRequest++ }) {
                        Text("+", style = MaterialTheme.typography.headlineSmall)
                    }
                }
            },
            containerColor = Color.Transparent,
            contentColor = Color(0xFFE4E3EA),
        ) { innerPadding ->
            when (section.title) {
                "Heute" -> {
                    // Maps a title to its index. indexOfFirst gives -1 for an unknown title and
                    // takeIf drops it, so a bad target leaves the tab unchanged; for example,
                    // Budget resolves to 3.
                    val onNavigate = { target: String -> sections.indexOfFirst { it.title == target }.takeIf { it >= 0 }?.let { selectedIndex = it } }
                    DashboardScreen(
                        reminderStore = reminderStore,
                        noteStore = noteStore,
                        budgetStore = budgetStore,
                        padding = innerPadding,
                        onOpenReminders = { onNavigate("Erinnerungen") },
                        onOpenNotes = { onNavigate("Notizen") },
                        onOpenBudget = { onNavigate("Budget") },
                    )
                }
                "Erinnerungen" -> ReminderScreen(
                    store = reminderStore,
                    padding = innerPadding,
                    addRequest = reminderAddRequest,
                )
                "Notizen" -> NoteScreen(
                    store = noteStore,
                    padding = innerPadding,
                )
                "Budget" -> BudgetScreen(
                    store = budgetStore,
                    padding = innerPadding,
                )
                "Rechner" -> CalculatorScreen(
                    store = calculatorStore,
                    padding = innerPadding,
                )
                "Einstellungen" -> SettingsScreen(
                    padding = innerPadding,
                    designStore = store,
                )
                else -> EmptySection(section, innerPadding)
            }
        }
    }
    // Drawn after CosmicContent so the dialog sits above the app. Clearing availableUpdate by
    // dismissing, pressing Später or launching successfully removes the dialog until the next
    // check.
    availableUpdate.value?.let { update ->
        AlertDialog(
            onDismissRequest = { availableUpdate.value = null },
            title = { Text("LitNote ${update.versionName} ist verfügbar") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Blank release notes fall back to a fixed description text.
                    Text(update.notes.ifBlank { "Das Update wird direkt in LitNote sicher heruntergeladen und anschließend von Android installiert." })
                    // Set only when openUpdater fails; the message stays under the notes while the
                    // dialog remains open.
                    updateLaunchError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                Button(onClick = {
                    updateManager.openUpdater()
                        .onSuccess {
                            // A successful launch clears any earlier error and closes the dialog.
                            updateLaunchError.value = null
                            availableUpdate.value = null
                        }
                        .onFailure { updateLaunchError.value = "Update konnte nicht geöffnet werden: ${it.message}" }
                }) {
                    Text("Herunterladen")
                }
            },
            dismissButton = {
                TextButton(onClick = { availableUpdate.value = null }) { Text("Später") }
            },
        )
    }
}

@Composable
private fun CalculatorNavigationIcon(selected: Boolean) {
    val color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
    Canvas(modifier = Modifier.size(32.dp)) {
        val stroke = 1.8.dp.toPx()
        // Inside the 32dp canvas the body spans x 4 to 24 and y 2 to 26 dp, with the display strip
        // at x 7 to 21 and y 5 to 10.
        drawRoundRect(color, Offset(4.dp.toPx(), 2.dp.toPx()), Size(20.dp.toPx(), 24.dp.toPx()), CornerRadius(3.dp.toPx()), style = Stroke(stroke))
        drawRoundRect(color, Offset(7.dp.toPx(), 5.dp.toPx()), Size(14.dp.toPx(), 5.dp.toPx()), CornerRadius(1.dp.toPx()), style = Stroke(stroke))
        // Six key dots form a 3x2 grid at x 8, 14 and 20 and y 14 and 20 dp, each 1.5dp in radius.
        listOf(8f to 14f, 14f to 14f, 20f to 14f, 8f to 20f, 14f to 20f, 20f to 20f).forEach { (x, y) ->
            drawCircle(color, 1.5.dp.toPx(), Offset(x.dp.toPx(), y.dp.toPx()))
        }
    }
}

@Composable
private fun NavigationIcon(section: AppSection, selected: Boolean) {
    // Rechner has an empty symbol, so it relies on its drawn icon. Tabs without a branch here fall
    // back to their symbol drawn as 29sp text.
    if (section.title == "Rechner") {
        CalculatorNavigationIcon(selected)
    } else if (section.title == "Erinnerungen") {
        ThoughtBubbleNavigationIcon(selected)
    } else if (section.title == "Notizen") {
        NotesNavigationIcon(selected)
    } else Box(modifier = Modifier.size(32.dp), contentAlignment = Alignment.Center) {
        Text(section.symbol, fontSize = 29.sp, maxLines = 1)
    }
}

@Composable
private fun NotesNavigationIcon(selected: Boolean) {
    val color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
    Canvas(modifier = Modifier.size(32.dp)) {
        val stroke = 1.9.dp.toPx()
        // The page spans x 5 to 27 and y 3 to 29 dp; three text lines at y 10, 16 and 22 run from
        // x 9 to 23.
        drawRoundRect(color, Offset(5.dp.toPx(), 3.dp.toPx()), Size(22.dp.toPx(), 26.dp.toPx()), CornerRadius(2.dp.toPx()), style = Stroke(stroke))
        listOf(10f, 16f, 22f).forEach { y ->
            drawLine(color, Offset(9.dp.toPx(), y.dp.toPx()), Offset(23.dp.toPx(), y.dp.toPx()), stroke)
        }
    }
}

@Composable
private fun ThoughtBubbleNavigationIcon(selected: Boolean) {
    val color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
    Canvas(modifier = Modifier.size(32.dp)) {
        val stroke = 1.9.dp.toPx()
        // The bubble oval spans x 3 to 27 and y 4 to 22 dp. Two filled dots of shrinking radius,
        // 2.1 then 1.2, trail down-left to x 5, y 30.
        drawOval(color, Offset(3.dp.toPx(), 4.dp.toPx()), Size(24.dp.toPx(), 18.dp.toPx()), style = Stroke(stroke))
        drawCircle(color, 2.1.dp.toPx(), Offset(10.dp.toPx(), 27.dp.toPx()))
        drawCircle(color, 1.2.dp.toPx(), Offset(5.dp.toPx(), 30.dp.toPx()))
    }
}

@Composable
private fun EmptySection(section: AppSection, padding: PaddingValues) {
    Column(
        modifier = Modifier.fillMaxSize().padding(padding).padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(section.title, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        Text(section.symbol, style = MaterialTheme.typography.displayMedium, modifier = Modifier.padding(top = 24.dp))
        Text(section.emptyMessage, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Medium, modifier = Modifier.padding(top = 16.dp))
        // The add hint is left out for Einstellungen.
        if (section.title != "Einstellungen") {
            Text("Tippe auf +, um deinen ersten Eintrag anzulegen.", style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 8.dp))
        }
    }
}
