/*
 * Exercises BudgetStore directly against the budget_data preferences of a fresh Robolectric
 * application in each test. Most tests call store methods and read state back, sometimes through a
 * new BudgetStore to show that the change was saved. The rollover, migration and month-reset tests
 * first write raw preference keys and JSON, so that loading has older data to convert. Amounts are
 * cents throughout, and dates are epoch days counted from today.
 */
package de.garvivo.mem

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.TemporalAdjusters
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BudgetStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Tests write raw keys here before a store loads them.
     */
    private val prefs = context.getSharedPreferences("budget_data", Context.MODE_PRIVATE)
    private val today = LocalDate.now()
    /**
     * Epoch day of today shifted by the offset, the form the stored entries and weeks use.
     */
    private fun day(offset: Long) = today.plusDays(offset).toEpochDay()
    /**
     * Builds stored rows by hand, as the store would find them in preferences.
     */
    private fun json(vararg pairs: Pair<String, Any>) = JSONObject().apply { pairs.forEach { (k, v) -> put(k, v) } }
    private fun array(vararg items: JSONObject) = JSONArray().apply { items.forEach { put(it) } }.toString()

    @Test
    fun transfersNeverTakeAnAccountBelowZero() {
        val store = BudgetStore(context)
        store.setBalance(10000)
        store.setCash(2000)
        // Each of these three is refused: more than the account holds, a zero amount, and more
        // than the cash holds.
        store.transfer(10001, BudgetAccount.BANK)
        store.transfer(0, BudgetAccount.BANK)
        store.transfer(2001, BudgetAccount.CASH)
        assertEquals(10000L to 2000L, store.state.balanceCents to store.state.cashCents)
        // The account argument is the side paid from: 10000 from the bank leaves 0 and 12000, then
        // 4000 from cash gives 4000 and 8000, which a new store reads back.
        store.transfer(10000, BudgetAccount.BANK)
        store.transfer(4000, BudgetAccount.CASH)
        assertEquals(4000L to 8000L, BudgetStore(context).state.let { it.balanceCents to it.cashCents })
    }

    @Test
    fun fixedCostPaymentsMoveTheBalanceAndComeBackWhenUndone() {
        val store = BudgetStore(context)
        store.setBalance(100000)
        store.addFixedCost(" Miete ", 50000)
        val id = store.state.fixedCosts.single().id
        // Checks the balance and the single cost's paid amount together.
        fun check(balance: Long, paid: Long) = assertEquals(balance to paid, store.state.balanceCents to store.state.fixedCosts.first().paidCents)
        store.addFixedCostPayment(id, 20000)
        check(80000, 20000)
        store.addFixedCostPayment(id, 99999) // capped at what is open
        check(50000, 50000)
        // Marking the cost unpaid refunds all 50000 paid back to the balance.
        store.setFixedCostPaid(id, false)
        check(100000, 0)
        store.addFixedCostPayment(id, 20000)
        store.setFixedCostPaid(id, true) // pays only the rest
        check(50000, 50000)
        store.updateFixedCost(id, "Miete", 40000) // below what is paid: refused
        // Allowed because 60000 is above the 50000 already paid; the paid amount stays as it was.
        store.updateFixedCost(id, "Miete neu", 60000)
        assertEquals(FixedCost(id, "Miete neu", 60000, 50000), store.state.fixedCosts.single())
        store.setFixedCostPaid(id, false) // a partly paid cost is refunded too
        check(100000, 0)
        store.addFixedCostPayment(id, 1000)
        // Deleting refunds the 1000 paid, so the balance is back at 100000.
        store.deleteFixedCost(id)
        assertEquals(100000L, store.state.balanceCents)
        assertTrue(store.state.fixedCosts.isEmpty())
    }

    @Test
    fun editingAnEntryMovesItsAmountBetweenAccounts() {
        val store = BudgetStore(context)
        store.setBalance(10000)
        store.setCash(5000)
        assertTrue(store.addEntry("Markt", 1200, false, BudgetAccount.CASH, today))
        // Without a weekly budget only today can be booked.
        assertFalse(store.addEntry("Gestern", 100, false, BudgetAccount.BANK, today.minusDays(1)))
        val id = store.state.entries.single().id
        // Paying 1200 in cash: 5000 − 1200 = 3800, account untouched.
        assertEquals(10000L to 3800L, store.state.balanceCents to store.state.cashCents)
        // Switching the account and amount returns 1200 to cash and takes 1500 from the account:
        // 8500 and 5000.
        assertTrue(store.updateEntry(id, "Markt", 1500, false, BudgetAccount.BANK, today))
        assertEquals(8500L to 5000L, store.state.balanceCents to store.state.cashCents)
        // As income the same entry adds instead: 10000 + 2000 = 12000.
        assertTrue(store.updateEntry(id, "Lohn", 2000, true, BudgetAccount.BANK, today))
        assertEquals(12000L, store.state.balanceCents)
        // Deleting removes the entry's effect, restoring both starting values.
        store.deleteEntry(id)
        assertEquals(10000L to 5000L, store.state.balanceCents to store.state.cashCents)
    }

    @Test
    fun potDepositsAreCappedByFreeMoneyAndTheTarget() {
        val store = BudgetStore(context)
        store.setBalance(12000)
        store.addFixedCost("Miete", 5000)
        // A blank name and a zero target are refused, and the kept name is trimmed, so exactly one
        // pot exists.
        store.addSavingsPot(" ", 100)
        store.addSavingsPot("Auto", 0)
        store.addSavingsPot(" Urlaub ", 10000)
        val pot = store.state.savingsPots.single()
        assertEquals("Urlaub", pot.name)
        // Free money is 12000 less the 5000 still open for Miete, so 7000.
        store.depositToSavingsPot(pot.id, 4000)
        store.depositToSavingsPot(pot.id, 5000) // only 3000 are still free
        assertEquals(7000L, store.state.savingsPots.single().savedCents)
        // Now 17000 − 5000 − 7000 = 5000 are free, so the 10000 target, 3000 away, is the tighter
        // cap.
        store.setBalance(17000)
        store.depositToSavingsPot(pot.id, 4000) // only 3000 are missing
        assertEquals(10000L, store.state.savingsPots.single().savedCents)
        // 17000 − 5000 open for Miete − 10000 in the pot.
        assertEquals(2000L, store.availableBankAfterReserves)
    }

    @Test
    fun refreshRollsOverEveryElapsedWeek() {
        // Seeds a first week (day −14 to −8) holding a 12500 expense against a 10000 budget, three
        // weeks left, and a period ending on day 6.
        prefs.edit()
            .putLong("weekStart", day(-14)).putLong("weekEnd", day(-8)).putLong("weeklyBudgetCents", 10000)
            .putLong("weeklyCarryDeficit", 0).putInt("weeklyRemainingWeeks", 3).putLong("weeklyPeriodEnd", day(6))
            .putLong("weeklyBaseBudgetCents", 10000)
            .putString("entries", array(json("id" to "e", "description" to "Markt", "amountCents" to 12500, "isIncome" to false, "epochDay" to day(-10))))
            .putString("weeklyBudgetAllocations", array(
                json("startEpochDay" to day(-14), "endEpochDay" to day(-8), "amountCents" to 700),
                json("startEpochDay" to day(0), "endEpochDay" to day(6), "amountCents" to 300)))
            .commit()
        val store = BudgetStore(context)
        // Week one overspent by 2500, so week two had 7500 and left all of it to savings.
        assertEquals(WeeklyBudgetConfig(day(0), day(6), 10000, 0, 1, day(6), 10000), store.state.weeklyBudget)
        assertEquals(7500L, store.state.savingsCents)
        // The allocation for the elapsed first week is dropped; today's week keeps its 300.
        assertEquals(listOf(WeeklyBudgetAllocation(day(0), day(6), 300)), store.state.weeklyBudgetAllocations)
        // The rolled-over week is written back to preferences on load.
        assertEquals(day(0), prefs.getLong("weekStart", 0))
        assertEquals(300L, store.weeklyBudgetStatus!!.allocatedCents)
    }

    @Test
    fun legacyWeeklyConfigIsMigratedAndSavedOnLoad() {
        prefs.edit()
            .putLong("weekStart", day(0)).putLong("weekEnd", day(13)).putLong("weeklyBudgetCents", 6000)
            .putLong("weeklyCarryDeficit", 1000)
            .putLong("weeklyRemainingWeeks", 2) // as a restored backup stores every number
            .commit()
        // The legacy data has one span ending on day 13; the migrated first week stops at the
        // coming Sunday (today if it is Sunday), and day 13 becomes the period end.
        val firstWeekEnd = today.with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY)).toEpochDay()
        // The expected base of 7000 equals the stored 6000 plus the 1000 deficit.
        val expected = WeeklyBudgetConfig(day(0), firstWeekEnd, 6000, 1000, 2, day(13), 7000)
        assertEquals(expected, BudgetStore(context).state.weeklyBudget)
        assertEquals(7000L, prefs.getLong("weeklyBaseBudgetCents", 0))
        // A second load yields the same config, now read from the migrated keys.
        assertEquals(expected, BudgetStore(context).state.weeklyBudget)
    }

    @Test
    fun paidFixedCostsResetInANewMonth() {
        // One cost uses paidCents, the other only the older paid flag.
        val costs = array(
            json("id" to "m", "name" to "Miete", "amountCents" to 3000, "paidCents" to 3000),
            json("id" to "s", "name" to "Strom", "amountCents" to 800, "paid" to true))
        // A month other than the current one is saved, so loading resets what was paid.
        prefs.edit().putLong("balanceCents", 5000).putString("fixedCosts", costs).putString("fixedCostMonth", "2000-01").commit()
        val store = BudgetStore(context)
        assertEquals(listOf(0L, 0L), store.state.fixedCosts.map { it.paidCents })
        // The reset moves no money: the balance keeps its 5000.
        assertEquals(5000L, store.state.balanceCents)
        // In the month they were saved in, paid amounts (and the older "paid" flag) stay.
        prefs.edit().putString("fixedCosts", costs).putString("fixedCostMonth", YearMonth.now().toString()).commit()
        // The older paid flag counts as the full 800.
        assertEquals(listOf(3000L, 800L), BudgetStore(context).state.fixedCosts.map { it.paidCents })
    }
}
