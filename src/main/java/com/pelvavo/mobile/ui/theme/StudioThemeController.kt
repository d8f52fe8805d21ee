/*
 * Keeps the chosen theme mode in Compose state and mirrors it to shared preferences. Until load
 * runs, mode reads DAY.
 */
package com.pelvavo.mobile.ui.theme

import android.content.Context
import androidx.compose.runtime.mutableStateOf

object StudioThemeController {
    private const val PREFERENCES = "calnevia_appearance"
    private const val KEY_MODE = "theme_mode"

    private val modeState = mutableStateOf(StudioThemeMode.DAY)

    val mode: StudioThemeMode
        get() = modeState.value

    fun load(context: Context) {
        // A missing key, a null string or a stored name that matches no constant (valueOf throws)
        // all fall back to DAY.
        val saved = runCatching {
            StudioThemeMode.valueOf(
                context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                    .getString(KEY_MODE, StudioThemeMode.DAY.name)
                    ?: StudioThemeMode.DAY.name
            )
        }.getOrDefault(StudioThemeMode.DAY)
        modeState.value = saved
    }

    fun set(context: Context, value: StudioThemeMode) {
        // State changes first so readers see it at once; apply() writes asynchronously.
        modeState.value = value
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_MODE, value.name)
            .apply()
    }
}
