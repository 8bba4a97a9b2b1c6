/*
 * Maps a list index to the key of the budget entry at that position.
 */
package de.garvivo.mem

internal class BudgetEntryKey(
    private val key: (BudgetEntry) -> Any,
    private val items: List<BudgetEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
