/*
 * Pairs an updated weekly budget config with the savings increase in cents.
 */
package de.garvivo.mem

data class WeeklyBudgetAdvance(
    val config: WeeklyBudgetConfig,
    val savingsIncreaseCents: Long
)
