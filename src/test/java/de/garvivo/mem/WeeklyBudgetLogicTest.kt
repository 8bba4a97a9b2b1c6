package de.garvivo.mem

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WeeklyBudgetLogicTest {
    private fun jan(day: Int) = LocalDate.of(2026, 1, day)
    private fun week(start: LocalDate, end: LocalDate) = WeeklyBudgetPeriod(start, end)

    @Test
    fun periodSplitsIntoCalendarWeeksOrNothing() {
        // A Wednesday start runs to that Sunday, middle weeks run Monday to Sunday, the last takes the rest.
        assertEquals(
            listOf(week(jan(7), jan(11)), week(jan(12), jan(18)), week(jan(19), LocalDate.of(2026, 2, 3))),
            weeklyBudgetPeriods(jan(7), LocalDate.of(2026, 2, 3), 3)
        )
        assertEquals(listOf(week(jan(7), jan(30))), weeklyBudgetPeriods(jan(7), jan(30), 1))
        // Two days can't hold three weeks; a reversed range gives no weeks either.
        assertEquals(emptyList<WeeklyBudgetPeriod>(), weeklyBudgetPeriods(jan(7), jan(8), 3))
        assertEquals(emptyList<WeeklyBudgetPeriod>(), weeklyBudgetPeriods(jan(7), jan(6), 1))
    }

    @Test
    fun rolloverCarriesTheDeficitReleasesLeftoversAndStopsAtTheLastWeek() {
        val first = WeeklyBudgetConfig(jan(5).toEpochDay(), jan(11).toEpochDay(), 10000, remainingWeeks = 3, periodEndEpochDay = jan(28).toEpochDay())
        // 2500 overspent: carried, and taken from the next week's budget.
        val over = advanceWeeklyBudgetConfig(first, 12500)!!
        assertEquals(WeeklyBudgetConfig(jan(12).toEpochDay(), jan(18).toEpochDay(), 7500, 2500, 2, jan(28).toEpochDay(), 10000), over.config)
        assertEquals(0L, over.savingsIncreaseCents)
        // 2500 left: it goes to savings, the next week gets the full base again and runs to the period's end.
        val under = advanceWeeklyBudgetConfig(over.config, 5000)!!
        assertEquals(WeeklyBudgetConfig(jan(19).toEpochDay(), jan(28).toEpochDay(), 10000, 0, 1, jan(28).toEpochDay(), 10000), under.config)
        assertEquals(2500L, under.savingsIncreaseCents)
        assertNull(advanceWeeklyBudgetConfig(under.config, 0))
    }

    @Test
    fun targetsListTheRemainingWeeksWithTheirMergedAllocations() {
        val config = WeeklyBudgetConfig(jan(7).toEpochDay(), jan(11).toEpochDay(), 5000, remainingWeeks = 3, periodEndEpochDay = jan(28).toEpochDay())
        val empty = weeklyBudgetTargets(config, emptyList())
        assertEquals(listOf(jan(7) to jan(11), jan(12) to jan(18), jan(19) to jan(28)), empty.map { it.start to it.end })
        var allocations = addWeeklyBudgetAllocation(emptyList(), empty[1], 1500)
        allocations = addWeeklyBudgetAllocation(allocations, empty[1], 500)
        assertEquals(1, allocations.size)
        // A range that is not one of the weeks counts in none.
        allocations = allocations + WeeklyBudgetAllocation(jan(12).toEpochDay(), jan(17).toEpochDay(), 999)
        assertEquals(listOf(0L, 2000L, 0L), weeklyBudgetTargets(config, allocations).map { it.allocatedCents })
    }
}
