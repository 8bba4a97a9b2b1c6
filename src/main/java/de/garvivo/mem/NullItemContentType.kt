/*
 * A content-type function that ignores its argument and always returns null.
 */
package de.garvivo.mem

internal object NullItemContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
