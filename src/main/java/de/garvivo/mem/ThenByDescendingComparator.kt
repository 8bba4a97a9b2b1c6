package de.garvivo.mem

import kotlin.comparisons.compareValues

class ThenByDescendingComparator(private val comparator: Comparator<Note>) : Comparator<Note> {

    // Ties in the wrapped comparator are broken by note id, higher id first.
    override fun compare(left: Note, right: Note): Int {
        return comparator.compare(left, right).let { result ->
            if (result == 0) compareValues(right.id, left.id)
            else result
        }
    }
}
