/*
 * Pairs update metadata with the local file it was downloaded to.
 */
package de.garvivo.mem

import java.io.File

data class DownloadedUpdate(val info: UpdateInfo, val file: File)
