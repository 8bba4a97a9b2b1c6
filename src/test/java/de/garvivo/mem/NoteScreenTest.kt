/*
 * Drives the notes tab of MainActivity through Compose UI tests under Robolectric, and checks both
 * what the screen shows and what NoteStore, ShoppingStore and the notification manager end up
 * holding. Each test starts with openNotes, which grants the notification permission, launches the
 * activity and selects the tab. Helpers then find fields, overflow menus and done toggles by their
 * text or by a sibling title. The important-note test sends the notification's own pending intents
 * and calls receiverRan before each assertion, so the receiver's store write has reached the
 * composition.
 */
package de.garvivo.mem

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
// Text is measured as on a device, so rows squeeze or wrap as they would there.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NoteScreenTest {
    /**
     * The empty rule starts no activity of its own; it attaches to the composition of whatever
     * activity the test launches through ActivityScenario.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Stays null until openNotes launches the activity, so close has nothing to shut in a test
     * that never opened it.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * Runs after every test, so a launched activity does not carry over into the next one.
     */
    @After fun close() { scenario?.close() }
    /**
     * A getter, so each read queries the shadowed NotificationManager again and sees posts and
     * cancellations made since the last read.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * The permission is granted before launch, so the activity already holds it when it starts;
     * the Role.Tab matcher picks the tab itself rather than any other node that shows "Notizen".
     */
    private fun openNotes() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNode(hasText("Notizen") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
    }

    // The screen's own "+" is the only one: the bar shows its FAB on Erinnerungen alone.
    private fun plus() = compose.onNodeWithText("+").performClick()
    /**
     * Requiring a set-text action picks the editable field carrying the label, not plain text with
     * the same words.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))
    /**
     * Picks the toggleable node that shares a parent with the title's text, so each card's own
     * done control is found even when several cards have one.
     */
    private fun done(title: String) = compose.onNode(isToggleable() and hasAnySibling(hasText(title)))

    /**
     * Opens the editor, types the title, optionally turns on the important switch, and saves;
     * callers call it repeatedly, so each save must return to the list where the next "+" is
     * found.
     */
    private fun addNote(title: String, important: Boolean = false) {
        plus()
        field("Titel").performTextInput(title)
        if (important) compose.onNodeWithText("Wichtig (bleibt als Mitteilung sichtbar)").performClick()
        compose.onNodeWithText("Speichern").performClick()
    }

    /**
     * Matching the overflow button by its sibling title opens the menu of the intended card when
     * every card shows the same icon.
     */
    private fun menu(title: String, action: String) {
        compose.onNode(hasContentDescription("Weitere Aktionen") and hasAnySibling(hasText(title))).performClick()
        compose.onNodeWithText(action).performClick()
    }

    // The receiver's write reaches the screen through NoteStore's listener (see TodayScreenTest).
    private fun receiverRan() {
        // Idling runs the work the broadcast posted to the main looper; sendApplyNotifications
        // then announces the state the store changed outside a composition, so the next assertion
        // reads the new value.
        ShadowLooper.idleMainLooper()
        Snapshot.sendApplyNotifications()
    }

    /**
     * Both helpers read semantics geometry in root pixels: y orders cards vertically, and height
     * compares chip sizes.
     */
    private fun y(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y
    private fun height(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().size.height

    /**
     * Walks one note through its whole life: add, edit, pin, done, trash, restore, trash again and
     * delete for good, with a second note kept as a reference.
     */
    @Test
    fun notesAddEditPinDoneTrashRestoreAndDeleteForGood() {
        openNotes()
        plus()
        // With the title still empty, Speichern is disabled; Abbrechen closes the editor without
        // saving.
        compose.onNodeWithText("Speichern").assertIsNotEnabled()
        compose.onNodeWithText("Abbrechen").performClick()
        addNote("Einkauf")
        addNote("Steuer", important = true)
        // Only Steuer was saved as important, so this badge belongs to its card.
        compose.onNodeWithText("Wichtig").assertExists()

        menu("Einkauf", "Bearbeiten")
        field("Titel").performTextReplacement("Einkauf planen")
        // Scrolled first because the category chip may sit below the visible part of the editor.
        compose.onNodeWithText("Haushalt").performScrollTo().performClick()
        // Einkauf was saved without the important flag, so this click turns it on; the card later
        // carries a category, "Wichtig" and "Angeheftet" together.
        compose.onNodeWithText("Wichtig (bleibt als Mitteilung sichtbar)").performClick()
        compose.onNodeWithText("Speichern").performClick()
        compose.onNodeWithText("Haushalt").assertExists()

        // The older note, pinned, moves above the newer one.
        menu("Einkauf planen", "Anheften")
        compose.onNodeWithText("Angeheftet").assertExists()
        assertTrue(y("Einkauf planen") < y("Steuer"))
        // With category, "Wichtig" and "Angeheftet" the chips wrap instead of squeezing one.
        assertEquals(height("Haushalt"), height("Angeheftet"))
        // assertIsOn confirms that the click changed the toggle's state, not just that the node
        // was clickable.
        done("Einkauf planen").performClick().assertIsOn()

        menu("Einkauf planen", "Löschen")
        // The menu's Löschen opens a confirmation, and its button of the same name is the only
        // "Löschen" left on screen.
        compose.onNodeWithText("Löschen").performClick()
        compose.onNodeWithText("Einkauf planen").assertDoesNotExist()
        // The Papierkorb filter lists trashed notes; restoring the only trashed one leaves the
        // trash empty.
        compose.onNodeWithText("Papierkorb").performClick()
        menu("Einkauf planen", "Wiederherstellen")
        compose.onNodeWithText("Der Papierkorb ist leer.").assertExists()
        compose.onNodeWithText("Alle Notizen").performClick()
        menu("Einkauf planen", "Löschen")
        compose.onNodeWithText("Löschen").performClick()
        compose.onNodeWithText("Papierkorb").performClick()
        // In the trash, Endgültig löschen needs no further confirmation here and removes the note
        // at once.
        menu("Einkauf planen", "Endgültig löschen")
        compose.onNodeWithText("Der Papierkorb ist leer.").assertExists()
        // readNotes reads what is persisted, so this checks storage, not the screen: only Steuer
        // remains, and nothing is left in the trash either.
        assertEquals(listOf("Steuer"), NoteStore.readNotes(app).map { it.title })
    }

    /**
     * An important note posts one ongoing notification; a swipe reposts it until its Erledigt
     * action marks the note done.
     */
    @Test
    fun importantNoteStaysOngoingUntilDoneThroughItsNotification() {
        openNotes()
        addNote("Steuer", important = true)
        // single() fails when no notification, or more than one, was posted.
        val posted = notifications.single()
        // A nonzero result of the AND with FLAG_ONGOING_EVENT means the ongoing flag is set.
        assertTrue(posted.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals("Erledigt", posted.actions.single().title)

        // Swiped away: Android drops it and sends its delete intent, which brings it back.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        posted.deleteIntent.send()
        receiverRan()
        assertEquals(1, notifications.size)

        // The Erledigt action removes the notification and ticks the card's done toggle through
        // the same store listener.
        posted.actions.single().actionIntent.send()
        receiverRan()
        assertTrue(notifications.isEmpty())
        done("Steuer").assertIsOn()
        // Once done, a swipe brings nothing back.
        posted.deleteIntent.send()
        receiverRan()
        assertTrue(notifications.isEmpty())
    }

    /**
     * Three items are added in order, so the "Entfernen" buttons follow that order and index 2
     * removes Eier; clicking Brot marks it purchased, and ShoppingStore's items show the persisted
     * order and flags.
     */
    @Test
    fun shoppingListOnTheNotesScreen() {
        openNotes()
        listOf("Milch", "Brot", "Eier").forEach {
            field("Artikel").performTextInput(it)
            compose.onNodeWithText("Hinzufügen").performClick()
        }
        compose.onNodeWithText("Brot").performClick().assertIsOn()
        compose.onAllNodesWithText("Entfernen")[2].performClick()
        compose.onNodeWithText("Eier").assertDoesNotExist()
        assertEquals(listOf("Milch" to false, "Brot" to true), ShoppingStore(app).items.map { it.text to it.purchased })
    }
}
