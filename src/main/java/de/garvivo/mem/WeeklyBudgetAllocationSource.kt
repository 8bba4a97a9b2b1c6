/*
 * Two sources a weekly budget allocation can name: savings or income.
 */
package de.garvivo.mem

enum class WeeklyBudgetAllocationSource {
    SAVINGS,
    INCOME,
}
