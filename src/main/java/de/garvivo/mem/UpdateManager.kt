/*
 * Drives the in-app update flow on background threads. check reads and validates a JSON manifest
 * and yields an UpdateInfo only when its build number is higher than the installed version code.
 * download streams the APK into the cache directory while hashing it, verifies size, SHA-256,
 * package name, version code and signers, then renames the partial file. install hashes and
 * verifies the stored file again, then commits it through a PackageInstaller session. Each public
 * call starts its own Thread and posts its Result through one main-looper Handler; the expected
 * order is check, download, install.
 */
package de.garvivo.mem

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import androidx.core.content.pm.PackageInfoCompat
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.time.Instant
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * The expected size must be positive, so a zero or negative size never matches. Hex case is
 * ignored, so an uppercase expected hash still equals the lowercase digest.
 */
fun updateArtifactMatches(
    expectedSizeBytes: Long,
    actualSizeBytes: Long,
    expectedSha256: String,
    actualSha256: String
): Boolean = expectedSizeBytes > 0 &&
    expectedSizeBytes == actualSizeBytes &&
    expectedSha256.equals(actualSha256, ignoreCase = true)

/**
 * Uses integer division, clamped to 0..100; for example, 3 of 8 bytes gives 300 / 8 = 37.
 * Overshooting bytes stay at 100, and a non-positive expected size gives 0.
 */
fun updateDownloadPercent(downloadedBytes: Long, expectedBytes: Long): Int =
    if (expectedBytes <= 0) {
        0
    } else {
        (downloadedBytes * 100 / expectedBytes).toInt().coerceIn(0, 100)
    }

/**
 * Maps PackageInstaller failure codes to German user messages. Any code not listed here, including
 * success, gets the generic failure text.
 */
fun updateInstallStatusText(status: Int): String = when (status) {
    PackageInstaller.STATUS_FAILURE_ABORTED ->
        "Die Installation wurde abgebrochen."
    PackageInstaller.STATUS_FAILURE_BLOCKED ->
        "Android hat die Installation blockiert."
    PackageInstaller.STATUS_FAILURE_CONFLICT ->
        "Das Update steht im Konflikt mit der installierten App."
    PackageInstaller.STATUS_FAILURE_INCOMPATIBLE ->
        "Das Update ist mit diesem Gerät nicht kompatibel."
    PackageInstaller.STATUS_FAILURE_INVALID ->
        "Die Update-Datei ist ungültig."
    PackageInstaller.STATUS_FAILURE_STORAGE ->
        "Für das Update ist nicht genügend Speicher verfügbar."
    INSTALL_STATUS_FAILURE_TIMEOUT ->
        "Die Installation hat zu lange gedauert."
    else -> "Die Installation ist fehlgeschlagen."
}

// Same value as PackageInstaller.STATUS_FAILURE_TIMEOUT, which older API levels lack.
private const val INSTALL_STATUS_FAILURE_TIMEOUT = 8

/** Loads the update manifest, verifies APKs and hands a staged installation to Android's installer via PackageInstaller. */
internal class UpdateManager(context: Context) {
    /**
     * The application context reaches the package manager, the cache directory and the install
     * status intents.
     */
    private val appContext = context.applicationContext
    /**
     * The caller's own context is kept so openUpdater can tell whether it is an Activity.
     */
    private val launchContext = context
    /**
     * Every callback is posted through this handler, so callers receive progress and results on
     * the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * A success holding null means the manifest is valid but offers no newer build. Failures are
     * logged and then delivered as a failed Result.
     */
    fun check(onResult: (Result<UpdateInfo?>) -> Unit) {
        Thread {
            val result = runCatching { checkForUpdate() }
            result.onFailure { error -> Log.e(TAG, "Updateprüfung ist fehlgeschlagen.", error) }
            mainHandler.post { onResult(result) }
        }.start()
    }

    fun openUpdater(): Result<Unit> = runCatching {
        val intent = Intent(launchContext, UpdateActivity::class.java)
        // Starting an activity from a non-Activity context requires a new task.
        if (launchContext !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        launchContext.startActivity(intent)
    }.onFailure { error ->
        Log.e(TAG, "Updateansicht konnte nicht geöffnet werden.", error)
    }

    /**
     * Returns the handle right away while the work continues on a new thread. Cancellations are
     * not logged. If the handle is cancelled before the posted block runs, onResult is never
     * called.
     */
    fun download(
        updateInfo: UpdateInfo,
        onProgress: (Int) -> Unit,
        onResult: (Result<DownloadedUpdate>) -> Unit,
    ): UpdateDownloadHandle {
        val handle = UpdateDownloadHandle()
        Thread {
            val result = runCatching { downloadAndVerify(updateInfo, handle, onProgress) }
            result.onFailure { error ->
                if (error !is CancellationException) {
                    Log.e(TAG, "Update ${updateInfo.versionName} konnte nicht vorbereitet werden.", error)
                }
            }
            mainHandler.post {
                if (!handle.cancelled) {
                    onResult(result)
                }
            }
        }.start()
        return handle
    }

    /**
     * Any exception counts as "not allowed", so callers only ever see a boolean.
     */
    fun canRequestPackageInstalls(): Boolean = try {
        appContext.packageManager.canRequestPackageInstalls()
    } catch (error: Exception) {
        Log.e(TAG, "Installationsfreigabe konnte nicht geprüft werden.", error)
        false
    }

    /**
     * Opens the system screen where the user can allow this package to install unknown apps. The
     * package: URI limits that screen to this app.
     */
    fun unknownSourcesIntent(): Intent = Intent(
        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
        Uri.parse("package:${appContext.packageName}"),
    )

    /**
     * On success the Int is the PackageInstaller session id, not the install outcome. The outcome
     * arrives later at UpdateActivity.
     */
    fun install(downloadedUpdate: DownloadedUpdate, onResult: (Result<Int>) -> Unit) {
        Thread {
            val result = runCatching { commitInstall(downloadedUpdate) }
            result.onFailure { error -> Log.e(TAG, "Android-Installation konnte nicht gestartet werden.", error) }
            mainHandler.post { onResult(result) }
        }.start()
    }

    /**
     * A missing directory makes listFiles return null, which orEmpty turns into no work. Failed
     * deletions and errors are logged and never thrown.
     */
    fun clearCachedUpdates() {
        try {
            updateDirectory().listFiles().orEmpty().forEach { file ->
                if (!file.delete()) {
                    Log.w(TAG, "Alte Update-Datei konnte nicht gelöscht werden: ${file.name}")
                }
            }
        } catch (error: Exception) {
            Log.e(TAG, "Update-Cache konnte nicht bereinigt werden.", error)
        }
    }

    private fun checkForUpdate(): UpdateInfo? {
        val connection = URL(MANIFEST_URL).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = NETWORK_TIMEOUT_MILLIS
            connection.readTimeout = NETWORK_TIMEOUT_MILLIS
            // With redirects disabled, a 3xx reply fails the HTTP_OK check below instead of being
            // followed.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Accept", "application/json")

            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IllegalStateException("Update-Manifest antwortet mit HTTP ${connection.responseCode}.")
            }

            val body = connection.inputStream.bufferedReader().use { it.readText() }
            // The limit counts characters of the decoded body, which has already been read in
            // full.
            if (body.length > MAX_MANIFEST_CHARACTERS) {
                throw IllegalStateException("Update-Manifest ist zu groß.")
            }
            val manifest = JSONObject(body)
            if (manifest.getInt("schemaVersion") != 1) {
                throw IllegalStateException("Unbekannte Manifest-Version.")
            }
            if (manifest.getString("product") != "Lenote") {
                throw IllegalStateException("Falsches Update-Produkt.")
            }
            val version = manifest.getString("version")
            // Requires exactly three numeric parts without leading zeros: "1.2.3" passes, while
            // "01.2.3" and "1.2" are rejected.
            if (!VERSION_PATTERN.matches(version)) {
                throw IllegalStateException("Ungültige Update-Version.")
            }
            val buildNumber = manifest.getLong("buildNumber")
            if (buildNumber <= 0L) {
                throw IllegalStateException("Ungültige Update-Buildnummer.")
            }
            // The parsed Instant is discarded. A malformed timestamp still throws and so rejects
            // the manifest.
            Instant.parse(manifest.getString("publishedAtUtc"))

            val apk = manifest.getJSONObject("apk")
            val apkUrl = apk.getString("url")
            val fileName = apk.getString("fileName")
            val sizeBytes = apk.getLong("sizeBytes")
            val sha256 = apk.getString("sha256")
            // The name must be built from the version and build number; for example, 1.4.0 and 42
            // must give a name ending in "-1.4.0-42.apk".
            if (fileName != "lenote-$version-$buildNumber.apk") {
                throw IllegalStateException("Ungültiger APK-Dateiname.")
            }
            // The range is 1 to 262,144,000 bytes (250 MiB).
            if (sizeBytes !in 1..MAX_APK_BYTES) {
                throw IllegalStateException("Ungültige APK-Größe.")
            }
            if (!SHA256_PATTERN.matches(sha256)) {
                throw IllegalStateException("Ungültiger APK-Prüfwert.")
            }
            validateApkUrl(apkUrl, version, buildNumber)
            // Notes are optional and default to the empty string.
            val notes = manifest.optString("notes", "")
            // The build number becomes versionCode and is compared with the installed app's long
            // version code below.
            val updateInfo = UpdateInfo(buildNumber, version, apkUrl, fileName, sizeBytes, sha256, notes)
            val installedVersionCode = PackageInfoCompat.getLongVersionCode(
                appContext.packageManager.getPackageInfo(appContext.packageName, 0),
            )
            // An equal or older build yields null, so a failure is not reported for that case.
            return updateInfo.takeIf { it.versionCode > installedVersionCode }
        } finally {
            // The connection is released even when validation throws.
            connection.disconnect()
        }
    }

    private fun downloadAndVerify(
        updateInfo: UpdateInfo,
        handle: UpdateDownloadHandle,
        onProgress: (Int) -> Unit,
    ): DownloadedUpdate {
        // Repeats the manifest checks on the given UpdateInfo, so no download starts from values
        // that would fail them.
        validateApkUrl(updateInfo.apkUrl, updateInfo.versionName, updateInfo.versionCode)
        if (updateInfo.fileName != "lenote-${updateInfo.versionName}-${updateInfo.versionCode}.apk") {
            throw IllegalStateException("Ungültiger APK-Dateiname.")
        }
        if (updateInfo.sizeBytes !in 1..MAX_APK_BYTES) {
            throw IllegalStateException("Ungültige APK-Größe.")
        }
        if (!SHA256_PATTERN.matches(updateInfo.sha256)) {
            throw IllegalStateException("Ungültiger APK-Prüfwert.")
        }

        val updateDirectory = updateDirectory()
        if (!updateDirectory.exists() && !updateDirectory.mkdirs()) {
            throw IllegalStateException("Update-Verzeichnis konnte nicht erstellt werden.")
        }

        val targetFile = File(updateDirectory, updateInfo.fileName)
        val partialFile = File(updateDirectory, updateInfo.fileName.removeSuffix(".apk") + ".partial.apk")
        // Every file except the current target and partial names is removed, so older versions do
        // not pile up. A failed deletion is only logged.
        updateDirectory.listFiles().orEmpty().forEach { file ->
            if (file != targetFile && file != partialFile && !file.delete()) {
                Log.w(TAG, "Alte Update-Datei konnte nicht gelöscht werden: ${file.name}")
            }
        }
        // A leftover partial file must be removed before writing, or the download aborts.
        if (partialFile.exists() && !partialFile.delete()) {
            throw IllegalStateException("Unvollständige Update-Datei konnte nicht entfernt werden.")
        }

        val connection = URL(updateInfo.apkUrl).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = NETWORK_TIMEOUT_MILLIS
            // The longer timeout applies to each blocking read, not to the whole download.
            connection.readTimeout = DOWNLOAD_TIMEOUT_MILLIS
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Accept", APK_MIME_TYPE)

            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IllegalStateException("APK-Download antwortet mit HTTP ${connection.responseCode}.")
            }
            val contentLength = connection.contentLengthLong
            // The Content-Length is checked only when the server sends a positive one. When the
            // length is unknown (-1), the size check inside the loop still applies.
            if (contentLength > 0 && contentLength != updateInfo.sizeBytes) {
                throw IllegalStateException("APK-Größe stimmt nicht mit dem Manifest überein.")
            }

            val digest = MessageDigest.getInstance("SHA-256")
            var downloadedBytes = 0L
            // Starts at -1 so the first chunk always posts a value, even 0.
            var reportedPercent = -1
            try {
                FileOutputStream(partialFile).use { fileOutput ->
                    BufferedOutputStream(fileOutput).use { output ->
                        connection.inputStream.use { input ->
                            val buffer = ByteArray(DOWNLOAD_BUFFER_BYTES)
                            while (true) {
                                // Cancellation is checked before each read, so it takes effect
                                // after at most one buffer or one read timeout.
                                if (handle.cancelled) {
                                    throw CancellationException("Update wurde abgebrochen.")
                                }
                                val readBytes = input.read(buffer)
                                if (readBytes < 0) {
                                    break
                                }
                                downloadedBytes += readBytes
                                // The check runs before hashing and writing, so an oversized chunk
                                // never reaches the file.
                                if (downloadedBytes > updateInfo.sizeBytes) {
                                    throw IllegalStateException("APK ist größer als angekündigt.")
                                }
                                digest.update(buffer, 0, readBytes)
                                output.write(buffer, 0, readBytes)
                                val percent = updateDownloadPercent(downloadedBytes, updateInfo.sizeBytes)
                                // Posts only when the whole percent changes, which means at most
                                // 101 posts per download.
                                if (percent != reportedPercent) {
                                    reportedPercent = percent
                                    mainHandler.post {
                                        if (!handle.cancelled) {
                                            onProgress(percent)
                                        }
                                    }
                                }
                            }
                        }
                        output.flush()
                        // Forces the file contents to storage before the file is inspected,
                        // renamed and later installed.
                        fileOutput.fd.sync()
                    }
                }

                // The hash covers exactly the bytes streamed to disk, in lowercase hex.
                val actualSha256 = digest.digest().toHexString()
                if (
                    !updateArtifactMatches(
                        expectedSizeBytes = updateInfo.sizeBytes,
                        actualSizeBytes = downloadedBytes,
                        expectedSha256 = updateInfo.sha256,
                        actualSha256 = actualSha256,
                    )
                ) {
                    throw IllegalStateException("APK-Prüfsumme oder Dateigröße stimmt nicht.")
                }

                // Package name, version code and signers are checked on the partial file, before
                // it can take the final name.
                verifyApkIdentity(partialFile, updateInfo)
                if (targetFile.exists() && !targetFile.delete()) {
                    throw IllegalStateException("Vorherige Update-Datei konnte nicht ersetzt werden.")
                }
                // Both files live in the same directory, so the rename moves no data. A false
                // return aborts the download.
                if (!partialFile.renameTo(targetFile)) {
                    throw IllegalStateException("Update-Datei konnte nicht abgeschlossen werden.")
                }
                return DownloadedUpdate(updateInfo, targetFile)
            } catch (error: Exception) {
                // On any error, cancellation included, the partial file is removed before the
                // error is rethrown.
                if (partialFile.exists() && !partialFile.delete()) {
                    Log.w(TAG, "Unvollständige Update-Datei konnte nicht gelöscht werden: ${partialFile.name}")
                }
                throw error
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * The archive must carry this app's package name and exactly the manifest build number. Its
     * set of signing certificate digests must equal the installed app's set, with order ignored.
     */
    private fun verifyApkIdentity(apkFile: File, updateInfo: UpdateInfo) {
        val packageManager = appContext.packageManager
        val archiveInfo = getArchivePackageInfo(packageManager, apkFile)
            ?: throw IllegalStateException("Android konnte die Update-Datei nicht lesen.")
        if (archiveInfo.packageName != appContext.packageName) {
            throw IllegalStateException("APK gehört nicht zu LitNote.")
        }
        if (PackageInfoCompat.getLongVersionCode(archiveInfo) != updateInfo.versionCode) {
            throw IllegalStateException("APK-Buildnummer stimmt nicht mit dem Manifest überein.")
        }

        val installedInfo = getInstalledPackageInfo(packageManager)
        val archiveSignatures = signingCertificateDigests(archiveInfo)
        val installedSignatures = signingCertificateDigests(installedInfo)
        if (archiveSignatures != installedSignatures) {
            throw IllegalStateException("APK-Signatur stimmt nicht mit der installierten App überein.")
        }
    }

    private fun commitInstall(downloadedUpdate: DownloadedUpdate): Int {
        // Checks the permission again here because it can be revoked between download and install.
        if (!canRequestPackageInstalls()) {
            throw IllegalStateException("Installationsfreigabe wurde nicht erteilt.")
        }
        val apkFile = downloadedUpdate.file
        // The file is hashed again so any change since download is detected before Android gets
        // it.
        if (!apkFile.isFile) {
            throw IllegalStateException("Die geprüfte Update-Datei fehlt.")
        }
        val digest = MessageDigest.getInstance("SHA-256")
        apkFile.inputStream().use { input ->
            val buffer = ByteArray(DOWNLOAD_BUFFER_BYTES)
            while (true) {
                val readBytes = input.read(buffer)
                if (readBytes < 0) {
                    break
                }
                digest.update(buffer, 0, readBytes)
            }
        }
        val currentSha256 = digest.digest().toHexString()
        if (
            !updateArtifactMatches(
                expectedSizeBytes = downloadedUpdate.info.sizeBytes,
                actualSizeBytes = apkFile.length(),
                expectedSha256 = downloadedUpdate.info.sha256,
                actualSha256 = currentSha256,
            )
        ) {
            throw IllegalStateException("Gespeicherte Update-Datei wurde verändert.")
        }
        verifyApkIdentity(apkFile, downloadedUpdate.info)

        val installer = appContext.packageManager.packageInstaller
        // A full install bound to this package name, with the exact byte count declared up front.
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(appContext.packageName)
            setSize(apkFile.length())
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // From Android 12 (S), this asks the system to always show the user a
                // confirmation.
                setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED)
            }
            // Declares the APK to Android's installer as a downloaded file.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                setPackageSource(PackageInstaller.PACKAGE_SOURCE_DOWNLOADED_FILE)
            }
        }

        val sessionId = installer.createSession(params)
        // Tracks whether commit succeeded, so only an uncommitted session is abandoned on error.
        var sessionCommitted = false
        try {
            // The whole APK is written as a single session entry and synced before commit.
            installer.openSession(sessionId).use { session ->
                session.openWrite("base.apk", 0, apkFile.length()).use { output ->
                    apkFile.inputStream().use { input -> input.copyTo(output, DOWNLOAD_BUFFER_BYTES) }
                    session.fsync(output)
                }
                session.setStagingProgress(1f)
                val statusIntent = Intent(appContext, UpdateActivity::class.java).apply {
                    action = UpdateActivity.ACTION_INSTALL_STATUS
                    // A data URI that holds the session id keeps PendingIntents for different
                    // sessions distinct, and the request code below uses the same id.
                    data = Uri.parse("litnote://update/install/$sessionId")
                }
                val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or
                    // The installer fills status extras into this intent, which needs FLAG_MUTABLE
                    // from Android 12 on.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
                val statusIntentSender = PendingIntent.getActivity(appContext, sessionId, statusIntent, pendingFlags).intentSender
                // Commit returns at once; the installer reports the outcome later through the
                // status intent.
                session.commit(statusIntentSender)
                sessionCommitted = true
            }
            return sessionId
        } catch (error: Exception) {
            // A failure to abandon is only logged, so the original error is still rethrown.
            if (!sessionCommitted) {
                try {
                    installer.abandonSession(sessionId)
                } catch (abandonError: Exception) {
                    Log.e(TAG, "Fehlgeschlagene Installationssitzung $sessionId konnte nicht verworfen werden.", abandonError)
                }
            }
            throw error
        }
    }

    /**
     * Picks the flag API by SDK level: PackageInfoFlags from Android 13, GET_SIGNING_CERTIFICATES
     * from Android 9, and GET_SIGNATURES below that. A null result, meaning the archive is
     * unreadable, is turned into an error by the caller.
     */
    private fun getArchivePackageInfo(packageManager: PackageManager, apkFile: File): PackageInfo? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getPackageArchiveInfo(
                apkFile.absolutePath,
                PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong()),
            )
        } else {
            @Suppress("DEPRECATION")
            packageManager.getPackageArchiveInfo(
                apkFile.absolutePath,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    PackageManager.GET_SIGNING_CERTIFICATES
                } else {
                    PackageManager.GET_SIGNATURES
                },
            )
        }

    /**
     * Uses the same SDK-dependent flags as getArchivePackageInfo, so both PackageInfos expose
     * signers the same way.
     */
    private fun getInstalledPackageInfo(packageManager: PackageManager): PackageInfo =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getPackageInfo(
                appContext.packageName,
                PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong()),
            )
        } else {
            @Suppress("DEPRECATION")
            packageManager.getPackageInfo(
                appContext.packageName,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    PackageManager.GET_SIGNING_CERTIFICATES
                } else {
                    PackageManager.GET_SIGNATURES
                },
            )
        }

    /**
     * From Android 9 the signers come from signingInfo, below that from signatures. A missing or
     * empty array throws. Each certificate is hashed with SHA-256 into an insertion-ordered set,
     * so duplicates collapse.
     */
    private fun signingCertificateDigests(packageInfo: PackageInfo): Set<String> {
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            @Suppress("DEPRECATION")
            packageInfo.signingInfo?.apkContentsSigners
        } else {
            @Suppress("DEPRECATION")
            packageInfo.signatures
        }
        if (signatures.isNullOrEmpty()) {
            throw IllegalStateException("APK enthält keine prüfbare Signatur.")
        }
        return signatures.mapTo(linkedSetOf()) { signature ->
            MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()).toHexString()
        }
    }

    /**
     * Requires https, the exact update host, no explicit port (-1), and no query, fragment or user
     * info. The path must match the release; for example, 1.4.0 and 42 need
     * ".../releases/1.4.0/42/android.apk". A malformed string throws URISyntaxException.
     */
    private fun validateApkUrl(apkUrl: String, version: String, buildNumber: Long) {
        val uri = URI(apkUrl)
        if (uri.scheme != "https" || uri.host != UPDATE_HOST || uri.port != -1) {
            throw IllegalStateException("APK-URL verweist nicht auf den freigegebenen Update-Host.")
        }
        if (uri.rawQuery != null || uri.rawFragment != null || uri.userInfo != null) {
            throw IllegalStateException("Ungültige APK-URL.")
        }
        val expectedPath = "/api/lenote-update/releases/$version/$buildNumber/android.apk"
        if (uri.path != expectedPath) {
            throw IllegalStateException("APK-URL passt nicht zur Release-Identität.")
        }
    }

    /**
     * Lives in the app cache, shared by download, install and clearCachedUpdates.
     */
    private fun updateDirectory(): File = File(appContext.cacheDir, UPDATE_DIRECTORY_NAME)

    /**
     * Masks each byte to 0..255 and prints two lowercase digits; for example, byte -1 becomes
     * "ff".
     */
    private fun ByteArray.toHexString(): String = joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xFF) }

    private companion object {
        private const val TAG = "UpdateManager"
        private const val MANIFEST_URL = "https://updates.example/api/lenote-update/manifest"
        private const val UPDATE_HOST = "updates.example"
        private const val UPDATE_DIRECTORY_NAME = "updates"
        private const val APK_MIME_TYPE = "application/vnd.android.package-archive"
        private const val NETWORK_TIMEOUT_MILLIS = 10_000
        private const val DOWNLOAD_TIMEOUT_MILLIS = 30_000
        /**
         * The same 64 KiB buffer size serves the download, the re-hash and the session copy.
         */
        private const val DOWNLOAD_BUFFER_BYTES = 64 * 1024
        private const val MAX_MANIFEST_CHARACTERS = 64 * 1024
        /**
         * 250 MiB, which is 262,144,000 bytes.
         */
        private const val MAX_APK_BYTES = 250L * 1024L * 1024L
        private val VERSION_PATTERN = Regex("""^(0|[1-9]\d*)\.(0|[1-9]\d*)\.(0|[1-9]\d*)$""")
        /**
         * Lowercase only, so the manifest must send lowercase hex even though
         * updateArtifactMatches ignores case.
         */
        private val SHA256_PATTERN = Regex("""^[a-f0-9]{64}$""")
    }
}
