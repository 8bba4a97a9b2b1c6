package de.garvivo.mem

/**
 * Every index yields null, so items share no distinct content type.
 */
class ItemContentTypeFunction(private val items: List<Reminder>) : Function1<Int, Any?> {
  // No content type is given; the item is only looked up.
  override operator fun invoke(index: Int): Any? {
    // Still throws for an index outside items.
    items[index]
    return null
  }
}
