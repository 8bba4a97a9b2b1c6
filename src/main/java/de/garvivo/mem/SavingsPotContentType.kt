/*
 * Maps a list index to the content type of the savings pot at that position.
 */
package de.garvivo.mem

internal class SavingsPotContentType(
    private val contentType: (SavingsPot) -> Any?,
    private val items: List<SavingsPot>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
