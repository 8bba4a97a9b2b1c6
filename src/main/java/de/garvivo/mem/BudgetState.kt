/*
 * Immutable snapshot of the whole budget; every field has a default, so BudgetState() starts with
 * zero balances, no weekly budget and empty lists.
 */
package de.garvivo.mem

data class BudgetState(
    val balanceCents: Long = 0L,
    val cashCents: Long = 0L,
    val fixedCosts: List<FixedCost> = emptyList(),
    val entries: List<BudgetEntry> = emptyList(),
    val weeklyBudget: WeeklyBudgetConfig? = null,
    val savingsCents: Long = 0L,
    val savingsPots: List<SavingsPot> = emptyList(),
    val weeklyBudgetAllocations: List<WeeklyBudgetAllocation> = emptyList()
)
