/*
 * Drives the app's Today tab under Robolectric through MainActivity and checks what it lists, in
 * what order, and which tab each row opens. Tests write to the reminder, note, shopping, budget
 * and start-page settings stores in one of two ways: before start() launches the activity, or
 * while it is open. In the second case they call changedBehindTheScreen so the screen has taken
 * the writes in before anything is asserted. Rows are reached by scrolling through row, order is
 * checked by comparing row tops in assertAbove, and opens clicks a row, checks the selected tab
 * and goes back to "Heute". The last test checks the shopping store alone, across two instances.
 */
package de.garvivo.mem

import android.Manifest
import android.app.Application
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class TodayScreenTest {
    /**
     * The rule launches no activity itself, so the nodes it finds belong to the MainActivity that
     * start() launches.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Stays null in tests that never call start(), so close() has nothing to close there.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun close() { scenario?.close() }

    private fun start() {
        // The notification permission is granted before the launch, so the activity starts with it
        // already held.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Stores written from outside the screen reach it through their preference listeners. Compose's
     * own sender of such changes can stay stuck after an earlier test under Robolectric, so the test
     * sends them as it would.
     */
    private fun changedBehindTheScreen() {
        // Pushes pending snapshot changes out to their observers. waitForIdle then lets the
        // recomposition finish before the next lookup.
        Snapshot.sendApplyNotifications()
        compose.waitForIdle()
    }

    /**
     * Matching on the Tab role keeps a row or heading with the same text, such as "Notizen", from
     * being picked.
     */
    private fun tab(title: String) =
        compose.onNode(hasText(title) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))

    /** Scrolls Today's list to the row first. */
    private fun row(text: String, substring: Boolean = false) =
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring))
            .let { compose.onNodeWithText(text, substring) }

    /**
     * Only the first text is scrolled to, so the others must already be composed, as
     * fetchSemanticsNode fails on a missing node. The tops pass only if they already come in
     * ascending order: [10, 50, 90] equals its sorted self, [50, 10] does not.
     */
    private fun assertAbove(vararg texts: String) {
        row(texts.first())
        val tops = texts.map { compose.onNodeWithText(it).fetchSemanticsNode().positionInRoot.y }
        assertEquals(tops.sorted(), tops)
    }

    /**
     * The row lookup matches by substring. Going back to "Heute" afterwards puts the next row
     * lookup on Today's list again.
     */
    private fun opens(rowText: String, section: String) {
        row(rowText, substring = true).performClick()
        tab(section).assertIsSelected()
        tab("Heute").performClick()
    }

    @Test
    fun todayShowsTheDayAndEachRowOpensItsSection() {
        // Flips each section that starts hidden, so the empty-state rows of all sections, shopping
        // and pinned notes included, can be reached.
        TodaySection.entries.filterNot { it.defaultVisible }.forEach { TodaySettingsStore(app).toggle(it) }
        start()
        // Matched by substring against the German long date, for example "07. Januar 2026".
        row(LocalDate.now().format(DateTimeFormatter.ofPattern("dd. MMMM yyyy", Locale.GERMANY)), true)
        opens("Heute steht nichts an.", "Erinnerungen")
        opens("Keine wichtigen Notizen offen.", "Notizen")
        opens("Die Einkaufsliste ist leer.", "Notizen")
        opens("Keine Notiz angeheftet.", "Notizen")
        opens("Noch kein Spartopf angelegt.", "Budget")

        // Filled while the screen is open: every store is observed.
        val today = LocalDate.now()
        // Turns a local day and a full hour into epoch millis in the system zone.
        fun at(day: LocalDate, hour: Int) = day.atTime(hour, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        ReminderStore(app).run {
            // Zahnarzt at 8 and Sport at 18 fall on today. Friseur falls tomorrow and must stay
            // off the plan.
            listOf("Sport" to at(today, 18), "Zahnarzt" to at(today, 8), "Friseur" to at(today.plusDays(1), 9)).forEach { (title, millis) ->
                add(title, "", millis, null, ReminderRepeat.ONCE, emptyList(), EntryCategory.NONE, false)
            }
            // Due today only at its second time.
            add("Apotheke", "", at(today.plusDays(1), 6), at(today, 12), ReminderRepeat.ONCE, emptyList(), EntryCategory.NONE, false)
        }
        // Steuer is added with true as the third argument and later shows as an important note.
        // Rezept is pinned by the id read back from notes.
        NoteStore(app).run {
            addNote("Steuer", "bis Freitag", true, emptyList(), EntryCategory.NONE)
            addNote("Rezept", "Teig", false, emptyList(), EntryCategory.NONE)
            togglePinned(notes.first { it.title == "Rezept" }.id)
        }
        // Eight items are stored. Today shows six and sums up the other two as "+ 2 weitere".
        ShoppingStore(app).run { (1..8).forEach { add("Artikel $it") } }
        // The balance and pot are stored in cents: 100_000 shows as "1.000,00" and 50_000 shows as
        // "von 500,00".
        BudgetStore(app).run { setBalance(100_000); addSavingsPot("Urlaub", 50_000) }
        changedBehindTheScreen()

        // The plan is sorted by time: 08:00, then Apotheke at 12:00, its second time, which falls
        // today, then 18:00.
        assertAbove("08:00", "Zahnarzt", "12:00", "Apotheke", "18:00", "Sport")
        compose.onNodeWithText("Friseur").assertDoesNotExist()
        // Each call fails unless the row can be scrolled to.
        listOf("Steuer", "Rezept", "Urlaub").forEach { row(it) }
        (1..6).forEach { row("Artikel $it") }
        // Only items 1 to 6 are listed, so 8 − 6 = 2 remain for the "+ 2 weitere" row.
        compose.onNodeWithText("Artikel 7").assertDoesNotExist()
        row("+ 2 weitere")
        // The pot's row is matched by substring, as "von 500,00" is only part of its text.
        row("von 500,00", true)
        row("1.000,00", true)

        // Ticking a shopping item takes it off the open list and moves the next one up.
        row("Artikel 1").performClick()
        // After the tick, seven items are open. Artikel 7 takes the sixth place and 7 − 6 = 1 is
        // left for "+ 1 weitere".
        compose.onNodeWithText("Artikel 1").assertDoesNotExist()
        row("Artikel 7")
        row("+ 1 weitere")
        // An important note can be marked done here.
        row("Steuer")
        // The toggle is the one inside Steuer's row. Once it is done, the important-notes section
        // falls back to its empty text, and the stored note reads completed.
        compose.onNode(isToggleable() and hasAnyAncestor(hasText("Steuer"))).performClick()
        row("Keine wichtigen Notizen offen.")
        assertTrue(NoteStore.readNotes(app).first { it.title == "Steuer" }.completed)

        // Each filled row opens the same tab as its empty state did. The shopping remainder row
        // opens "Notizen".
        opens("Zahnarzt", "Erinnerungen")
        opens("Rezept", "Notizen")
        opens("+ 1 weitere", "Notizen")
        opens("Urlaub", "Budget")
        opens("1.000,00", "Budget")
    }

    @Test
    fun sectionsFollowTheStartPageSettings() {
        start()
        // The default order and visibility: these three show, and the three checked below are
        // hidden.
        assertAbove("Tagesplan", "Wichtige Notizen", "Frei verfügbar")
        listOf("Einkaufsliste", "Angeheftete Notizen", "Spartöpfe").forEach { compose.onNodeWithText(it).assertDoesNotExist() }

        TodaySettingsStore(app).run {
            // After both moves, BUDGET stands first in sections, as the assertion at the end
            // expects.
            move(TodaySection.BUDGET, -10)
            move(TodaySection.BUDGET, -1)
            toggle(TodaySection.REMINDERS)
            toggle(TodaySection.SHOPPING)
        }
        changedBehindTheScreen()
        assertAbove("Frei verfügbar", "Wichtige Notizen", "Einkaufsliste")
        compose.onNodeWithText("Tagesplan").assertDoesNotExist()
        // Each pair is a section and whether it shows. REMINDERS keeps its place while hidden.
        assertEquals(
            listOf(TodaySection.BUDGET to true, TodaySection.REMINDERS to false, TodaySection.NOTES to true, TodaySection.SHOPPING to true),
            TodaySettingsStore(app).sections.take(4)
        )
    }

    @Test
    fun shoppingListSurvivesANewStore() {
        ShoppingStore(app).run {
            // " Milch " is stored trimmed and the blank entry is dropped. That leaves Milch, Brot
            // and Eier, so items[1] is Brot and items[2] is Eier.
            listOf(" Milch ", " ", "Brot", "Eier").forEach(::add)
            setPurchased(items[1].id, true)
            remove(items[2].id)
        }
        // A fresh store reads back what the first one wrote.
        assertEquals(listOf("Milch" to false, "Brot" to true), ShoppingStore(app).items.map { it.text to it.purchased })
    }
}
