package de.garvivo.mem

import android.content.Context

/** Holds whether the app asks for the device credential on start, in the private "app_lock" preferences. */
class AppLockStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences("app_lock", Context.MODE_PRIVATE)

    var enabled: Boolean
        get() = preferences.getBoolean("enabled", false)
        set(value) = preferences.edit().putBoolean("enabled", value).apply()
}
