/*
 * Checks how reminders become AlarmManager alarms and notifications, using Robolectric's shadowed
 * alarm and notification managers. Most tests create reminders through ReminderStore directly,
 * then compare the shadow's scheduled trigger times, sorted, with times that at builds for a day
 * three days ahead. fire hands one scheduled alarm to its receiver and idles the main looper, so
 * the notification is posted before the assertions. Notification actions are reached either
 * through their pending intents or by calling ReminderActionReceiver with the reminder_id and
 * reminder_slot extras. The first test goes through the screen and Android's date and time pickers
 * and calls settle after each dialog.
 */
package de.garvivo.mem

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.DatePickerDialog
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

@RunWith(RobolectricTestRunner::class)
class ReminderAlarmTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The shadow lets the tests list scheduled alarms and fire them by hand.
     */
    private val alarmManager = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val posted get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    /**
     * Three days ahead keeps every alarm built from this day in the future at any time of day the
     * tests run.
     */
    private val day = LocalDate.now().plusDays(3)

    /**
     * Builds epoch millis for a local date and time in the system zone, the zone the app's stored
     * times are compared in; for example, at(day, 8) is 08:00 on day.
     */
    private fun at(date: LocalDate, hour: Int, minute: Int = 0) = date.atTime(hour, minute).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    /**
     * Sorted, so comparisons do not depend on the order in which the scheduler registered the
     * alarms.
     */
    private fun times() = alarmManager.scheduledAlarms.map { it.triggerAtMs }.sorted()
    /**
     * single fails unless exactly one stored reminder has the id.
     */
    private fun stored(id: String) = ReminderStore.readReminders(app).single { it.id == id }
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    // Android's own pickers write Compose state outside Compose's input handling; the test hands
    // those writes on, as Robolectric may have dropped the snapshot manager's earlier dispatch.
    private fun settle() = idle().also { Snapshot.sendApplyNotifications() }
    /**
     * Throws unless exactly one scheduled alarm has this trigger time; idling afterwards runs the
     * work the receiver posted.
     */
    private fun fire(triggerAt: Long) = alarmManager.fireAlarm(alarmManager.scheduledAlarms.single { it.triggerAtMs == triggerAt }).also { idle() }
    /**
     * Calls the receiver synchronously with the extras its action intents carry; slot 0 is the
     * first time and slot 1 the second, as the done test's secondCompletedEpochDay shows.
     */
    private fun act(action: String, id: String, slot: Int) =
        ReminderActionReceiver().onReceive(app, Intent(action).putExtra("reminder_id", id).putExtra("reminder_slot", slot))
    /**
     * Every reminder made here shares a title, empty details, no attachments and category NONE;
     * the new one is taken as the last in the store's list.
     */
    private fun add(store: ReminderStore, repeat: ReminderRepeat, first: Long, second: Long? = null): String {
        store.add("Tabletten", "", first, second, repeat, emptyList(), EntryCategory.NONE, false)
        return store.reminders.last().id
    }

    @Test
    fun reminderAddedOnTheScreenRingsAndItsActionsSnoozeAndComplete() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Exact alarms are allowed in this test, so the scheduled alarm is checked for the
        // allow-while-idle flag below.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNode(hasText("Erinnerungen") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
        compose.onNodeWithText("+").performClick()
        compose.onNodeWithText("Titel").performTextInput("Tabletten")
        compose.onNodeWithText("Datum:", substring = true).performScrollTo().performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run { updateDate(day.year, day.monthValue - 1, day.dayOfMonth); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        settle()
        compose.onAllNodesWithText("Uhrzeit:", substring = true)[0].performScrollTo().performClick()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).run { updateTime(7, 30); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        settle()
        compose.onNodeWithText("Speichern").performClick()

        // The due time is 07:30 on day, as chosen in the two pickers.
        val due = at(day, 7, 30)
        val id = ReminderStore.readReminders(app).single().id
        assertEquals(listOf(due), times())
        assertTrue(alarmManager.scheduledAlarms.single().isAllowWhileIdle)
        fire(due)
        val actions = posted.single().actions
        // The action order fixes the indexes used below: 0 is Erledigt, 1 is ten minutes, 2 is one
        // hour.
        assertEquals(listOf("Erledigt", "10 Min.", "1 Std."), actions.map { it.title.toString() })

        // "10 Min." takes the notification away and shows it again ten minutes later; the schedule stays.
        val now = System.currentTimeMillis()
        actions[1].actionIntent.send(); idle()
        assertTrue(posted.isEmpty())
        val snooze = times().single()
        // 600_000 ms is ten minutes; the upper bound of 660_000 leaves a minute for time that
        // passes between reading now and scheduling.
        assertTrue(snooze - now in 600_000L..660_000L)
        fire(snooze)
        assertEquals(1, posted.size)
        // The reminder's stored due time is unchanged, so the snooze lives only in the alarm.
        assertEquals(due, stored(id).triggerAtMillis)

        // "1 Std." sets another snooze, "Erledigt" completes the one-off and drops it.
        actions[2].actionIntent.send(); idle()
        // 3_600_000 ms is one hour, again with a minute of slack; single() shows that only this
        // new snooze is scheduled.
        assertTrue(times().single() - now in 3_600_000L..3_660_000L)
        actions[0].actionIntent.send(); idle()
        assertTrue(stored(id).completed)
        // Completing a one-off reminder cancels its alarm and removes its notification.
        assertTrue(times().isEmpty() && posted.isEmpty())
    }

    @Test
    fun firingMovesOnlyThatSlotOfARepeatingReminderAndSkipsDeletedOnes() {
        val store = ReminderStore(app)
        val id = add(store, ReminderRepeat.DAILY, at(day, 8), at(day, 18))
        fire(at(day, 18))
        assertEquals(1, posted.size)
        assertEquals(at(day, 8), stored(id).triggerAtMillis)
        assertEquals(at(day.plusDays(1), 18), stored(id).secondTriggerAtMillis)
        assertEquals(listOf(at(day, 8), at(day.plusDays(1), 18)), times())

        store.delete(id)
        // An alarm for a deleted reminder still delivers its intent; the receiver then posts
        // nothing new and schedules nothing.
        ReminderReceiver().onReceive(app, Intent().putExtra("reminder_id", id))
        assertEquals(1, posted.size)
        assertTrue(times().isEmpty())
    }

    @Test
    fun doneFromTheNotificationOnlyRecordsTheDayForDailyAndLeavesWeeklyAsItIs() {
        val store = ReminderStore(app)
        val daily = add(store, ReminderRepeat.DAILY, at(day, 8), at(day, 18))
        val weekly = add(store, ReminderRepeat.WEEKLY, at(day, 9))
        act(ReminderActionReceiver.ACTION_COMPLETE, daily, 1)
        act(ReminderActionReceiver.ACTION_COMPLETE, weekly, 0)
        assertEquals(LocalDate.now().toEpochDay(), stored(daily).secondCompletedEpochDay)
        assertEquals(null, stored(daily).firstCompletedEpochDay)
        assertFalse(stored(weekly).completed)
        assertEquals(listOf(at(day, 8), at(day, 9), at(day, 18)), times())
    }

    @Test
    fun editingCompletingDeletingAndRestoringMoveOrDropTheAlarms() {
        val store = ReminderStore(app)
        val id = add(store, ReminderRepeat.ONCE, at(day, 8))
        // Without the user's consent to exact alarms the alarm is inexact.
        assertFalse(alarmManager.scheduledAlarms.single().isAllowWhileIdle)

        // Turning the one-off into a daily reminder with two times schedules one alarm for each
        // slot.
        store.update(id, "Tabletten", "", at(day, 9), at(day, 20), ReminderRepeat.DAILY, emptyList(), EntryCategory.NONE, false)
        assertEquals(listOf(at(day, 9), at(day, 20)), times())
        store.setDailySlotCompleted(id, 0, true)
        // Slot 0 done today moves to tomorrow at 09:00, counted from today, not from day; sorted,
        // tomorrow comes before the 20:00 alarm on day, which is three days ahead.
        assertEquals(listOf(at(day, 20), at(LocalDate.now().plusDays(1), 9)).sorted(), times())
        // Deleting cancels both alarms, and restoring schedules both again.
        store.delete(id)
        assertTrue(times().isEmpty())
        store.restore(id)
        assertEquals(2, times().size)

        store.update(id, "Tabletten", "", at(day, 10), null, ReminderRepeat.ONCE, emptyList(), EntryCategory.NONE, false)
        // For a one-off reminder, completion cancels its alarm, and undoing completion schedules
        // it again at the same time.
        store.setCompleted(id, true)
        assertTrue(times().isEmpty())
        store.setCompleted(id, false)
        assertEquals(listOf(at(day, 10)), times())
    }

    @Test
    fun restoreAllRollsDailyTimesForwardAndSchedulesOnlyActiveReminders() {
        val store = ReminderStore(app)
        val today = LocalDate.now()
        // The daily reminder starts two days ago at 00:01, so its stored time is in the past
        // before restoreAll runs.
        val daily = add(store, ReminderRepeat.DAILY, at(today.minusDays(2), 0, 1))
        add(store, ReminderRepeat.ONCE, at(day, 8)).also { store.setCompleted(it, true) }
        add(store, ReminderRepeat.ONCE, at(day, 9)).also { store.delete(it) }
        // An entry this version can't read, such as a newer repeat, leaves the others readable.
        val prefs = app.getSharedPreferences("reminder_data", Context.MODE_PRIVATE)
        val stored = JSONArray(prefs.getString("reminders", "[]")).put(JSONObject().put("id", "x").put("repeat", "YEARLY"))
        prefs.edit().putString("reminders", stored.toString()).commit()

        ReminderScheduler.restoreAll(app)
        // The next 00:01 still ahead: today's if it has not passed yet, otherwise tomorrow's; run
        // at 09:00, takeIf keeps tomorrow's 00:01, and run at 00:00:30 it yields null, so today's
        // is used.
        val next = at(today.plusDays(1), 0, 1).takeIf { at(today, 0, 1) <= System.currentTimeMillis() } ?: at(today, 0, 1)
        assertEquals(next, stored(daily).triggerAtMillis)
        // One alarm only: the daily reminder's, since the completed, deleted and unreadable
        // entries get none.
        assertEquals(listOf(next), times())
    }
}
