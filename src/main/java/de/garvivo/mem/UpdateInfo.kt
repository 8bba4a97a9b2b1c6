/*
 * Immutable description of one available update, built from the update manifest.
 */
package de.garvivo.mem

data class UpdateInfo(
    val versionCode: Long,
    val versionName: String,
    val apkUrl: String,
    val fileName: String,
    val sizeBytes: Long,
    val sha256: String,
    val notes: String,
)
