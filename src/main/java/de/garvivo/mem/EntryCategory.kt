/*
 * Fixed set of entry categories, each with a German display label and an ARGB color.
 */
package de.garvivo.mem

import androidx.compose.ui.graphics.Color

enum class EntryCategory(val label: String, val color: Color) {
    NONE("Ohne Kategorie", Color(0xFFD8D7DF)),
    PERSONAL("Persönlich", Color(0xFFFFB4D0)),
    HEALTH("Gesundheit", Color(0xFF72E8AE)),
    HOUSEHOLD("Haushalt", Color(0xFFFFD18A)),
    WORK("Arbeit", Color(0xFF8BCBFF))
}
