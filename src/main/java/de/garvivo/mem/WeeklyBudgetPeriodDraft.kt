/*
 * A file-private pair of dates where both ends may be null and start out null.
 */
package de.garvivo.mem

import java.time.LocalDate

private data class WeeklyBudgetPeriodDraft(val start: LocalDate? = null, val end: LocalDate? = null)
