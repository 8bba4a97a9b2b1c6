/*
 * Maps a list index to the key of the savings pot at that position.
 */
package de.garvivo.mem

internal class SavingsPotKey(
    private val key: (SavingsPot) -> Any,
    private val items: List<SavingsPot>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
