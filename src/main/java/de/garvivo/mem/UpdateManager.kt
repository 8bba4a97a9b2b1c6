package de.garvivo.mem

import android.content.pm.PackageInstaller

/**
 * An expected size of zero or less always fails, even if both sizes are equal. Hash case is
 * ignored, so upper- and lower-case hex digits match.
 */
fun updateArtifactMatches(
    expectedSize: Long,
    actualSize: Long,
    expectedSha256: String,
    actualSha256: String
): Boolean = expectedSize > 0 &&
    expectedSize == actualSize &&
    expectedSha256.equals(actualSha256, ignoreCase = true)

/**
 * Multiplying before dividing keeps precision, e.g. 512 of 2048 bytes gives 25. The result is
 * clamped to 0..100, so an overshoot shows 100.
 */
fun updateDownloadPercent(downloadedBytes: Long, expectedBytes: Long): Int =
    if (expectedBytes <= 0) {
        // An unknown or zero total shows 0 instead of dividing by zero.
        0
    } else {
        (downloadedBytes * 100 / expectedBytes).toInt().coerceIn(0, 100)
    }

/**
 * Unlisted codes, including non-failure ones, get the generic failure text.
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
