/*
 * Mirrors reminders into the first visible, writable com.google calendar through the
 * CalendarContract provider. SharedPreferences hold the on/off flag and, for each synced reminder
 * time, a key built from reminder id and slot that maps to the inserted event id. syncAll first
 * deletes events whose reminder is no longer active, then rewrites slot 0 for the main trigger and
 * slot 1 for the optional second trigger, each by deleting the old event and inserting a new one.
 * The public entry points check both calendar permissions before touching the provider.
 */
package de.garvivo.mem

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.provider.CalendarContract
import androidx.core.content.ContextCompat
import java.util.TimeZone

/** Creates and removes events for reminders in a writable Google calendar on the device. */
class CalendarSyncManager(private val context: Context) {
    /**
     * Uses the application context's preferences; besides "enabled" it holds only keys starting
     * with EVENT_PREFIX.
     */
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * Persisted flag; syncAll returns early while it is false.
     */
    var enabled: Boolean
        get() = preferences.getBoolean("enabled", false)
        set(value) {
            preferences.edit().putBoolean("enabled", value).apply()
        }

    fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) ==
            PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) ==
            PackageManager.PERMISSION_GRANTED

    /** After permission approval: enable sync and write current reminders once. */
    fun enableAndSync(reminders: List<Reminder>): String {
        // Checks for a target calendar before setting enabled, so sync stays off when none exists.
        if (!hasPermission()) return "Kalenderzugriff wurde nicht erlaubt."
        findGoogleCalendarId() ?: return "Kein beschreibbarer Google-Kalender auf diesem Gerät gefunden."
        enabled = true
        return syncAll(reminders)
    }

    /** Removes all mapped events (if calendar access is granted) and switches sync off. */
    fun disable(): String {
        // Without permission the events and their mapping entries stay in place and only the flag
        // is cleared.
        if (hasPermission()) removeAllSyncedEvents()
        enabled = false
        return "Google-Kalender-Synchronisierung ist ausgeschaltet."
    }

    fun syncAll(reminders: List<Reminder>): String {
        if (!enabled || !hasPermission()) return "Kalender-Synchronisierung ist nicht aktiv."
        val calendarId = findGoogleCalendarId() ?: return "Kein beschreibbarer Google-Kalender auf diesem Gerät gefunden."
        // A reminder counts as active only if it opted into sync and is neither deleted nor
        // completed. Stale keys are matched by stripping the prefix and cutting at the last
        // underscore, so "event_ab_c_1" maps to reminder id "ab_c".
        val activeIds = reminders.filter { it.syncToCalendar && it.deletedAtMillis == null && !it.completed }.map { it.id }.toSet()
        // Remove events whose local reminder was deleted, became complete, or disabled sync.
        eventMappingKeys().filterNot { key -> activeIds.contains(key.removePrefix(EVENT_PREFIX).substringBeforeLast('_')) }.forEach(::deleteMappedEvent)
        reminders.filter { it.id in activeIds }.forEach { reminder ->
            syncSlot(calendarId, reminder, 0, reminder.triggerAtMillis)
            // A reminder without a second trigger loses any slot 1 event left from before.
            reminder.secondTriggerAtMillis?.let { syncSlot(calendarId, reminder, 1, it) } ?: deleteMappedEvent(mappingKey(reminder.id, 1))
        }
        return "Erinnerungen wurden mit Google Kalender synchronisiert."
    }

    private fun syncSlot(calendarId: Long, reminder: Reminder, slot: Int, startMillis: Long) {
        val key = mappingKey(reminder.id, slot)
        // Replaces rather than updates: the old event is deleted first, so each sync yields a new
        // event id.
        deleteMappedEvent(key)
        val values = android.content.ContentValues().apply {
            put(CalendarContract.Events.CALENDAR_ID, calendarId)
            put(CalendarContract.Events.TITLE, reminder.title)
            put(CalendarContract.Events.DESCRIPTION, reminder.details.ifBlank { "LitNote-Erinnerung" })
            put(CalendarContract.Events.DTSTART, startMillis)
            put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
            // Recurring events get an RRULE with a 30-minute DURATION, while single events get a
            // DTEND 1,800,000 ms after the start.
            repeatRule(reminder.repeat)?.let {
                put(CalendarContract.Events.RRULE, it)
                put(CalendarContract.Events.DURATION, "PT30M")
            } ?: put(CalendarContract.Events.DTEND, startMillis + 30 * 60_000L)
        }
        // The new event id is the URI's last path segment; if the insert fails, no mapping is
        // stored, because the old one was already removed.
        context.contentResolver.insert(CalendarContract.Events.CONTENT_URI, values)
            ?.lastPathSegment?.toLongOrNull()?.let { preferences.edit().putLong(key, it).apply() }
    }

    /**
     * Picks the first visible calendar with at least contributor access whose account type is
     * com.google; the return inside use exits the function, and null results when the query fails
     * or nothing matches.
     */
    private fun findGoogleCalendarId(): Long? =
        context.contentResolver.query(
            CalendarContract.Calendars.CONTENT_URI,
            arrayOf(CalendarContract.Calendars._ID, CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL),
            "${CalendarContract.Calendars.VISIBLE}=1 AND ${CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL}>=?",
            arrayOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR.toString()),
            null
        )?.use { cursor ->
            while (cursor.moveToNext()) if (cursor.getString(1) == "com.google") return cursor.getLong(0)
            null
        }

    private fun removeAllSyncedEvents() = eventMappingKeys().forEach(::deleteMappedEvent)

    private fun eventMappingKeys(): List<String> = preferences.all.keys.filter { it.startsWith(EVENT_PREFIX) }

    private fun deleteMappedEvent(key: String) {
        val eventId = preferences.getLong(key, -1L)
        // A missing key reads as -1 and skips the delete; the entry is removed from preferences
        // either way, even if the provider removed no row.
        if (eventId >= 0) context.contentResolver.delete(android.content.ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId), null, null)
        preferences.edit().remove(key).apply()
    }

    /**
     * Reminder id "42" with slot 1 gives "event_42_1"; slot 0 is the main trigger.
     */
    private fun mappingKey(reminderId: String, slot: Int) = "$EVENT_PREFIX${reminderId}_$slot"
    /**
     * Maps repeat modes to iCalendar FREQ rules; ONCE yields null, which selects the single-event
     * path in syncSlot.
     */
    private fun repeatRule(repeat: ReminderRepeat): String? = when (repeat) {
        ReminderRepeat.ONCE -> null
        ReminderRepeat.DAILY -> "FREQ=DAILY"
        ReminderRepeat.WEEKLY -> "FREQ=WEEKLY"
        ReminderRepeat.MONTHLY -> "FREQ=MONTHLY"
    }

    companion object {
        private const val PREFERENCES_NAME = "calendar_sync"
        private const val EVENT_PREFIX = "event_"
    }
}
