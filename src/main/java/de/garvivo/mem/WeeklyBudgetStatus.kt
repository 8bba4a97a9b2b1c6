/*
 * Immutable snapshot of one week's date range, budget, spending, remaining amount, carried
 * deficit, remaining weeks and allocation, in cents.
 */
package de.garvivo.mem

import java.time.LocalDate

data class WeeklyBudgetStatus(
    val start: LocalDate,
    val end: LocalDate,
    val budgetCents: Long,
    val spentCents: Long,
    val remainingCents: Long,
    val carryDeficitCents: Long,
    val remainingWeeks: Int,
    val allocatedCents: Long
)
