/*
 * Groups two cent amounts as Long with an Int count of rounding extra weeks.
 */
package de.garvivo.mem

data class WeeklyBudgetReconfiguration(
    val baseWeeklyBudgetCents: Long,
    val currentWeeklyBudgetCents: Long,
    val roundingExtraWeeks: Int,
)
