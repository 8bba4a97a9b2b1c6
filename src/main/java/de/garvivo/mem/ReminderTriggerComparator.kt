/*
 * Orders reminders by ascending trigger time, so the earliest comes first.
 */
package de.garvivo.mem

class ReminderTriggerComparator : Comparator<Reminder> {
  override fun compare(a: Reminder, b: Reminder): Int = compareValues(a.triggerAtMillis, b.triggerAtMillis)
}
