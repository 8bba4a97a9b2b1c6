/*
 * Wraps a list of weekly budget allocations in a single value.
 */
package de.garvivo.mem

data class WeeklyBudgetAllocationRemap(
    val allocations: List<WeeklyBudgetAllocation>,
)
