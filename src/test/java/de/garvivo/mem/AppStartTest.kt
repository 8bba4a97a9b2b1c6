/*
 * Launches MainActivity under Robolectric and checks what a start and the app lock do. The first
 * test prepares a stored note and the system services before launch. It then inspects the
 * notification channels and the posted notifications, and checks each tab's content through the
 * Compose rule. The second test drives the lock screen through the device-credential request and
 * the activity lifecycle. Both find tabs by their text together with the Tab role, so the same
 * words elsewhere as plain text do not match.
 */
package de.garvivo.mem

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.KeyguardManager
import android.app.NotificationManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * An empty rule starts no activity itself: each test launches MainActivity through
     * ActivityScenario after preparing stores and shadows, and the rule then finds that activity's
     * Compose content.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun tab(title: String) =
        compose.onNode(hasText(title) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))

    @Test
    fun startCreatesChannelsRestoresImportantNotesAndOpensEverySection() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Saved before launch so the start finds it; with the flag set to true, the start is
        // expected to post exactly one notification for this note, as checked below.
        NoteStore(app).addNote("Arzt anrufen", "", true, emptyList(), EntryCategory.NONE)
        val notifications = app.getSystemService(NotificationManager::class.java)
        // Cleared so that the count below sees only what the launch itself posts.
        notifications.cancelAll()
        ActivityScenario.launch(MainActivity::class.java)

        listOf("important_notes", "scheduled_reminders_exact", "widget_notes_lockscreen").forEach {
            assertNotNull(it, notifications.getNotificationChannel(it))
        }
        // One stored note, one notification: a second one here would mean the start posted
        // something else or posted twice.
        assertEquals(1, shadowOf(notifications).allNotifications.size)
        // Each tab is clicked in map order and must then show its marker text, so every click has
        // to switch the visible content away from the previous tab.
        mapOf(
            "Erinnerungen" to "Noch keine Erinnerung eingetragen. Tippe auf +, um zu beginnen.", "Notizen" to "Alle Notizen",
            "Budget" to "Noch kein Wochenbudget geplant",
            "Rechner" to "Taschenrechner", "Einstellungen" to "Startseite anpassen", "Heute" to "Tagesplan",
        ).forEach { (title, marker) ->
            tab(title).performClick()
            compose.onNodeWithText(marker).assertExists()
        }
    }

    @Test
    fun appLockAsksForTheDeviceCredentialAndLocksAgainOnStop() {
        // The lock and a secure keyguard are set before launch, so the activity starts on the lock
        // screen.
        AppLockStore(app).enabled = true
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("LitNote ist gesperrt").assertExists()

        // A cancelled confirmation keeps the app locked, a confirmed one opens it.
        listOf(Activity.RESULT_CANCELED, Activity.RESULT_OK).forEach { result ->
            compose.onNodeWithText("Entsperren").performClick()
            // The unlock tap starts the confirmation for a result; the shadow hands back that
            // pending request, and the chosen result is fed straight back to the activity.
            scenario.onActivity { activity ->
                val request = shadowOf(activity).nextStartedActivityForResult
                assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, request.intent.action)
                shadowOf(activity).receiveResult(request.intent, result, null)
            }
            compose.onNodeWithText("LitNote ist gesperrt").apply { if (result == Activity.RESULT_OK) assertDoesNotExist() else assertExists() }
        }

        // Going to CREATED stops the activity; coming back to RESUMED must show the lock screen
        // again, even though the loop above ended unlocked.
        scenario.moveToState(Lifecycle.State.CREATED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        compose.onNodeWithText("LitNote ist gesperrt").assertExists()

        // Without a secure lock screen Android gives no confirmation intent, and the app opens.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(false)
        // With no secure lock screen the same button unlocks at once, so the Heute tab becomes
        // reachable.
        compose.onNodeWithText("Entsperren").performClick()
        tab("Heute").assertExists()
    }
}
