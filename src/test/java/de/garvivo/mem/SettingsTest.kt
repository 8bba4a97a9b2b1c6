/*
 * Tests the settings tab of MainActivity: the order and visibility of the Today sections, the
 * chosen design, and backup and restore of the stored data. start launches the activity and opens
 * the tab, and keeps the scenario that pick uses to answer Android's file picker with a chosen
 * file. The backup test fills every store, exports, clears the preferences and alarms, restores
 * after confirmation and compares the stores before and after, then tries a file from another app
 * and one under another app name. Native graphics mode lets the design test read real pixels from
 * the drawn window.
 */
package de.garvivo.mem

import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import de.garvivo.mem.ui.theme.DesignStore
import de.garvivo.mem.ui.theme.LenoteDesign
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Set by start; pick and the design test need start to have run first.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    private fun start() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        tab("Einstellungen").performClick()
    }

    /**
     * The Role.Tab matcher tells the tab apart from other nodes that show the same title.
     */
    private fun tab(title: String) =
        compose.onNode(hasText(title) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))

    /**
     * The index picks among buttons with the same label in on-screen order, each scrolled into
     * view before the click.
     */
    private fun click(text: String, index: Int = 0) = compose.onAllNodesWithText(text)[index].performScrollTo().performClick()

    /** Android's file picker: the test hands back the chosen file. */
    private fun pick(file: File): Intent {
        // The request is returned, so callers can read its extras, such as the suggested file
        // name; waitForIdle lets the app handle the result before the next step.
        lateinit var request: Intent
        scenario.onActivity { activity ->
            request = shadowOf(activity).nextStartedActivityForResult.intent
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        compose.waitForIdle()
        return request
    }

    @Test
    fun todaySectionsFollowWhatSettingsShowsHidesAndMoves() {
        start()
        click("Anzeigen", 0) // Einkaufsliste
        click("Ausblenden", 1) // Wichtige Notizen
        // The two upward moves bring SHOPPING to the top; the expected pairs are each section and
        // whether it is shown.
        click("↑", 2)
        click("↑", 1)
        assertEquals(
            listOf(TodaySection.SHOPPING to true, TodaySection.REMINDERS to true, TodaySection.NOTES to false),
            TodaySettingsStore(app).sections.take(3),
        )
        tab("Heute").performClick()
        // The hidden section is absent on Heute, and Einkaufsliste sits above Tagesplan, as the
        // new order says.
        compose.onNodeWithText("Wichtige Notizen").assertDoesNotExist()
        val shopping = compose.onNodeWithText("Einkaufsliste").fetchSemanticsNode().boundsInRoot.top
        assertTrue(shopping < compose.onNodeWithText("Tagesplan").fetchSemanticsNode().boundsInRoot.top)
    }

    @Test
    fun designChangesTheBackgroundOfEveryScreenAndSurvivesARestart() {
        start()
        click("Kosmischer Nebel")
        assertEquals(LenoteDesign.COSMIC_NEBULA, DesignStore(app).design)
        // Recreating the activity stands in for a restart, so the design must come back from
        // DesignStore.
        scenario.recreate()
        listOf("Einstellungen", "Heute").forEach { title ->
            tab(title).performClick()
            compose.waitForIdle()
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // Draws the decor view into an ARGB_8888 bitmap; on both tabs the pixel at x 2,
                // half the height down, must have the expected colour value.
                val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(screen))
                assertEquals(0xFF0C1C46.toInt(), screen.getPixel(2, screen.height / 2))
            }
        }
    }

    @Test
    fun backupExportsEveryStoreAndRestoresItOnlyAfterConfirmation() {
        // Fills every store before the screen opens; configureWeeklyBudget returns true when it
        // accepts the setup.
        NoteStore(app).addNote("Steuer", "Belege sammeln", true, emptyList(), EntryCategory.NONE)
        ReminderStore(app).add("Zahnarzt", "", System.currentTimeMillis() + 3_600_000, null, ReminderRepeat.WEEKLY, emptyList(), EntryCategory.NONE, false)
        ShoppingStore(app).add("Milch")
        TodaySettingsStore(app).toggle(TodaySection.SAVINGS_POTS)
        BudgetStore(app).apply {
            setBalance(100_000)
            addSavingsPot("Urlaub", 50_000)
            assertTrue(configureWeeklyBudget(LocalDate.now(), LocalDate.now().plusDays(20), 3))
        }
        // A snapshot of every store, compared after restore through the values' equals.
        val before = listOf(NoteStore.readNotes(app), ReminderStore.readReminders(app), ShoppingStore(app).items, TodaySettingsStore(app).sections, BudgetStore(app).state)
        val file = File(app.filesDir, "backup.json")
        start()

        click("Sichern")
        // The suggested file name carries today's ISO date from LocalDate's toString.
        assertEquals("lenote-backup-${LocalDate.now()}.json", pick(file).getStringExtra(Intent.EXTRA_TITLE))
        compose.onNodeWithText("Sicherung wurde erfolgreich gespeichert.").assertExists()
        val exported = JSONObject(file.readText())
        // The exported data object has exactly these four keys, one per preferences file.
        assertEquals(setOf("budget_data", "note_data", "reminder_data", "today_settings"), exported.getJSONObject("data").keys().asSequence().toSet())

        // Both the preferences and every scheduled alarm are wiped, so the restore has to rebuild
        // both; toList copies the alarm list before cancelling changes it.
        listOf("budget_data", "note_data", "reminder_data", "today_settings").forEach {
            app.getSharedPreferences(it, 0).edit().clear().commit()
        }
        val alarmManager = app.getSystemService(AlarmManager::class.java)
        val alarms = shadowOf(alarmManager)
        alarms.scheduledAlarms.toList().forEach { alarmManager.cancel(it.operation!!) }
        click("Wiederherstellen")
        pick(file)
        // Picking the file alone changes nothing; data is replaced only after Ersetzen is pressed.
        assertEquals(emptyList<Note>(), NoteStore.readNotes(app))
        compose.onNodeWithText("Ersetzen").performClick()
        compose.onNodeWithText("Daten wurden erfolgreich wiederhergestellt.").assertExists()
        assertEquals(before, listOf(NoteStore.readNotes(app), ReminderStore.readReminders(app), ShoppingStore(app).items, TodaySettingsStore(app).sections, BudgetStore(app).state))
        // One alarm comes back: the weekly reminder's, rescheduled by the restore.
        assertEquals(1, alarms.scheduledAlarms.size)

        // A file of another app is refused and changes nothing; an older Orbitly backup imports.
        File(app.filesDir, "other.json").writeText("""{"app":"Other","schemaVersion":1,"data":{}}""")
        click("Wiederherstellen")
        pick(File(app.filesDir, "other.json"))
        // The foreign file is refused only after confirmation, with an error message, and the
        // notes keep their restored state.
        compose.onNodeWithText("Ersetzen").performClick()
        compose.onNodeWithText("Wiederherstellung fehlgeschlagen: Keine gültige LitNote-Sicherung.").assertExists()
        assertEquals(before[0], NoteStore.readNotes(app))
        // The same export with another app name is accepted and restored.
        file.writeText(exported.put("app", "Orbitly").toString())
        click("Wiederherstellen")
        pick(file)
        compose.onNodeWithText("Ersetzen").performClick()
        compose.onNodeWithText("Daten wurden erfolgreich wiederhergestellt.").assertExists()
    }
}
