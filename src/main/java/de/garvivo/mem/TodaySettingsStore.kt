/*
 * Stores the order and visibility of the today sections in private SharedPreferences and exposes
 * them as Compose state. `toggle` and `move` never assign `sections` themselves. They build a new
 * list and pass it to `save`, and the change listener then reloads it through `load`. `load`
 * merges the stored order with every enum entry, so sections missing from storage still appear.
 * The state therefore always lists each section exactly once.
 */
package de.garvivo.mem

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.edit

class TodaySettingsStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences("today_settings", Context.MODE_PRIVATE)

    // Reloads the sections whenever any stored setting changes.
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> sections = load() }

    /**
     * Starts from `load()` and is replaced only by the listener after each write.
     */
    var sections: List<Pair<TodaySection, Boolean>> by mutableStateOf(load())
        private set

    init {
        preferences.registerOnSharedPreferenceChangeListener(listener)
    }

    fun toggle(section: TodaySection) {
        // Flips only the matching section's flag and saves the whole list, order included.
        save(sections.map { (key, visible) -> key to if (key == section) !visible else visible })
    }

    fun move(section: TodaySection, direction: Int) {
        val next = sections.toMutableList()
        val current = next.indexOfFirst { (key) -> key == section }
        // The list always holds all six sections, so `lastIndex` is 5. For example, moving the
        // first section with direction -1 gives target 0, which equals current, so the method
        // returns without saving.
        val target = (current + direction).coerceIn(0, next.lastIndex)
        if (current < 0 || current == target) return
        // The section is removed and then reinserted. For example, [A, B, C] with A moved by +1
        // becomes [B, C] and then [B, A, C].
        next.add(target, next.removeAt(current))
        save(next)
    }

    private fun load(): List<Pair<TodaySection, Boolean>> {
        // Names that are not enum constants are dropped instead of failing the whole load.
        val order = preferences.getString("order", null)?.split(',')?.mapNotNull {
            runCatching { TodaySection.valueOf(it) }.getOrNull()
        } ?: emptyList()
        // `distinct` keeps first occurrences, so the stored order wins and unstored sections
        // follow in enum order. For example, a stored "BUDGET,NOTES" yields BUDGET, NOTES,
        // REMINDERS, SHOPPING, PINNED_NOTES, SAVINGS_POTS.
        return (order + TodaySection.entries).distinct().map { section ->
            section to preferences.getBoolean("visible_${section.name}", section.defaultVisible)
        }
    }

    private fun save(value: List<Pair<TodaySection, Boolean>>) {
        // Order and every visibility flag are written in one edit, applied asynchronously by the
        // KTX default.
        preferences.edit {
            putString("order", value.joinToString(",") { it.first.name })
            value.forEach { (section, visible) -> putBoolean("visible_${section.name}", visible) }
        }
    }
}
