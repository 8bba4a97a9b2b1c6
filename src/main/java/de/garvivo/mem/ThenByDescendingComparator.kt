package de.garvivo.mem

import kotlin.comparisons.compareValues

class ThenByDescendingComparator<T>(private val comparator: Comparator<T>) : Comparator<T> {

    // Ties in the wrapped comparator are broken by note id, higher id first.
    override fun compare(left: T, right: T): Int {
        // T must be Note, because any tie casts both sides.
        return comparator.compare(left, right).let { result ->
            if (result == 0) compareValues((right as Note).id, (left as Note).id)
            else result
        }
    }
}
