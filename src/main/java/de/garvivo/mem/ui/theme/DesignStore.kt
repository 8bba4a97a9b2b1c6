/*
 * Keeps the chosen LenoteDesign as observable Compose state and mirrors every selection into
 * private shared preferences.
 */
package de.garvivo.mem.ui.theme

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class DesignStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(
        "design_data",
        Context.MODE_PRIVATE
    )
    var design by mutableStateOf(
        runCatching {
            // A missing, empty or renamed stored name makes valueOf throw, so runCatching falls
            // back to PLANET_GLOW.
            LenoteDesign.valueOf(preferences.getString("design", "PLANET_GLOW") ?: "")
        }.getOrDefault(LenoteDesign.PLANET_GLOW)
    )
        private set

    fun select(value: LenoteDesign) {
        design = value
        preferences.edit().putString("design", value.name).apply()
    }
}
