/*
 * Checks how reminders become events in the calendar provider through the settings screen, the
 * reminder editor and ReminderStore. Before each test a provider class is registered for the
 * calendar authority. Each test then inserts calendars with a type and access level, drives the
 * app, and reads the Events table back through events() and eventIds(). answer() responds to
 * permission prompts by giving the pending request intent a result. The launched scenario is kept
 * so that finish() can close it and drain the main looper afterwards.
 */
package de.garvivo.mem

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.TimePickerDialog
import android.content.ContentUris
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.CalendarContract
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.content.contentValuesOf
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
// Text is measured as on a device, so rows squeeze or wrap as they would there.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CalendarSyncTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val start = 4_102_444_800_000L // 2100-01-01

    /** The device: the user has answered the start's notification request; the calendar provider. */
    @Before fun device() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Robolectric.setupContentProvider(CalendarProviderStandIn::class.java, CalendarContract.AUTHORITY)
    }

    /**
     * The tests vary only these two columns: a Google calendar with contributor or owner access
     * gets events, while a read-only Google calendar or a LOCAL one is not used.
     */
    private fun calendar(type: String, access: Int) = app.contentResolver.insert(
        Calendars.CONTENT_URI,
        contentValuesOf(Calendars.ACCOUNT_TYPE to type, Calendars.CALENDAR_ACCESS_LEVEL to access),
    )

    /** Each event as "title|start|rrule|duration|end" (or the columns asked for). */
    private fun events(columns: List<String> = listOf(Events.TITLE, Events.DTSTART, Events.RRULE, Events.DURATION, Events.DTEND)) =
        app.contentResolver.query(Events.CONTENT_URI, columns.toTypedArray(), null, null, null)!!
            .use { c -> buildList { while (c.moveToNext()) add(columns.indices.joinToString("|") { c.getString(it) ?: "" }) } }

    private fun eventIds(): List<Long> = app.contentResolver.query(Events.CONTENT_URI, arrayOf(Events._ID), null, null, null)!!
        .use { c -> buildList { while (c.moveToNext()) add(c.getLong(0)) } }

    /**
     * All reminders start at the same instant; second is an optional second time, and sync chooses
     * whether the reminder goes to the calendar.
     */
    private fun add(title: String, second: Long?, repeat: ReminderRepeat, sync: Boolean = true) =
        ReminderStore(app).add(title, "", start, second, repeat, emptyList(), EntryCategory.NONE, sync)

    /**
     * Set only by settings(); tests that launch nothing leave it null.
     */
    private var scenario: ActivityScenario<MainActivity>? = null
    /** Runs what the stores' saves left queued: a dropped Compose dispatch would stall later tests. */
    @After fun finish() { scenario?.close(); ShadowLooper.idleMainLooper() }

    /**
     * Launches the app, remembers the scenario for finish() and switches to the settings tab.
     */
    private fun settings(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also {
        scenario = it
        tab("Einstellungen")
    }

    private fun tab(title: String) =
        compose.onNode(hasText(title) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    private fun shows(text: String) = compose.onNodeWithText(text).performScrollTo()

    /** Android's permission dialog: the user answers it. */
    private fun answer(scenario: ActivityScenario<MainActivity>, granted: Boolean) = scenario.onActivity { activity ->
        val dialog = shadowOf(activity).nextStartedActivityForResult.intent
        val asked = dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        // Both calendar permissions must be requested together, read before write.
        assertEquals(listOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR), asked.toList())
        // Granting on the application does what the system does when the user allows the request.
        if (granted) shadowOf(app).grantPermissions(*asked)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Returns one result code per requested permission; the also-block then waits until
        // Compose has handled the result.
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(asked.size) { result }))
    }.also { compose.waitForIdle() }

    @Test
    fun settingsAndReminderScreenSyncEvents_resyncAndDisable() {
        calendar("com.google", Calendars.CAL_ACCESS_CONTRIBUTOR)
        add("Arzt", null, ReminderRepeat.ONCE)
        add("Privat", null, ReminderRepeat.ONCE, sync = false)
        val scenario = settings()
        click("Kalender-Synchronisation aktivieren")
        answer(scenario, granted = true)
        shows("Erinnerungen wurden mit Google Kalender synchronisiert.")
        // Privat was saved without sync, so only Arzt is written: a one-off event with no rule or
        // duration, ending 1_800_000 ms (30 minutes) after its start.
        assertEquals(listOf("Arzt|$start|||${start + 1_800_000L}"), events())

        tab("Erinnerungen")
        compose.onNodeWithText("+").performClick()
        compose.onNodeWithText("Titel").performTextInput("Sport")
        click("Zweite Uhrzeit hinzufügen")
        // Android's time picker: the user confirms it; its write reaches Compose once handed on.
        (ShadowDialog.getLatestDialog() as TimePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Hands the picker's state write to Compose, so the second time is on screen before the
        // next clicks.
        Snapshot.sendApplyNotifications()
        compose.onNode(hasText("Täglich") and isSelectable()).performScrollTo().performClick()
        compose.onNode(hasText("Mit Google Kalender synchronisieren") and isToggleable()).performScrollTo().performClick()
        compose.onNodeWithText("Speichern").performClick()
        // Sport with two times gives two daily events; repeating events carry a duration and no
        // end.
        val synced = listOf("Arzt||", "Sport|FREQ=DAILY|PT30M", "Sport|FREQ=DAILY|PT30M")
        assertEquals(synced, events(listOf(Events.TITLE, Events.RRULE, Events.DURATION)))

        tab("Einstellungen")
        eventIds().forEach { app.contentResolver.delete(ContentUris.withAppendedId(Events.CONTENT_URI, it), null, null) }
        compose.onNodeWithText("Jetzt synchronisieren").performScrollTo().assertIsDisplayed().performClick()
        // Events deleted outside the app are recreated by Jetzt synchronisieren; the list is
        // sorted because the new events can come back in another order.
        assertEquals(synced, events(listOf(Events.TITLE, Events.RRULE, Events.DURATION)).sorted())

        click("Kalender-Synchronisation deaktivieren")
        shows("Google-Kalender-Synchronisierung ist ausgeschaltet.")
        // Disabling removes every event the app wrote.
        assertEquals(emptyList<String>(), events())
    }

    @Test
    fun reminderSaves_replaceAndRemoveEvents() {
        calendar("com.google", Calendars.CAL_ACCESS_OWNER)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        // The permissions are granted directly, so sync is switched on without the screen and with
        // no reminders yet.
        CalendarSyncManager(app).enableAndSync(emptyList())
        add("Arzt", start + 60_000L, ReminderRepeat.ONCE)
        val store = ReminderStore(app)
        val id = store.reminders.single().id
        val oldIds = eventIds()
        // The second time, 60_000 ms after the first, yields a second event; each lasts 30
        // minutes.
        assertEquals(listOf("Arzt|$start|||${start + 1_800_000L}", "Arzt|${start + 60_000L}|||${start + 1_860_000L}"), events())

        store.update(id, "Zahnarzt", "", start, null, ReminderRepeat.WEEKLY, emptyList(), EntryCategory.NONE, true)
        assertEquals(listOf("Zahnarzt|$start|FREQ=WEEKLY|PT30M|"), events())
        // The update deletes the old events and inserts new ones, so none of the old ids remain.
        assertEquals(emptyList<Long>(), eventIds().filter { it in oldIds })

        store.update(id, "Zahnarzt", "", start, null, ReminderRepeat.ONCE, emptyList(), EntryCategory.NONE, true)
        // Completing removes the event, undoing it brings one back, and deleting the reminder
        // removes it again.
        store.setCompleted(id, true)
        assertEquals(emptyList<String>(), events())
        store.setCompleted(id, false)
        assertEquals(1, events().size)
        store.delete(id)
        assertEquals(emptyList<String>(), events())
    }

    @Test
    fun refusedPermission_thenNoWritableGoogleCalendar_staysOff() {
        calendar("com.google", Calendars.CAL_ACCESS_READ)
        // The Google calendar is read-only and the owned one is not a Google calendar, so neither
        // can take events.
        calendar("LOCAL", Calendars.CAL_ACCESS_OWNER)
        val scenario = settings()
        click("Kalender-Synchronisation aktivieren")
        // A refusal shows its message and leaves sync off, so the same button is offered again.
        answer(scenario, granted = false)
        shows("Kalenderzugriff wurde nicht erlaubt.")

        click("Kalender-Synchronisation aktivieren")
        answer(scenario, granted = true)
        // Even with access allowed, no writable Google calendar exists: the switch stays off and
        // no sync button appears.
        shows("Kein beschreibbarer Google-Kalender auf diesem Gerät gefunden.")
        shows("Kalender-Synchronisation aktivieren")
        compose.onNodeWithText("Jetzt synchronisieren").assertDoesNotExist()
        assertEquals(false, CalendarSyncManager(app).enabled)
    }
}
