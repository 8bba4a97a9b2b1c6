@file:JvmName("WidgetNoteStoreKt")

package de.garvivo.mem

/**
 * Only the display is affected; blank text is still stored as is.
 */
fun widgetNoteDisplayText(text: String): String =
        if (text.isBlank()) "Tippen, um eine Notiz zu schreiben." else text
