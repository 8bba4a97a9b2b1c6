package de.garvivo.mem

import android.Manifest
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import de.garvivo.mem.ui.theme.DesignStore
import de.garvivo.mem.ui.theme.LenoteTheme

/**
 * Every fresh create starts locked while the lock is enabled, and onStop locks again, so unlocking
 * lasts only one foreground session.
 */
class MainActivity : ComponentActivity() {
    private lateinit var appLockStore: AppLockStore
    private val appUnlocked = mutableStateOf(false)

    private val unlockLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // Any result other than RESULT_OK, such as cancelling or pressing back, keeps the app
            // locked.
            appUnlocked.value = it.resultCode == RESULT_OK
        }

    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                // If permission is denied, nothing is restored during this launch.
                restoreNotifications()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appLockStore = AppLockStore(this)
        appUnlocked.value = !appLockStore.enabled
        // Channels are created before restoreNotifications runs, so restored notifications always
        // have a channel to post to.
        ImportantNoteNotifications.createChannel(this)
        ReminderNotifications.createChannel(this)
        WidgetNoteNotifications.createChannel(this)
        requestNotificationPermissionAndRestore()

        setContent {
            val context = LocalContext.current
            val designStore = remember(context) { DesignStore(context) }
            LenoteTheme(design = designStore.design) {
                if (appLockStore.enabled && !appUnlocked.value) {
                    LockedScreen(onUnlock = ::requestUnlock)
                } else {
                    LenoteApp(designStore)
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Lock the app again once it leaves the foreground
        if (::appLockStore.isInitialized && appLockStore.enabled) {
            appUnlocked.value = false
        }
    }

    private fun requestUnlock() {
        val keyguardManager = getSystemService(KeyguardManager::class.java)
        val intent = keyguardManager.createConfirmDeviceCredentialIntent(
            "LitNote entsperren",
            "Mit Gerätesperre bestätigen"
        )
        // KeyguardManager returns null when no secure lock screen is set, and then the app opens
        // without confirmation.
        if (intent == null) {
            appUnlocked.value = true
        } else {
            unlockLauncher.launch(intent)
        }
    }

    private fun requestNotificationPermissionAndRestore() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions restore
        // straight away.
        val needsPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED

        if (needsPermission) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            restoreNotifications()
        }
    }

    private fun restoreNotifications() {
        ImportantNoteNotifications.restoreAll(this)
        WidgetNoteNotifications.restoreAll(this)
        ReminderScheduler.restoreAll(this)
        CalendarSyncManager(this).syncAll(ReminderStore.readReminders(this))
    }
}
