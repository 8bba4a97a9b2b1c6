/*
 * Selects the follow-up action an update screen state offers.
 */
package de.garvivo.mem

internal enum class UpdateAction { NONE, RETRY, CLOSE }
