/*
 * Immutable reminder record with a main and optional second trigger time, a repeat rule, two
 * optional completion epoch days and an optional deletion timestamp.
 */
package de.garvivo.mem

data class Reminder(
    val id: String,
    val title: String,
    val details: String,
    val triggerAtMillis: Long,
    val secondTriggerAtMillis: Long?,
    val repeat: ReminderRepeat,
    val completed: Boolean,
    val attachments: List<Attachment> = emptyList(),
    val firstCompletedEpochDay: Long? = null,
    val secondCompletedEpochDay: Long? = null,
    val category: EntryCategory = EntryCategory.NONE,
    val syncToCalendar: Boolean = false,
    val deletedAtMillis: Long? = null
)
