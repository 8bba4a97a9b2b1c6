/*
 * Runs the in-app update as a chain of steps: check, download, install permission, installation,
 * and finally the installer's status. Each step reports through callbacks that return early once
 * the activity is finishing or destroyed, and each step replaces or copies the single `uiState`
 * rendered by `UpdateScreen`. `downloadHandle` and `downloadedUpdate` carry the running download
 * and its verified result between steps. Every step catches exceptions and ends in `showError`,
 * whose RETRY action restarts the chain from the check. An intent with `ACTION_INSTALL_STATUS`
 * skips the chain and only reports the installer outcome.
 */
package de.garvivo.mem

import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import de.garvivo.mem.ui.theme.DesignStore
import de.garvivo.mem.ui.theme.LenoteTheme

class UpdateActivity : ComponentActivity() {
    /**
     * Assigned in `onCreate` before any step or launcher callback can use it.
     */
    private lateinit var updateManager: UpdateManager
    /**
     * Cancelled when an update restarts and when the activity is destroyed, and cleared once a
     * download result arrives.
     */
    private var downloadHandle: UpdateDownloadHandle? = null
    /**
     * Kept so the permission launcher can resume installation. It is reset by `startUpdate` and is
     * not saved across activity recreation.
     */
    private var downloadedUpdate: DownloadedUpdate? = null
    private val uiState = mutableStateOf(
        UpdateUiState("LitNote aktualisieren", "Update wird vorbereitet …"),
    )

    /**
     * Registered as a field initializer because activity-result launchers must be registered
     * before the activity starts. The result code is ignored and the install permission is checked
     * again instead.
     */
    private val unknownSourcesLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            try {
                val pending = downloadedUpdate
                // This path is reached if the activity was recreated or the update restarted while
                // the permission screen was open.
                if (pending == null) {
                    showError("Die geprüfte Update-Datei ist nicht mehr verfügbar.")
                    return@registerForActivityResult
                }
                if (updateManager.canRequestPackageInstalls()) {
                    beginInstallation(pending)
                } else {
                    showError("Die Installationsfreigabe wurde nicht erteilt.")
                }
            } catch (error: Exception) {
                Log.e(
                    LOG_TAG,
                    "Rückkehr aus der Installationsfreigabe ist fehlgeschlagen.",
                    error,
                )
                showError("Die Installationsfreigabe konnte nicht verarbeitet werden.")
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            // Must precede `startUpdate` and `handleInstallStatus`, which both call the manager.
            updateManager = UpdateManager(this)
            setContent {
                // Keyed on the activity, so the design store is created once per activity
                // instance.
                val designStore = remember(this) { DesignStore(this) }
                val state by uiState
                LenoteTheme(designStore.design) {
                    UpdateScreen(
                        state = state,
                        onRetry = { startUpdate() },
                        onClose = { finish() },
                    )
                }
            }

            // A status intent only reports the installer result, so no new check is started for
            // it.
            if (intent.action == ACTION_INSTALL_STATUS) {
                handleInstallStatus(intent)
            } else {
                startUpdate()
            }
        } catch (error: Exception) {
            Log.e(LOG_TAG, "Updateansicht konnte nicht geöffnet werden.", error)
            // Any failure during setup closes the activity instead of showing a partial screen.
            finish()
        }
    }

    override fun onNewIntent(intent: Intent) {
        try {
            super.onNewIntent(intent)
            // Keeps `getIntent` in line with the latest delivered intent.
            setIntent(intent)
            if (intent.action == ACTION_INSTALL_STATUS) handleInstallStatus(intent)
        } catch (error: Exception) {
            Log.e(
                LOG_TAG,
                "Installationsstatus konnte nicht verarbeitet werden.",
                error,
            )
            showError("Der Installationsstatus konnte nicht verarbeitet werden.")
        }
    }

    override fun onDestroy() {
        try {
            // Sets the cancel flag on a running download. The `finally` block makes sure
            // `super.onDestroy` runs even if this throws.
            downloadHandle?.cancel()
        } catch (error: Exception) {
            Log.e(LOG_TAG, "Update-Download konnte beim Schließen nicht abgebrochen werden.", error)
        } finally {
            super.onDestroy()
        }
    }

    private fun startUpdate() {
        try {
            // A retry must not leave a previous download running alongside the new check, and the
            // stale verified file is forgotten as well.
            downloadHandle?.cancel()
            downloadHandle = null
            downloadedUpdate = null
            uiState.value = UpdateUiState(
                title = "LitNote aktualisieren",
                message = "Suche nach der neuesten Version …",
            )
            updateManager.check { result ->
                if (isFinishing || isDestroyed) return@check
                result.fold(
                    onSuccess = { update ->
                        if (update == null) {
                            uiState.value = UpdateUiState(
                                title = "LitNote ist aktuell",
                                message = "Auf diesem Gerät ist bereits die neueste Version installiert.",
                                action = UpdateAction.CLOSE,
                            )
                        } else {
                            beginDownload(update)
                        }
                    },
                    onFailure = { error -> showError("Updateprüfung fehlgeschlagen: ${friendlyError(error)}") },
                )
            }
        } catch (error: Exception) {
            Log.e(LOG_TAG, "Update konnte nicht gestartet werden.", error)
            showError("Update konnte nicht gestartet werden: ${friendlyError(error)}")
        }
    }

    private fun beginDownload(update: UpdateInfo) {
        try {
            uiState.value = UpdateUiState(
                title = "LitNote ${update.versionName}",
                message = "Update wird sicher heruntergeladen …",
                version = update.versionName,
                progress = 0,
            )
            // The handle is stored so a retry or `onDestroy` can cancel it. Progress updates copy
            // the state, keeping title and version.
            downloadHandle = updateManager.download(
                update,
                onProgress = { progress ->
                    if (!isFinishing && !isDestroyed) {
                        uiState.value = uiState.value.copy(
                            message = "Update wird sicher heruntergeladen …",
                            progress = progress,
                        )
                    }
                },
                onResult = { result ->
                    if (isFinishing || isDestroyed) return@download
                    downloadHandle = null
                    result.fold(
                        onSuccess = { downloaded ->
                            downloadedUpdate = downloaded
                            continueInstallation(downloaded)
                        },
                        onFailure = { error ->
                            showError("Download oder Sicherheitsprüfung fehlgeschlagen: ${friendlyError(error)}")
                        },
                    )
                },
            )
        } catch (error: Exception) {
            Log.e(LOG_TAG, "Update-Download konnte nicht begonnen werden.", error)
            showError("Update-Download konnte nicht begonnen werden: ${friendlyError(error)}")
        }
    }

    private fun continueInstallation(update: DownloadedUpdate) {
        try {
            // With permission already granted, installation starts at once. Otherwise the settings
            // screen opens and `unknownSourcesLauncher` continues afterwards.
            if (updateManager.canRequestPackageInstalls()) {
                beginInstallation(update)
            } else {
                uiState.value = UpdateUiState(
                    title = "Einmalige Freigabe",
                    message = "Erlaube LitNote, Updates zu installieren. Danach geht es automatisch weiter.",
                    version = update.info.versionName,
                    progress = 100,
                )
                unknownSourcesLauncher.launch(updateManager.unknownSourcesIntent())
            }
        } catch (error: Exception) {
            Log.e(LOG_TAG, "Installationsfreigabe konnte nicht geöffnet werden.", error)
            showError("Installationsfreigabe konnte nicht geöffnet werden: ${friendlyError(error)}")
        }
    }

    private fun beginInstallation(update: DownloadedUpdate) {
        try {
            uiState.value = UpdateUiState(
                title = "LitNote ${update.info.versionName}",
                message = "Update wurde geprüft. Android-Installation wird vorbereitet …",
                version = update.info.versionName,
                progress = 100,
            )
            // Success here only means the installation was prepared. The final outcome arrives
            // later as a status intent through `handleInstallStatus`.
            updateManager.install(update) { result ->
                if (isFinishing || isDestroyed) return@install
                result.fold(
                    onSuccess = {
                        uiState.value = uiState.value.copy(
                            message = "Bitte bestätige die Installation im nächsten Android-Fenster.",
                        )
                    },
                    onFailure = { error ->
                        showError("Installation konnte nicht vorbereitet werden: ${friendlyError(error)}")
                    },
                )
            }
        } catch (error: Exception) {
            Log.e(LOG_TAG, "Installation konnte nicht begonnen werden.", error)
            showError("Installation konnte nicht begonnen werden: ${friendlyError(error)}")
        }
    }

    private fun handleInstallStatus(intent: Intent) {
        // A missing status defaults to `STATUS_FAILURE` and so falls into the error branch.
        val status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE,
        )
        // The installer's detail text is only logged, never shown to the user.
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty()

        when (status) {
            PackageInstaller.STATUS_SUCCESS -> {
                // Cached update files are removed only after a confirmed successful installation.
                updateManager.clearCachedUpdates()
                uiState.value = UpdateUiState(
                    title = "Update installiert",
                    message = "LitNote wurde erfolgreich aktualisiert.",
                    progress = 100,
                    action = UpdateAction.CLOSE,
                )
            }

            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // API 33 and above use the typed lookup. Older versions use the deprecated call
                // with a safe cast, so a wrong type also yields null.
                val confirmation = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra(Intent.EXTRA_INTENT) as? Intent
                }
                // Without a confirmation intent the user cannot approve, so the flow ends with a
                // retryable error.
                if (confirmation == null) {
                    Log.e(LOG_TAG, "Android hat keinen Bestätigungsdialog für die Installation geliefert.")
                    showError("Android konnte den Installationsdialog nicht öffnen.")
                } else {
                    try {
                        uiState.value = uiState.value.copy(
                            message = "Bitte bestätige jetzt die Installation.",
                        )
                        confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(confirmation)
                    } catch (error: Exception) {
                        Log.e(
                            LOG_TAG,
                            "Android-Installationsdialog konnte nicht gestartet werden.",
                            error,
                        )
                        showError("Android-Installationsdialog konnte nicht gestartet werden.")
                    }
                }
            }

            else -> {
                Log.e(
                    LOG_TAG,
                    "Installation ist fehlgeschlagen. Status=$status, Detail=$message",
                )
                // The user-facing text is derived from the status code alone.
                showError(updateInstallStatusText(status))
            }
        }
    }

    /**
     * Every failure path ends here, replacing title and progress and offering RETRY, which calls
     * `startUpdate`.
     */
    private fun showError(message: String) {
        uiState.value = UpdateUiState(
            title = "Update nicht abgeschlossen",
            message = message,
            action = UpdateAction.RETRY,
        )
    }

    /**
     * A null or blank message falls back to a generic text, so error lines never end with an empty
     * detail.
     */
    private fun friendlyError(error: Throwable): String =
        error.message?.takeIf(String::isNotBlank) ?: "Unbekannter Fehler."

    companion object {
        /**
         * Compared in `onCreate` and `onNewIntent` to route installer status intents to
         * `handleInstallStatus`.
         */
        const val ACTION_INSTALL_STATUS = "de.garvivo.mem.action.UPDATE_INSTALL_STATUS"
        private const val LOG_TAG = "UpdateActivity"
    }
}
