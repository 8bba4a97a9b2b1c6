/*
 * A key function that ignores its argument and always returns null.
 */
package de.garvivo.mem

internal object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
