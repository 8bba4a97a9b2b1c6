/*
 * Holds the three amounts of one weekly budget rollover.
 */
package de.garvivo.mem

/**
 * When built by calculateWeeklyBudgetRollover, every value is non-negative, and deficit and
 * savings increase are never both above zero.
 */
data class WeeklyBudgetRollover(
    val nextBudgetCents: Long,
    val carryDeficitCents: Long,
    val savingsIncreaseCents: Long,
)
