package de.garvivo.mem

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

data class ShoppingItem(val id: String, val text: String, val purchased: Boolean = false)

/**
 * Keeps the shopping list in the "note_data" preferences under its own key, so the backup carries
 * it with the notes.
 */
class ShoppingStore(context: Context) {
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences("note_data", Context.MODE_PRIVATE)

    // A field, because SharedPreferences keeps its listeners only weakly.
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == ITEMS_KEY) items = load()
    }

    var items: List<ShoppingItem> by mutableStateOf(load())
        private set

    init {
        preferences.registerOnSharedPreferenceChangeListener(listener)
    }

    fun add(text: String) {
        if (text.isBlank()) return
        save(items + ShoppingItem(UUID.randomUUID().toString(), text.trim()))
    }

    fun setPurchased(id: String, purchased: Boolean) {
        save(items.map { if (it.id == id) it.copy(purchased = purchased) else it })
    }

    fun remove(id: String) {
        save(items.filterNot { it.id == id })
    }

    private fun load(): List<ShoppingItem> = runCatching {
        val json = JSONArray(preferences.getString(ITEMS_KEY, "[]"))
        (0 until json.length()).mapNotNull { i ->
            runCatching { json.getJSONObject(i).let { ShoppingItem(it.getString("id"), it.getString("text"), it.optBoolean("purchased")) } }.getOrNull()
        }
    }.getOrDefault(emptyList())

    private fun save(value: List<ShoppingItem>) {
        val json = JSONArray()
        value.forEach { json.put(JSONObject().put("id", it.id).put("text", it.text).put("purchased", it.purchased)) }
        preferences.edit().putString(ITEMS_KEY, json.toString()).apply()
    }

    private companion object {
        const val ITEMS_KEY = "shopping_items"
    }
}
