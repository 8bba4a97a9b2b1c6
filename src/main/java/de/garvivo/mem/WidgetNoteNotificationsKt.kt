@file:JvmName("WidgetNoteNotificationsKt")

package de.garvivo.mem

/**
 * Masking the sign bit keeps the id in 0..Int.MAX_VALUE. Distinct widget ids can still hash to the
 * same value.
 */
fun widgetNoteNotificationId(widgetId: Int): Int =
    ("widget-note:$widgetId".hashCode() and Int.MAX_VALUE)


fun shouldShowWidgetNoteNotification(text: String): Boolean = text.isNotBlank()
