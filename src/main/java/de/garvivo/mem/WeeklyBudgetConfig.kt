/*
 * Derived defaults: for example, weekly 5000 and deficit 300 give base 5300; periodEndEpochDay
 * defaults to endEpochDay.
 */
package de.garvivo.mem

data class WeeklyBudgetConfig(
    val startEpochDay: Long,
    val endEpochDay: Long,
    val weeklyBudgetCents: Long,
    val carryDeficitCents: Long = 0L,
    val remainingWeeks: Int = 1,
    val periodEndEpochDay: Long = endEpochDay,
    val baseWeeklyBudgetCents: Long = weeklyBudgetCents + carryDeficitCents
)
