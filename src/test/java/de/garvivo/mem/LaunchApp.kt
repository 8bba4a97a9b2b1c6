package de.garvivo.mem

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.core.app.ApplicationProvider
import de.garvivo.mem.stubs.UpdateServerStub
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * Starts the app the way Android would, with Robolectric as the host, and writes its first screen
 * to target/litnote-start.png. Not part of the test run: `mvn test -Dtest=LaunchApp`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
    @Test
    fun start() {
        // The host's part: the user allows notifications.
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
            .grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The update server stand-in answers the start's update check.
        UpdateServerStub.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Lets the start's background work (the update check) post its result.
        repeat(30) { Thread.sleep(100); ShadowLooper.idleMainLooper() }
        UpdateServerStub.stop()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        // A dialog, such as the update offer, has a window of its own: drawn centred on top.
        ShadowDialog.getLatestDialog()?.window?.decorView?.let { dialog ->
            canvas.translate((view.width - dialog.width) / 2f, (view.height - dialog.height) / 2f)
            dialog.draw(canvas)
        }
        File("target/litnote-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Erster Bildschirm: target/litnote-start.png")
    }
}
