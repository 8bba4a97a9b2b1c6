/*
 * Turns a key lambda that takes an index and a reminder into an index-only function.
 */
package de.garvivo.mem

class ItemKeyFunction(private val key: (Int, Reminder) -> Any, private val items: List<Reminder>) : Function1<Int, Any> {
  override operator fun invoke(index: Int): Any {
    return key(index, items[index])
  }
}
