/*
 * Holds a cancellation flag, volatile so writes are visible across threads.
 */
package de.garvivo.mem

class UpdateDownloadHandle {
    @Volatile
    internal var cancelled = false

    fun cancel() {
        cancelled = true
    }
}
