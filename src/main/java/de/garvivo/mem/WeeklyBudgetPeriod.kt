package de.garvivo.mem

import java.time.LocalDate

/** One calendar week inside a reserved period. */
data class WeeklyBudgetPeriod(
    val start: LocalDate,
    val end: LocalDate,
)
