/*
 * An immutable note record with importance, completion and pin flags; a non-null deletedAtMillis
 * marks the note as deleted.
 */
package de.garvivo.mem

data class Note(
    val id: String,
    val title: String,
    val text: String,
    val important: Boolean,
    val completed: Boolean,
    val attachments: List<Attachment> = emptyList(),
    val category: EntryCategory = EntryCategory.NONE,
    val pinned: Boolean = false,
    val deletedAtMillis: Long? = null
)
