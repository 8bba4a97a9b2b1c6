/*
 * Pairs a target start day as an epoch-day Long with an amount in cents.
 */
package de.garvivo.mem

data class WeeklyIncomeAllocation(
    val targetStartEpochDay: Long,
    val amountCents: Long,
)
