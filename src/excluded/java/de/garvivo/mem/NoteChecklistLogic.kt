package de.garvivo.mem

import java.util.UUID

/**
 * Lines are trimmed and blank ones dropped, so "  a \n\n b" gives ["a", "b"].
 */
fun parseChecklistLines(text: String): List<String> =
    text.lines()
        .map { it.trim() }
        .filter { it.isNotBlank() }

/**
 * Unchecked items come first, and the original index keeps their order within each group.
 */
fun checklistItemsForDisplay(items: List<NoteChecklistItem>): List<NoteChecklistItem> =
    items.withIndex()
        .sortedWith(compareBy<IndexedValue<NoteChecklistItem>> { it.value.completed }.thenBy { it.index })
        .map { it.value }

/**
 * Builds one item per non-blank line in text order. A line reuses the first unused existing item
 * with the same text, keeping its id and checked state; other lines become new unchecked items.
 */
fun reconcileChecklistItems(
    existing: List<NoteChecklistItem>,
    text: String,
    newId: () -> String = { UUID.randomUUID().toString() },
): List<NoteChecklistItem> {
    // Matched items are removed from the pool, so duplicate lines each claim a different existing
    // item. Two "Milk" lines with one existing "Milk" keep its id once and create one new item.
    val pool = existing.toMutableList()
    return parseChecklistLines(text).map { line ->
        pool.indexOfFirst { it.text == line }
            .takeIf { it >= 0 }
            ?.let { pool.removeAt(it) }
            ?: NoteChecklistItem(newId(), line)
    }
}

/**
 * Only text is joined. Checked state survives a round trip only through reconcileChecklistItems
 * matching the same text.
 */
fun checklistText(items: List<NoteChecklistItem>): String =
    items.joinToString("\n") { it.text }

fun noteDisplayText(note: Note): String =
    if (note.isChecklist) {
        checklistItemsForDisplay(note.checklistItems)
            .joinToString("\n") { item -> "${if (item.completed) "☑" else "☐"} ${item.text}" }
    } else {
        note.text
    }

/**
 * A blank query matches every note.
 */
fun noteMatchesSearch(note: Note, query: String): Boolean =
    query.isBlank() ||
        note.title.contains(query, ignoreCase = true) ||
        note.text.contains(query, ignoreCase = true) ||
        note.checklistItems.any { it.text.contains(query, ignoreCase = true) }

/**
 * Turns a plain note titled "Einpacken" into a checklist with one item per non-blank line.
 */
fun migrateEinpackenNote(
    note: Note,
    newId: () -> String = { UUID.randomUUID().toString() },
): Note {
    // Checklists and other titles return unchanged. The title match ignores surrounding spaces and
    // case.
    if (note.isChecklist || note.title.trim().equals("Einpacken", ignoreCase = true).not()) return note
    val items = parseChecklistLines(note.text).map { NoteChecklistItem(newId(), it) }
    // Text with no non-blank lines leaves the note plain rather than an empty checklist.
    return if (items.isEmpty()) note else note.copy(isChecklist = true, checklistItems = items)
}
