/*
 * An amount in cents assigned to an inclusive-looking epoch-day span.
 */
package de.garvivo.mem

data class WeeklyBudgetAllocation(
    val startEpochDay: Long,
    val endEpochDay: Long,
    val amountCents: Long
)
