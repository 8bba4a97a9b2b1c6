/*
 * Exercises the important-notes home-screen widget under Robolectric, with the test acting as the
 * home screen: it places a widget, reads its list row, clicks its edit button and deletes it.
 * Edits go through WidgetNoteEditorActivity, launched from the intent the widget started. Saving
 * updates the widget row and posts a notification under widgetNoteNotificationId, and saving a
 * blank note removes that notification. WidgetNoteStore holds the text per widget id and is read
 * directly to check cancel and deletion. Activities the tests launch are collected in opened and
 * closed after each test.
 */
package de.garvivo.mem

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.appwidget.flags.FakeFeatureFlagsImpl
import android.appwidget.flags.FeatureFlagsImpl
import android.appwidget.flags.Flags
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter, so each use takes the shadow of the current AppWidgetManager.
     */
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))
    /**
     * Scenarios closed in finish, and before each new editor is launched.
     */
    private val opened = mutableListOf<ActivityScenario<*>>()

    /** The home screen places a widget; the host calls the provider's onUpdate. */
    private fun place() = widgets.createWidget(ImportantNotesWidget::class.java, R.layout.widget_important_notes)

    /**
     * The home screen's part. Robolectric binds a list's RemoteViewsService only on the path that
     * Android 15's adapter conversion replaces, so that flag is off; each update rebuilds the view.
     */
    @Before fun host() {
        // Reflection swaps the static FEATURE_FLAGS for a fake built over FeatureFlagsImpl, with
        // only the remote adapter conversion flag turned off.
        Flags::class.java.getDeclaredField("FEATURE_FLAGS").apply { isAccessible = true }
            .set(null, FakeFeatureFlagsImpl(FeatureFlagsImpl()).apply { setFlag(Flags.FLAG_REMOTE_ADAPTER_CONVERSION, false) })
        widgets.setAlwaysRecreateViewsDuringUpdate(true)
    }

    /** Closes the activities and runs what they left queued: a dropped Compose dispatch would stall later tests. */
    @After fun finish() { opened.forEach { it.close() }; ShadowLooper.idleMainLooper() }

    /** The list's one row, as the host shows it from the widget's service. */
    private fun row(id: Int): String {
        // Reads position 0 only, the single row the list holds.
        val list = widgets.getViewFor(id).findViewById<ListView>(R.id.widget_note_content)
        return (list.adapter.getView(0, null, list) as TextView).text.toString()
    }

    /**
     * Null when nothing is posted under that widget's notification id.
     */
    private fun notification(widgetId: Int): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(widgetNoteNotificationId(widgetId))

    private fun editor(intent: Intent): Activity {
        // Assigned inside onActivity, which has run by the time launch returns, so the value is
        // set before it is returned.
        lateinit var editor: Activity
        opened.forEach { it.close() } // Android destroys a finished editor
        opened += ActivityScenario.launch<WidgetNoteEditorActivity>(intent).onActivity { editor = it }
        return editor
    }

    /**
     * Matches the one text field and replaces its whole content.
     */
    private fun type(text: String) = compose.onNode(hasSetTextAction()).performTextReplacement(text)

    @Test
    fun placedWidget_tapEditSave_updatesRowAndLockScreen() {
        val id = place()
        val view = widgets.getViewFor(id)
        // The title is drawn into a bitmap wider than one pixel, so the text fallback stays
        // hidden.
        val title = view.findViewById<ImageView>(R.id.widget_title_image).drawable as BitmapDrawable
        assertTrue(title.bitmap.width > 1)
        assertEquals(View.GONE, view.findViewById<View>(R.id.widget_title_fallback).visibility)
        assertEquals("Tippen, um eine Notiz zu schreiben.", row(id))

        // Clicking the host view fires the widget's pending intent. The started intent carries the
        // widget's id.
        view.findViewById<View>(R.id.widget_edit).performClick()
        val open = shadowOf(app).nextStartedActivity
        assertEquals(id, open.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        val editor = editor(open)
        type("Milch kaufen")
        compose.onNodeWithText("Speichern").performClick()
        // Saving finishes the editor and updates both the row and the lock-screen notification.
        assertTrue(editor.isFinishing)
        assertEquals("Milch kaufen", row(id))
        assertEquals("Milch kaufen", notification(id)!!.extras.getString(Notification.EXTRA_TEXT))

        // Reopening with the same intent shows the saved text.
        editor(open)
        compose.onNodeWithText("Milch kaufen").assertExists()
        // A note of only a space counts as blank, so saving it removes the notification.
        type(" ")
        compose.onNodeWithText("Speichern").performClick()
        assertNull(notification(id))
    }

    @Test
    fun cancelNoWidgetIdRemovalAndRestore() {
        val id = place()
        // Written straight to the store, with no editor involved.
        WidgetNoteStore.write(app, id, "Schlüssel")
        val editor = editor(Intent(app, WidgetNoteEditorActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        type("Anders")
        // Cancelling leaves the stored text untouched.
        compose.onNodeWithText("Abbrechen").performClick()
        assertTrue(editor.isFinishing)
        assertEquals("Schlüssel", WidgetNoteStore.read(app, id))

        // Without a widget id, the editor finishes itself as soon as it is created.
        assertTrue(Robolectric.buildActivity(WidgetNoteEditorActivity::class.java).create().get().isFinishing)

        // The device restarts: its notifications are gone until the app starts.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Launching the app posts the notification again from the stored text.
        opened += ActivityScenario.launch(MainActivity::class.java)
        assertEquals("Schlüssel", notification(id)!!.extras.getString(Notification.EXTRA_TEXT))

        // The home screen removes the widget.
        ImportantNotesWidget().onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        assertEquals("", WidgetNoteStore.read(app, id))
        assertNull(notification(id))
    }
}
