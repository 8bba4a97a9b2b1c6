/*
 * Keeps reminders as one JSON array string in private SharedPreferences and exposes them as
 * Compose state that the UI can observe. Each change builds a new list and writes it through
 * saveReminders, which also passes the full list to CalendarSyncManager. It then asks
 * ReminderScheduler to schedule or cancel the affected reminder. The reminders property is never
 * assigned by the mutating methods. It is refreshed only by the preference listener, so writes
 * made by the companion functions, which work without an instance, also reach a live store.
 * Deletion is soft: entries get deletedAtMillis and are purged after thirty days or removed by
 * deletePermanently.
 */
package de.garvivo.mem

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class ReminderStore(private val context: Context) {
    private val preferences: SharedPreferences = preferences(context)
    /**
     * Held in a field because SharedPreferences keeps its change listeners only weakly, so a
     * lambda passed inline could be collected and stop firing.
     */
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == REMINDERS_KEY) reminders = readReminders(context)
    }
    /**
     * Read synchronously when the store is built; the private setter leaves the listener as the
     * only writer.
     */
    var reminders by mutableStateOf(readReminders(context))
        private set

    /**
     * Registration comes before the purge, so a purge that saves also refreshes reminders through
     * the listener. The property above is already initialised because initialisers and init blocks
     * run in declaration order.
     */
    init {
        preferences.registerOnSharedPreferenceChangeListener(listener)
        purgeExpiredTrash()
    }

    fun add(
        title: String,
        details: String,
        triggerAtMillis: Long,
        secondTriggerAtMillis: Long?,
        repeat: ReminderRepeat,
        attachments: List<Attachment>,
        category: EntryCategory,
        syncToCalendar: Boolean,
    ) {
        // Each new reminder gets a random UUID and starts uncompleted; title and details are
        // stored trimmed.
        val reminder = Reminder(
            id = UUID.randomUUID().toString(),
            title = title.trim(),
            details = details.trim(),
            triggerAtMillis = triggerAtMillis,
            secondTriggerAtMillis = secondTriggerAtMillis,
            repeat = repeat,
            completed = false,
            attachments = attachments,
            category = category,
            syncToCalendar = syncToCalendar,
        )
        // The new entry is appended to the current in-memory list, persisted, and only then
        // scheduled.
        saveReminders(context, reminders + reminder)
        ReminderScheduler.schedule(context, reminder)
    }

    fun setCompleted(id: String, completed: Boolean) {
        val reminder = reminders.firstOrNull { it.id == id } ?: return
        // Weekly and monthly reminders are never left completed. Completing one moves its trigger
        // one period past the stored trigger, not past now. Example: a monthly trigger on 31
        // January becomes the last day of February, because plusMonths clamps to the month's
        // length. Adding weeks in the system zone keeps the wall-clock time across a
        // daylight-saving change.
        if (completed && reminder.repeat in setOf(ReminderRepeat.WEEKLY, ReminderRepeat.MONTHLY)) {
            ReminderScheduler.cancel(context, reminder)
            ReminderNotifications.cancelAll(context, id)
            val zone = ZoneId.systemDefault()
            val currentTime = Instant.ofEpochMilli(reminder.triggerAtMillis).atZone(zone)
            val nextTime = when (reminder.repeat) {
                ReminderRepeat.WEEKLY -> currentTime.plusWeeks(1).toInstant().toEpochMilli()
                ReminderRepeat.MONTHLY -> currentTime.plusMonths(1).toInstant().toEpochMilli()
                else -> reminder.triggerAtMillis
            }
            val updated = reminder.copy(triggerAtMillis = nextTime, completed = false)
            saveReminders(context, reminders.map { if (it.id == id) updated else it })
            ReminderScheduler.schedule(context, updated)
        } else {
            // For other repeats, or when un-completing, only the flag flips. The reminder is then
            // cancelled if completed, or scheduled again if not.
            val updatedReminders = reminders.map {
                if (it.id == id) it.copy(completed = completed) else it
            }
            saveReminders(context, updatedReminders)
            // Schedules the copy taken from the list just built, so it carries the new flag.
            val updatedReminder = updatedReminders.firstOrNull { it.id == id } ?: return
            if (completed) ReminderScheduler.cancel(context, updatedReminder) else ReminderScheduler.schedule(context, updatedReminder)
        }
    }

    /**
     * Slot 1 is the second daily time and slot 0 the first. Each slot has its own trigger and its
     * own completed day.
     */
    fun setDailySlotCompleted(id: String, slot: Int, completed: Boolean) {
        val reminder = reminders.firstOrNull { it.id == id } ?: return
        if (reminder.repeat != ReminderRepeat.DAILY) return
        ReminderScheduler.cancelSlot(context, id, slot)
        ReminderNotifications.cancel(context, id, slot)
        val zone = ZoneId.systemDefault()
        val today = LocalDate.now()
        // A slot-1 request on a reminder with no second time stops here.
        val currentMillis = if (slot == 1) reminder.secondTriggerAtMillis ?: return else reminder.triggerAtMillis
        // Only the local time of day is kept, so the next trigger is rebuilt on whichever date is
        // chosen below.
        val time = Instant.ofEpochMilli(currentMillis).atZone(zone).toLocalTime()
        // Completing always moves the slot to tomorrow. Un-completing picks today if that time is
        // still ahead, else tomorrow. Example: for an 18:00 slot, un-completing at 10:00 gives
        // today 18:00, and at 20:00 gives tomorrow 18:00.
        val nextDate = if (completed) today.plusDays(1) else {
            val todayMillis = today.atTime(time).atZone(zone).toInstant().toEpochMilli()
            if (todayMillis > System.currentTimeMillis()) today else today.plusDays(1)
        }
        val nextTrigger = nextDate.atTime(time).atZone(zone).toInstant().toEpochMilli()
        val newFirst = if (slot == 0) nextTrigger else reminder.triggerAtMillis
        val newSecond = if (slot == 1) nextTrigger else reminder.secondTriggerAtMillis
        // The touched slot records today's epoch day when completed and null when un-completed;
        // the other slot's value is carried over.
        val newFirstDone = if (slot == 0) if (completed) today.toEpochDay() else null else reminder.firstCompletedEpochDay
        val newSecondDone = if (slot == 1) if (completed) today.toEpochDay() else null else reminder.secondCompletedEpochDay
        val updated = reminder.copy(
            triggerAtMillis = newFirst,
            secondTriggerAtMillis = newSecond,
            firstCompletedEpochDay = newFirstDone,
            secondCompletedEpochDay = newSecondDone,
        )
        saveReminders(context, reminders.map { if (it.id == id) updated else it })
        ReminderScheduler.schedule(context, updated)
    }

    fun update(
        id: String,
        title: String,
        details: String,
        triggerAtMillis: Long,
        secondTriggerAtMillis: Long?,
        repeat: ReminderRepeat,
        attachments: List<Attachment>,
        category: EntryCategory,
        syncToCalendar: Boolean,
    ) {
        val oldReminder = reminders.firstOrNull { it.id == id } ?: return
        // The old reminder is cancelled before the copy is saved, since its times or repeat may
        // change. The copy also drops every completion mark.
        ReminderScheduler.cancel(context, oldReminder)
        val updated = oldReminder.copy(
            title = title.trim(),
            details = details.trim(),
            triggerAtMillis = triggerAtMillis,
            secondTriggerAtMillis = secondTriggerAtMillis,
            repeat = repeat,
            completed = false,
            attachments = attachments,
            firstCompletedEpochDay = null,
            secondCompletedEpochDay = null,
            category = category,
            syncToCalendar = syncToCalendar,
        )
        saveReminders(context, reminders.map { if (it.id == id) updated else it })
        ReminderScheduler.schedule(context, updated)
    }

    fun delete(id: String) {
        // A soft delete: scheduling is cancelled, but the entry stays in the list with a timestamp
        // so restore can bring it back.
        reminders.firstOrNull { it.id == id }?.let { ReminderScheduler.cancel(context, it) }
        val updated = reminders.map {
            if (it.id == id) it.copy(deletedAtMillis = System.currentTimeMillis()) else it
        }
        saveReminders(context, updated)
    }

    fun restore(id: String) {
        // Clearing the mark and rescheduling undoes delete. An unknown id still rewrites the list
        // unchanged and schedules nothing.
        val restoredReminders = reminders.map {
            if (it.id == id) it.copy(deletedAtMillis = null) else it
        }
        saveReminders(context, restoredReminders)
        restoredReminders.firstOrNull { it.id == id }?.let { ReminderScheduler.schedule(context, it) }
    }

    fun deletePermanently(id: String) {
        // Removes the entry from the stored list entirely; an unknown id saves the list unchanged.
        saveReminders(context, reminders.filter { it.id != id })
    }

    private fun purgeExpiredTrash() {
        // Thirty days in milliseconds: 30 × 86,400,000 = 2,592,000,000.
        val cutoff = System.currentTimeMillis() - 30L * 24L * 60L * 60L * 1000L
        val cleaned = reminders.filterNot {
            it.deletedAtMillis != null && it.deletedAtMillis < cutoff
        }
        // Saves only when something was removed, so an ordinary start causes no write and no
        // calendar sync.
        if (cleaned.size != reminders.size) {
            saveReminders(context, cleaned)
        }
    }

    companion object {
        private const val PREFERENCES_NAME = "reminder_data"
        private const val REMINDERS_KEY = "reminders"

        /**
         * If the stored string is not a valid JSON array, the whole read yields an empty list.
         */
        fun readReminders(context: Context): List<Reminder> =
            runCatching {
                val json = JSONArray(preferences(context).getString(REMINDERS_KEY, "[]"))
                buildList(json.length()) {
                    for (index in 0 until json.length()) {
                        val item = json.getJSONObject(index)
                        // An entry that can't be read is skipped, so the others stay readable.
                        runCatching {
                            // Reading fields: id, title, details, triggerAtMillis, repeat and
                            // completed are required. A missing second trigger, or one that is not
                            // positive, becomes null. An unknown category falls back to NONE.
                            // Missing attachments become an empty list, and a missing sync flag
                            // becomes false.
                            Reminder(
                                id = item.getString("id"),
                                title = item.getString("title"),
                                details = item.getString("details"),
                                triggerAtMillis = item.getLong("triggerAtMillis"),
                                secondTriggerAtMillis = item.optLong("secondTriggerAtMillis", -1L).takeIf { item.has("secondTriggerAtMillis") && it > 0L },
                                repeat = ReminderRepeat.valueOf(item.getString("repeat")),
                                completed = item.getBoolean("completed"),
                                attachments = item.optJSONArray("attachments")?.let(::readAttachments).orEmpty(),
                                firstCompletedEpochDay = item.optLongOrNull("firstCompletedEpochDay"),
                                secondCompletedEpochDay = item.optLongOrNull("secondCompletedEpochDay"),
                                category = runCatching { EntryCategory.valueOf(item.optString("category", EntryCategory.NONE.name)) }.getOrDefault(EntryCategory.NONE),
                                syncToCalendar = item.optBoolean("syncToCalendar", false),
                                deletedAtMillis = item.optLongOrNull("deletedAtMillis"),
                            )
                        }.onSuccess { add(it) }
                    }
                }
            }.getOrDefault(emptyList())

        /**
         * Works straight on storage, without a store instance. It pushes each active daily
         * reminder's times forward by whole days until they lie after now and clears completed.
         * The per-slot completed days are left as they are. It saves only if something changed and
         * returns every entry, including trashed and non-daily ones.
         */
        fun normalizeDailyReminders(context: Context): List<Reminder> {
            val now = System.currentTimeMillis()
            val zone = ZoneId.systemDefault()
            var changed = false
            val normalized = readReminders(context).map { reminder ->
                if (reminder.deletedAtMillis != null || reminder.repeat != ReminderRepeat.DAILY) return@map reminder

                val newFirst = nextOccurrence(zone, now, reminder.triggerAtMillis)
                val newSecond = reminder.secondTriggerAtMillis?.let { nextOccurrence(zone, now, it) }
                if (reminder.completed || newFirst != reminder.triggerAtMillis || newSecond != reminder.secondTriggerAtMillis) {
                    changed = true
                }
                reminder.copy(
                    triggerAtMillis = newFirst,
                    secondTriggerAtMillis = newSecond,
                    completed = false,
                )
            }
            if (changed) {
                saveReminders(context, normalized)
            }
            return normalized
        }

        /**
         * Adds days in the given zone, so the wall-clock time survives daylight-saving changes. A
         * time equal to now counts as past. Example: a value of yesterday 08:00 with now at today
         * 09:00 steps to today 08:00, which is still not after now, so the result is tomorrow
         * 08:00.
         */
        private fun nextOccurrence(zone: ZoneId, now: Long, value: Long): Long {
            var occurrence = Instant.ofEpochMilli(value).atZone(zone)
            while (occurrence.toInstant().toEpochMilli() <= now) {
                occurrence = occurrence.plusDays(1)
            }
            return occurrence.toInstant().toEpochMilli()
        }

        /**
         * Sets only the given slot's trigger. When nextMillis is null, the list is saved back
         * unchanged.
         */
        fun updateAfterTrigger(context: Context, reminder: Reminder, slot: Int, nextMillis: Long?) {
            val updated = readReminders(context).map {
                if (it.id != reminder.id || nextMillis == null) it
                else if (slot == 1) it.copy(secondTriggerAtMillis = nextMillis) else it.copy(triggerAtMillis = nextMillis)
            }
            saveReminders(context, updated)
        }

        /**
         * Trashed reminders are ignored. For a daily reminder, only the slot's completed day is
         * set and its trigger stays. Weekly and monthly reminders are left untouched. Any other
         * repeat is marked completed and cancelled.
         */
        fun completeFromNotification(context: Context, id: String, slot: Int) {
            val reminders = readReminders(context)
            val reminder = reminders.firstOrNull { it.id == id } ?: return
            if (reminder.deletedAtMillis != null) return
            if (reminder.repeat == ReminderRepeat.DAILY) {
                val today = LocalDate.now().toEpochDay()
                val updated = reminders.map {
                    if (it.id != id) it
                    else if (slot == 1) it.copy(secondCompletedEpochDay = today)
                    else it.copy(firstCompletedEpochDay = today)
                }
                saveReminders(context, updated)
            } else if (reminder.repeat !in setOf(ReminderRepeat.WEEKLY, ReminderRepeat.MONTHLY)) {
                saveReminders(context, reminders.map { if (it.id == id) it.copy(completed = true) else it })
                ReminderScheduler.cancel(context, reminder)
            }
        }

        /**
         * Nullable fields are written only when set, matching optLongOrNull on read. A null
         * mimeType makes JSONObject.put drop the key, which reads back as null.
         */
        private fun saveReminders(context: Context, reminders: List<Reminder>) {
            val json = JSONArray()
            reminders.forEach { reminder ->
                json.put(
                    JSONObject()
                        .put("id", reminder.id)
                        .put("title", reminder.title)
                        .put("details", reminder.details)
                        .put("triggerAtMillis", reminder.triggerAtMillis)
                        .apply { reminder.secondTriggerAtMillis?.let { put("secondTriggerAtMillis", it) } }
                        .put("repeat", reminder.repeat.name)
                        .put("completed", reminder.completed)
                        .put("category", reminder.category.name)
                        .put("syncToCalendar", reminder.syncToCalendar)
                        .put("attachments", writeAttachments(reminder.attachments))
                        .apply {
                            reminder.deletedAtMillis?.let { put("deletedAtMillis", it) }
                            reminder.firstCompletedEpochDay?.let { put("firstCompletedEpochDay", it) }
                            reminder.secondCompletedEpochDay?.let { put("secondCompletedEpochDay", it) }
                        },
                )
            }
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background. That update is what fires the store's listener.
            preferences(context).edit().putString(REMINDERS_KEY, json.toString()).apply()
            // The calendar sync is given the full list, trashed entries included.
            CalendarSyncManager(context).syncAll(reminders)
        }

        /**
         * Going through the application context yields the same preferences file whichever Context
         * is passed.
         */
        private fun preferences(context: Context) =
            context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

        private fun readAttachments(json: JSONArray): List<Attachment> =
            buildList(json.length()) {
                for (index in 0 until json.length()) {
                    val item = json.getJSONObject(index)
                    // A missing name falls back to "Anhang", and an empty or blank mimeType
                    // becomes null. A missing uri throws, and that throw discards the whole
                    // reminder in readReminders.
                    add(Attachment(item.getString("uri"), item.optString("name", "Anhang"), item.optString("mimeType").takeIf { it.isNotBlank() }))
                }
            }

        private fun writeAttachments(attachments: List<Attachment>): JSONArray =
            JSONArray().also { json ->
                attachments.forEach { attachment ->
                    json.put(
                        JSONObject()
                            .put("uri", attachment.uri)
                            .put("name", attachment.name)
                            .put("mimeType", attachment.mimeType),
                    )
                }
            }

        /**
         * Absent keys and explicit JSON nulls both give null; getLong accepts any numeric value.
         */
        private fun JSONObject.optLongOrNull(key: String): Long? =
            if (has(key) && !isNull(key)) getLong(key) else null
    }
}
