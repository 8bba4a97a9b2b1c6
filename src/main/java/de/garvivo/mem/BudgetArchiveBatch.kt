/*
 * Holds an id, a reset day as an epoch-day Long and a list of budget entries as one value.
 */
package de.garvivo.mem

data class BudgetArchiveBatch(
    val id: String,
    val resetEpochDay: Long,
    val entries: List<BudgetEntry>,
)
