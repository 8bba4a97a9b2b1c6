/*
 * Five outcomes for checking weekly budget periods, of which VALID is one.
 */
package de.garvivo.mem

enum class WeeklyBudgetPeriodValidation { VALID, EMPTY, INVALID_RANGE, CURRENT_WEEK_MISSING, NOT_CONTIGUOUS }
