/*
 * Drives the Budget tab of MainActivity the way a user would and, after each group of steps,
 * compares BudgetStore with what the screen shows. The helpers find controls by text, semantics
 * actions and dialog ancestry, and scroll the list to a control before pressing it. store reads a
 * fresh BudgetStore from the activity on every access, so each check sees what was last saved. The
 * steps build on each other (accounts, fixed costs, bookings, weekly plan, savings allocation,
 * savings pot), so changing an early amount shifts every later expected number.
 */
package de.garvivo.mem

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import java.text.NumberFormat
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BudgetScreenTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, not a field: every use builds a new BudgetStore, which therefore reflects what the
     * screen has saved at that moment.
     */
    private val store get() = BudgetStore(compose.activity)
    /**
     * Formats cents the way the screen shows euros in German notation; for example, 8000 cents is
     * formatted as 80.0 with the German currency format.
     */
    private fun eur(cents: Long) = NumberFormat.getCurrencyInstance(Locale.GERMANY).format(cents / 100.0)
    private fun scrollTo(matcher: SemanticsMatcher) = compose.onNode(hasScrollToNodeAction()).performScrollToNode(matcher)
    private fun show(matcher: SemanticsMatcher) { scrollTo(matcher); compose.onNode(matcher).assertExists() }
    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()
    /**
     * Limited to nodes inside a dialog, because labels such as Löschen or Speichern can also
     * appear outside it.
     */
    private fun inDialog(text: String) = compose.onNode(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
    /**
     * Also limited to dialogs, since the main screen has Betrag fields of its own.
     */
    private fun type(label: String, text: String) = compose.onNode(hasText(label) and hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement(text)
    // Controls in the list are pressed as accessibility services press them.
    private fun press(matcher: SemanticsMatcher) { scrollTo(matcher); compose.onNode(matcher).performSemanticsAction(SemanticsActions.OnClick) }
    /**
     * Picks the + beside the given section heading, since several sections each have one.
     */
    private fun add(section: String) = press(hasText("+") and hasAnySibling(hasText(section)))
    /**
     * Opens the item's overflow menu by its content description, then clicks the named menu entry.
     */
    private fun menu(item: String, action: String) { press(hasContentDescription("Weitere Aktionen für $item")); click(action) }
    /**
     * Passes only if a single node carries both the label and the formatted amount.
     */
    private fun figure(label: String, cents: Long) = show(hasText(label) and hasText(eur(cents)))

    @Test
    fun budgetTabBooksPlansAndSavesAsTheStoreDoes() {
        click("Budget")
        // The screen has two Betrag fields: the first sets the account balance, the second the
        // cash.
        val fields = compose.onAllNodes(hasText("Betrag") and hasSetTextAction())
        fields[0].performTextReplacement("1.000,00")
        click("Kontostand speichern")
        fields[1].performTextReplacement("50,00")
        click("Bargeld speichern")
        click("Bargeld abheben / ins Konto einzahlen")
        // 2.000 euro exceeds the 1.000,00 on the account, so the dialog stays open with the error,
        // and the same dialog then takes 20,00.
        type("Betrag", "2.000")
        inDialog("Umbuchen")
        compose.onNode(hasText("Auf Konto ist nicht so viel Geld.")).assertExists()
        type("Betrag", "20,00")
        inDialog("Umbuchen")
        // 100000 − 2000 on the account and 5000 + 2000 in cash, in cents.
        assertEquals(98000L to 7000L, store.state.let { it.balanceCents to it.cashCents })

        add("Fixkosten"); type("Bezeichnung", "Miete"); type("Betrag pro Monat", "500"); inDialog("Speichern")
        add("Fixkosten"); type("Bezeichnung", "Strom"); type("Betrag pro Monat", "80"); inDialog("Speichern")
        menu("Miete", "Teilzahlung"); type("Betrag", "200"); inDialog("Bezahlen")
        press(hasContentDescription("Strom bezahlt"))
        // 98000 − 20000 for the part payment on Miete − 8000 for Strom paid in full = 70000.
        assertEquals(70000L, store.state.balanceCents)
        // Raising Strom to 90 after it was paid at 80 leaves 10 open. Deleting Miete gives its 200
        // back, which the 90000 balance checked later confirms.
        menu("Strom", "Bearbeiten"); type("Betrag pro Monat", "90"); inDialog("Speichern")
        menu("Miete", "Löschen"); inDialog("Löschen")
        val strom = store.state.fixedCosts.single()
        assertEquals(listOf("Strom", 9000L, 8000L), listOf(strom.name, strom.amountCents, strom.paidCents))
        show(hasText("${eur(8000)} von ${eur(9000)} bezahlt, offen ${eur(1000)}"))

        // A booking starts as an expense from the account; Flohmarkt is switched to income into
        // cash.
        add("Buchungen"); type("Beschreibung", "Einkauf"); type("Betrag", "30"); inDialog("Speichern")
        add("Buchungen"); type("Beschreibung", "Flohmarkt"); type("Betrag", "15"); inDialog("Einnahme"); inDialog("Bargeld"); inDialog("Speichern")
        add("Buchungen"); type("Beschreibung", "Gestern"); type("Betrag", "5")
        // No weekly budget is planned yet, so only today can be booked: a day earlier is refused
        // with the message, and the dialog is cancelled.
        compose.onNode(hasContentDescription("Datum: Tag früher")).performClick()
        inDialog("Speichern")
        compose.onNode(hasText("An diesem Tag kann nicht gebucht werden", substring = true)).assertExists()
        inDialog("Abbrechen")
        // Einkauf moves to cash at 40: the account gets its 3000 back (90000), and cash goes 7000
        // + 1500 − 4000 = 4500. Deleting Flohmarkt then takes its 1500, leaving 3000.
        menu("Einkauf", "Bearbeiten"); type("Betrag", "40"); inDialog("Bargeld"); inDialog("Speichern")
        menu("Flohmarkt", "Löschen"); inDialog("Löschen")
        val entry = store.state.entries.single()
        assertEquals(listOf("Einkauf", 4000L, false, BudgetAccount.CASH), listOf(entry.description, entry.amountCents, entry.isIncome, entry.account))
        assertEquals(90000L to 3000L, store.state.let { it.balanceCents to it.cashCents })
        show(hasText("−" + eur(4000)))

        press(hasText("Planen") and hasClickAction())
        inDialog("Planen")
        val status = store.weeklyBudgetStatus!!
        // Planning splits the 89000 left after Strom's open 1000 over three weeks (integer
        // division gives 29666). Today's cash purchase of 4000 counts as spent.
        assertEquals(Triple(89000L / 3, 4000L, 3), Triple(status.budgetCents, status.spentCents, status.remainingWeeks))
        figure("Budget", status.budgetCents)
        figure("Ausgegeben", status.spentCents)
        figure("Übrig", status.remainingCents)
        figure("Übertragenes Defizit", status.carryDeficitCents)
        show(hasText("Verbleibende Wochen: 3"))

        // Savings come from a finished week's rollover; days can't pass here, so the stored data gets them.
        val second = store.weeklyBudgetTargets[1].start.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
        press(hasContentDescription("Rücklage zuteilen ab $second"))
        type("Betrag", "10")
        inDialog("Zuteilen")
        compose.onNode(hasText("So viel liegt nicht in der Rücklage.")).assertExists()
        // With savings at 0 the first Zuteilen fails; this write sets 3000 under the store's key,
        // and the second Zuteilen in the same open dialog then succeeds.
        compose.activity.getSharedPreferences("budget_data", Context.MODE_PRIVATE).edit().putLong("savingsCents", 3000).commit()
        inDialog("Zuteilen")
        // Only the target that was pressed, the second one, gets the 1000.
        assertEquals(listOf(0L, 1000L, 0L), store.weeklyBudgetTargets.map { it.allocatedCents })
        show(hasText("Zugeteilt: ${eur(1000)}"))

        add("Sparziele"); type("Name", "Urlaub"); type("Zielbetrag", "100"); inDialog("Anlegen")
        // 500 euro are asked for, but the pot stops at its 100 target, hence 10000 saved.
        menu("Urlaub", "Einzahlen"); type("Betrag", "500"); inDialog("Einzahlen")
        assertEquals(10000L, store.state.savingsPots.single().savedCents)
        show(hasText("${eur(10000)} von ${eur(10000)} gespart"))

        // One instance for the reads below, instead of a new store on each access.
        val free = store
        // 89000 is the account after Strom's open 1000; 76000 lies 13000 lower, as much as the
        // pot's 10000 and the 3000 of savings together.
        assertEquals(89000L to 76000L, free.availableBankAfterFixedCosts to free.availableBankAfterReserves)
        figure("Konto nach offenen Fixkosten", free.availableBankAfterFixedCosts)
        figure("Nach Rücklage, Sparzielen und Zuteilungen", free.availableBankAfterReserves)
        figure("Rücklage aus Wochenbudgets", free.state.savingsCents)
        scrollTo(hasText("Geldbestände"))
        // The money input fields hold the account's 90000 and the cash's 3000 cents as
        // German-formatted text.
        compose.onAllNodes(hasText("900,00") and hasSetTextAction())[0].assertExists()
        compose.onAllNodes(hasText("30,00") and hasSetTextAction())[0].assertExists()
    }
}
