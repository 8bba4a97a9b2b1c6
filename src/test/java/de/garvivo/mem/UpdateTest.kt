/*
 * Runs the in-app updater end to end against UpdateServerStub under Robolectric, with shadows that
 * read APK signers and accept staging progress. Before each test, the installed app is marked as
 * signed with the stub's signing certificate, so a served APK signed with it matches; after each
 * test the server is stopped. Tests start the stub with options such as a tampered file, another
 * product, file name or URL, or the installed build. They then launch MainActivity or open the
 * settings tab and wait for German status texts. Where Android itself would act, the helpers and
 * test steps do its part by hand: starting the requested UpdateActivity, returning from the
 * unknown-sources page, and finishing the install session.
 */
package de.garvivo.mem

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import de.garvivo.mem.stubs.ShadowApkSignatureVerifier
import de.garvivo.mem.stubs.ShadowPackageInfoCommonUtils
import de.garvivo.mem.stubs.ShadowStagingSession
import de.garvivo.mem.stubs.UpdateServerStub
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowApkSignatureVerifier::class, ShadowPackageInfoCommonUtils::class, ShadowStagingSession::class])
class UpdateTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter, so each use takes the shadow of the context's current package manager.
     */
    private val packageManager get() = shadowOf(app.packageManager)

    /** The host's part: the installed app is signed with the certificate in [der]. */
    private fun installedSigner(der: ByteArray) {
        // Changes the package info the package manager returns for this app. The signer is set on
        // the SigningInfo's shadow, as Robolectric reports only signers set there.
        packageManager.getInternalMutablePackageInfo(app.packageName).signingInfo =
            SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(der))) }
    }

    @Before fun host() = installedSigner(UpdateServerStub.signingCertificate)

    @After fun stopServer() = UpdateServerStub.stop()

    /**
     * Polls for up to 20_000 ms until at least one node carries the text. waitUntil throws if it
     * never appears.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun openSettings() {
        // The scenario is not kept, and opening settings needs no later handle on it.
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNode(hasText("Einstellungen") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
    }

    /** The host's part: Android starts the activity the app asked for. */
    private fun startRequestedUpdateActivity(): ActivityScenario<UpdateActivity> {
        // Takes the next intent the app asked to start out of the shadow's queue. It must target
        // UpdateActivity before it is launched.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(UpdateActivity::class.java.name, intent.component?.className)
        return ActivityScenario.launch(intent)
    }

    /** The host's part: the user comes back from Android's "install unknown apps" page. */
    private fun answerInstallPermission(scenario: ActivityScenario<UpdateActivity>, granted: Boolean) {
        // The result sent back is RESULT_CANCELED either way. What the screen shows therefore
        // rests on the canRequestPackageInstalls answer set here first.
        packageManager.setCanRequestPackageInstalls(granted)
        scenario.onActivity {
            // The app must have opened Android's unknown-sources settings for a result.
            val request = shadowOf(it).nextStartedActivityForResult.intent
            assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, request.action)
            shadowOf(it).receiveResult(request, Activity.RESULT_CANCELED, null)
        }
    }

    @Test
    fun startDialogDownloadsVerifiesAndInstallsTheUpdate() {
        UpdateServerStub.start()
        ActivityScenario.launch(MainActivity::class.java)
        // The start dialog comes from the check on launch. It shows the stub's version and notes.
        waitFor("LitNote 1.1.0 ist verfügbar")
        compose.onNodeWithText("Neue Funktionen und Fehlerbehebungen.").assertExists()
        compose.onNodeWithText("Herunterladen").performClick()
        val update = startRequestedUpdateActivity()

        // Downloaded in full and checked (size, hash, package, version, signer): now it asks.
        waitFor("Einmalige Freigabe")
        // The download shows full progress before the permission step.
        compose.onNodeWithText("100 %").assertExists()
        // The denied case shows its message and a retry button. The retry leads back to the same
        // request, which is then granted.
        answerInstallPermission(update, granted = false)
        waitFor("Die Installationsfreigabe wurde nicht erteilt.")
        compose.onNodeWithText("Erneut versuchen").performClick()
        waitFor("Einmalige Freigabe")
        answerInstallPermission(update, granted = true)
        waitFor("Bitte bestätige die Installation im nächsten Android-Fenster.")

        val installer = app.packageManager.packageInstaller
        // single() fails unless exactly one session belongs to this app.
        val session = installer.mySessions.single()
        assertEquals(app.packageName, session.appPackageName)
        // The host's part: Android installs the session and hands its status intent to the
        // running single-top screen (Robolectric sends the PendingIntent without the status extra,
        // so the host adds it).
        shadowOf(installer).setSessionSucceeds(session.sessionId)
        val status = shadowOf(app).nextStartedActivity.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
        assertEquals(UpdateActivity.ACTION_INSTALL_STATUS, status.action)
        // The status reaches the running screen through onNewIntent only because the manifest
        // declares it single-top. Without that, a new instance would be started.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, app.packageManager.getActivityInfo(status.component!!, 0).launchMode)
        update.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, status) }
        waitFor("Update installiert")
        // After a successful install, the updates cache directory is left empty. list()!! also
        // needs the directory to exist.
        assertEquals(emptyList<String>(), File(app.cacheDir, "updates").list()!!.toList())
    }

    @Test
    fun settingsSaysCurrentWhenTheServerOffersTheInstalledBuild() {
        // Serving the installed build makes the check report that the app is current.
        UpdateServerStub.start(apk = UpdateServerStub.currentApk)
        openSettings()
        compose.onNodeWithText("Nach Updates suchen").performScrollTo()
        waitFor("LitNote ist aktuell.")
    }

    @Test
    fun manifestChecksRejectWrongProductFileNameAndHost() {
        val apk = UpdateServerStub.updateApk.name
        // Each case pairs a way to serve the stub with the failure text expected: a wrong product,
        // a file name with a parent-directory segment, and an APK URL on another host.
        val cases = listOf<Pair<() -> Unit, String>>(
            { UpdateServerStub.start(product = "Orbitly") } to "Falsches Update-Produkt.",
            { UpdateServerStub.start(fileName = "../$apk") } to "Ungültiger APK-Dateiname.",
            { UpdateServerStub.start(apkUrl = "https://example.org/api/lenote-update/releases/1.1.0/2/android.apk") } to
                "APK-URL verweist nicht auf den freigegebenen Update-Host.",
        )
        // The first case is served before launch and needs no click. Its failure appears after
        // openSettings alone.
        cases.first().first()
        openSettings()
        cases.forEachIndexed { index, (serve, message) ->
            if (index > 0) {
                // Later cases serve their manifest and then start a new check from the settings
                // button.
                serve()
                compose.onNodeWithText("Nach Updates suchen").performScrollTo().performClick()
            }
            waitFor("Updateprüfung fehlgeschlagen: $message")
        }
    }

    @Test
    fun apkChecksRejectATamperedFileAndAForeignSigner() {
        // A tampered file fails the checksum or size check.
        UpdateServerStub.start(tamper = true)
        ActivityScenario.launch(MainActivity::class.java)
        waitFor("Herunterladen")
        compose.onNodeWithText("Herunterladen").performClick()
        startRequestedUpdateActivity()
        waitFor("Download oder Sicherheitsprüfung fehlgeschlagen: APK-Prüfsumme oder Dateigröße stimmt nicht.")

        // The file is served untampered this time. The installed app is now marked as signed with
        // the certificate from the stub's server.crt, so only the signer check can fail.
        UpdateServerStub.start()
        installedSigner(File(UpdateServerStub.dir, "server.crt").readBytes())
        compose.onNodeWithText("Erneut versuchen").performClick()
        waitFor("Download oder Sicherheitsprüfung fehlgeschlagen: APK-Signatur stimmt nicht mit der installierten App überein.")
        // Neither failed download leaves a file behind in the updates cache.
        assertEquals(emptyList<String>(), File(app.cacheDir, "updates").list()!!.toList())
    }

    @Test
    fun installStatusIntentsAskForConfirmationOrShowTheFailure() {
        // Passed as EXTRA_INTENT with STATUS_PENDING_USER_ACTION. The screen must start it, as
        // asserted below.
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        fun status(code: Int) = Intent(app, UpdateActivity::class.java)
            .setAction(UpdateActivity.ACTION_INSTALL_STATUS)
            .putExtra(PackageInstaller.EXTRA_STATUS, code)

        // Status intents are sent straight to UpdateActivity, without any session or download.
        ActivityScenario.launch<UpdateActivity>(status(PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm))
        waitFor("Bitte bestätige jetzt die Installation.")
        assertEquals(confirm.action, shadowOf(app).nextStartedActivity.action)

        ActivityScenario.launch<UpdateActivity>(status(PackageInstaller.STATUS_FAILURE_STORAGE))
        // The expected text comes from updateInstallStatusText, so the test follows its mapping
        // for this status. A retry is offered.
        waitFor(updateInstallStatusText(PackageInstaller.STATUS_FAILURE_STORAGE))
        compose.onNodeWithText("Erneut versuchen").assertExists()
    }
}
