/*
 * One checklist entry; completed defaults to false, so items created by reconcileChecklistItems
 * start unchecked, and checklistItemsForDisplay puts completed ones last.
 */
package de.garvivo.mem

data class NoteChecklistItem(
    val id: String,
    val text: String,
    val completed: Boolean = false,
)
