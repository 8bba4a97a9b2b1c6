/*
 * Defines the sections of the today view, each with a German label and whether it is shown before
 * the user changes any setting.
 */
package de.garvivo.mem

enum class TodaySection(val label: String, val defaultVisible: Boolean = true) {
    REMINDERS("Tagesplan"),
    NOTES("Wichtige Notizen"),
    SHOPPING("Einkaufsliste", false),
    PINNED_NOTES("Angeheftete Notizen", false),
    SAVINGS_POTS("Spartöpfe", false),
    BUDGET("Frei verfügbar"),
}
