/*
 * Immutable pairing of a date range with an allocated amount in cents.
 */
package de.garvivo.mem

import java.time.LocalDate

data class WeeklyBudgetTarget(
    val start: LocalDate,
    val end: LocalDate,
    val allocatedCents: Long
)
