/*
 * Exercises the reminders tab of MainActivity and the ReminderStore rules behind it: adding
 * through the editor with Android's date and time pickers, done toggles on repeating and one-off
 * reminders, filter chips, the trash, and purging of old trash. The screen test builds reminders
 * with add, which walks the editor step by step, and checks the results on screen through shows
 * and in storage through stored. The other tests call ReminderStore directly and compare stored
 * trigger times with at, which turns a local date and time into epoch millis in the system zone.
 * settle follows each picker or activity result, so the composition sees those writes.
 */
package de.garvivo.mem

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@RunWith(RobolectricTestRunner::class)
class ReminderScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Captured once per test instance; every relative day in the tests is counted from it.
     */
    private val today = LocalDate.now()

    private fun at(date: LocalDate, time: LocalTime) = date.atTime(time).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    /**
     * single fails unless exactly one stored reminder has the title, so the titles used within a
     * test stay distinct.
     */
    private fun stored(title: String) = ReminderStore.readReminders(app).single { it.title == title }
    private fun text(value: String) = compose.onNodeWithText(value)
    /**
     * Only clickable nodes match, so a label that also appears as plain text resolves to its
     * button; substring lets a label match text that continues after it.
     */
    private fun click(label: String, substring: Boolean = false) = compose.onNode(hasText(label, substring) and hasClickAction()).performClick()
    /**
     * Filter and repeat chips are selectable nodes; each is scrolled into view before the click.
     */
    private fun chip(label: String) = compose.onNode(hasText(label) and isSelectable()).performScrollTo().performClick()
    /**
     * Returns the node unclicked, so callers can either click it or assert its state.
     */
    private fun toggle(label: String) = compose.onNode(hasText(label) and isToggleable())
    /**
     * The index counts overflow buttons in on-screen order, so 0 is the top card in the current
     * filter.
     */
    private fun menu(index: Int, action: String) {
        compose.onAllNodesWithContentDescription("Weitere Aktionen")[index].performClick()
        text(action).performClick()
    }
    // Android's pickers and activity results write Compose state outside Compose's input handling;
    // the test hands those writes on, as Robolectric may have dropped the snapshot manager's dispatch.
    private fun settle() = shadowOf(Looper.getMainLooper()).idle().also { Snapshot.sendApplyNotifications() }
    private fun pickDate(date: LocalDate) {
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run { updateDate(date.year, date.monthValue - 1, date.dayOfMonth); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        settle()
    }
    /**
     * Index 0 takes the first node containing the button text; the minute is always set to 0.
     */
    private fun pickTime(button: String, hour: Int) {
        compose.onAllNodesWithText(button, substring = true)[0].performScrollTo().performClick()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).run { updateTime(hour, 0); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        settle()
    }
    /**
     * Fills the editor in a fixed order: title, date, first time, optional second time, repeat
     * chip, then more for any extra fields, and saves last.
     */
    private fun add(title: String, date: LocalDate, hour: Int, repeat: String, secondHour: Int? = null, more: () -> Unit = {}) {
        text("+").performClick()
        text("Titel").performTextInput(title)
        click("Datum:", substring = true)
        pickDate(date)
        pickTime("Uhrzeit:", hour)
        secondHour?.let { pickTime("Zweite Uhrzeit", it) }
        chip(repeat)
        more()
        click("Speichern")
    }
    /**
     * Selects the filter, then checks each of the three known titles: present exactly when listed,
     * absent otherwise. Text matching is exact, so "Sport" does not match "Sport im Park"; for
     * example, shows("Morgen", "Wasser") needs Wasser and neither Sport card.
     */
    private fun shows(filter: String, vararg titles: String) {
        chip(filter)
        listOf("Sport", "Sport im Park", "Wasser").forEach { text(it).apply { if (it in titles) assertExists() else assertDoesNotExist() } }
    }

    @Test
    fun remindersAreAddedEditedDoneFilteredTrashedAndRestoredOnTheScreen() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNode(hasText("Erinnerungen") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()

        // A blank title can't be saved.
        text("+").performClick()
        // A title of spaces only counts as blank, so Speichern stays disabled.
        text("Titel").performTextInput("  ")
        text("Speichern").assertIsNotEnabled()
        click("Abbrechen")

        add("Sport", today.plusDays(2), 8, "Wöchentlich") {
            chip("Arbeit")
            compose.onNode(hasText("Mit Google Kalender synchronisieren") and isToggleable()).performScrollTo().performClick()
            click("Anhang hinzufügen")
            // The attachment button starts an activity for a result; the test answers that request
            // with a content URI, and the stored attachment is named after its last path segment,
            // plan.pdf.
            scenario.onActivity {
                val request = shadowOf(it).nextStartedActivityForResult
                shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://docs/plan.pdf")))
            }
            settle()
        }
        stored("Sport").run { assertTrue(category == EntryCategory.WORK && syncToCalendar && attachments.single().name == "plan.pdf") }
        text("Arbeit").assertExists()
        text("📎 plan.pdf").assertExists()
        // A daily reminder for today with two slots, 07:00 and 19:00, each with its own done
        // toggle.
        add("Wasser", today, 7, "Täglich", secondHour = 19)
        // Wasser, due today, is listed above Sport, which is due two days later.
        assertTrue(text("Wasser").fetchSemanticsNode().boundsInRoot.top < text("Sport").fetchSemanticsNode().boundsInRoot.top)

        // Done on a weekly reminder moves it to next week; a daily slot is done for today and moves to tomorrow.
        toggle("Erledigt").performClick()
        assertEquals(at(today.plusDays(9), LocalTime.of(8, 0)), stored("Sport").triggerAtMillis)
        compose.onNodeWithText(today.plusDays(9).format(DateTimeFormatter.ofPattern("dd.MM.yyyy")), substring = true).assertExists()
        // Ticking the 07:00 slot moves that slot's stored time to tomorrow at 07:00.
        toggle("07:00 erledigt").performClick()
        toggle("07:00 erledigt").assertIsOn()
        // 19:00 is still due today, so it carries its own day in the card's line.
        compose.onNodeWithText(today.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")) + ", 19:00", substring = true).assertExists()
        assertEquals(at(today.plusDays(1), LocalTime.of(7, 0)), stored("Wasser").triggerAtMillis)
        // Under Morgen only Wasser shows: its first slot now falls tomorrow, while Sport lies nine
        // days ahead.
        shows("Morgen", "Wasser")
        chip("Offen")
        toggle("07:00 erledigt").performClick()
        toggle("07:00 erledigt").assertIsOff()

        // Index 1 is Sport's card, listed below Wasser.
        menu(1, "Bearbeiten")
        compose.onNode(hasSetTextAction() and hasText("Sport")).performTextReplacement("Sport im Park")
        // Changed to a one-off, Sport im Park is completed by Erledigt instead of moving on, so it
        // leaves Offen and appears under Erledigt.
        chip("Einmal")
        click("Speichern")
        toggle("Erledigt").performClick()
        shows("Offen", "Wasser")
        shows("Erledigt", "Sport im Park")
        // Undoing the completion puts it back under Offen next to Wasser.
        toggle("Erledigt").performClick()
        shows("Offen", "Wasser", "Sport im Park")

        chip("Kalender")
        click("Tag wählen")
        // Sport im Park still carries the date nine days ahead from the weekly step, so choosing
        // that day in Kalender shows it alone.
        pickDate(today.plusDays(9))
        shows("Kalender", "Sport im Park")

        chip("Offen")
        // In Offen, index 0 is Wasser; the menu's Löschen is confirmed by the dialog's button of
        // the same name.
        menu(0, "Löschen")
        click("Löschen")
        shows("Offen", "Sport im Park")
        shows("Papierkorb", "Wasser")
        // In the trash, index 0 is the only trashed card, Wasser.
        menu(0, "Wiederherstellen")
        shows("Offen", "Wasser", "Sport im Park")
        menu(0, "Löschen")
        click("Löschen")
        chip("Papierkorb")
        menu(0, "Endgültig löschen")
        // Endgültig löschen removes Wasser from storage, so only Sport im Park remains.
        assertEquals(listOf("Sport im Park"), ReminderStore.readReminders(app).map { it.title })
    }

    @Test
    fun aDailyReminderWithOneTimeIsTickedForTodayAndKeepsItsAlarm() {
        ReminderStore(app).add("Vitamine", "", at(today, LocalTime.of(9, 0)), null, ReminderRepeat.DAILY, emptyList(), EntryCategory.NONE, false)
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNode(hasText("Erinnerungen") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
        toggle("09:00 erledigt").performClick().assertIsOn()
        val tomorrow = at(today.plusDays(1), LocalTime.of(9, 0))
        assertEquals(tomorrow to false, stored("Vitamine").let { it.triggerAtMillis to it.completed })
        assertEquals(listOf(tomorrow), shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.map { it.triggerAtMs })
    }

    @Test
    fun completingWeeklyOrMonthlyMovesItOnInsteadOfStayingDone() {
        val store = ReminderStore(app)
        store.add("Sport", "", at(today, LocalTime.of(8, 0)), null, ReminderRepeat.WEEKLY, emptyList(), EntryCategory.NONE, false)
        store.add("Miete", "", at(LocalDate.of(2099, 1, 31), LocalTime.of(8, 0)), null, ReminderRepeat.MONTHLY, emptyList(), EntryCategory.NONE, false)
        store.reminders.forEach { store.setCompleted(it.id, true) }
        assertEquals(at(today.plusWeeks(1), LocalTime.of(8, 0)), stored("Sport").triggerAtMillis)
        assertEquals(at(LocalDate.of(2099, 2, 28), LocalTime.of(8, 0)), stored("Miete").triggerAtMillis)
        assertFalse(stored("Sport").completed || stored("Miete").completed)
    }

    @Test
    fun aDailySlotIsDoneForTodayAndUndoKeepsTodayOnlyWhileItsTimeIsAhead() {
        val store = ReminderStore(app)
        val past = LocalTime.MIDNIGHT
        val ahead = LocalTime.of(23, 59, 59)
        store.add("Wasser", "", at(today, past), at(today, ahead), ReminderRepeat.DAILY, emptyList(), EntryCategory.NONE, false)
        val id = store.reminders.single().id
        store.setDailySlotCompleted(id, 0, true)
        store.setDailySlotCompleted(id, 1, true)
        stored("Wasser").run {
            assertEquals(listOf(at(today.plusDays(1), past), at(today.plusDays(1), ahead)), listOf(triggerAtMillis, secondTriggerAtMillis))
            assertEquals(listOf(today.toEpochDay(), today.toEpochDay()), listOf(firstCompletedEpochDay, secondCompletedEpochDay))
        }
        store.setDailySlotCompleted(id, 0, false)
        store.setDailySlotCompleted(id, 1, false)
        stored("Wasser").run {
            assertEquals(listOf(at(today.plusDays(1), past), at(today, ahead)), listOf(triggerAtMillis, secondTriggerAtMillis))
            assertEquals(listOf(null, null), listOf(firstCompletedEpochDay, secondCompletedEpochDay))
        }
    }

    @Test
    fun trashOlderThanThirtyDaysIsPurged() {
        // One day in ms, 86_400_000; 31 days back is 2_678_400_000 ms before now, and 29 days back
        // is 2_505_600_000.
        val day = 24L * 60 * 60 * 1000
        val now = System.currentTimeMillis()
        // Raw stored JSON for one trashed one-off reminder; deletedAtMillis sets how long ago it
        // went to the trash.
        fun entry(title: String, deletedDaysAgo: Int) =
            """{"id":"$title","title":"$title","details":"","triggerAtMillis":$now,"repeat":"ONCE","completed":false,"deletedAtMillis":${now - deletedDaysAgo * day}}"""
        // Mode 0 is Context.MODE_PRIVATE; both entries are written straight into the store's
        // preferences before any ReminderStore exists.
        app.getSharedPreferences("reminder_data", 0).edit().putString("reminders", "[${entry("Alt", 31)},${entry("Neu", 29)}]").commit()
        // Constructing the store purges trash older than thirty days and persists the result,
        // which readReminders then shows: the 31-day entry is gone, and the 29-day one stays.
        ReminderStore(app)
        assertEquals(listOf("Neu"), ReminderStore.readReminders(app).map { it.title })
    }
}
