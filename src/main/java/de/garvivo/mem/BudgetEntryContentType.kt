/*
 * Maps a list index to the content type of the budget entry at that position.
 */
package de.garvivo.mem

internal class BudgetEntryContentType(
    private val contentType: (BudgetEntry) -> Any?,
    private val items: List<BudgetEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
