/*
 * Repeat rules for reminders, each carrying a German display label.
 */
package de.garvivo.mem

enum class ReminderRepeat(val label: String) {
    ONCE("Einmal"),
    DAILY("Täglich"),
    WEEKLY("Wöchentlich"),
    MONTHLY("Monatlich")
}
