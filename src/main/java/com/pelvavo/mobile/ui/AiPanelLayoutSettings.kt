/*
 * Persists the AI panel placement and width fraction in one private preferences file, always
 * opened through the application context so any Context passed in reaches the same store.
 */
package com.pelvavo.mobile.ui

import android.content.Context

object AiPanelLayoutSettings {
    private const val PREFERENCES = "calnevia_ui_settings"
    private const val AI_PANEL_LAYOUT = "ai_panel_layout"
    private const val AI_PANEL_WIDTH_FRACTION = "ai_panel_width_fraction"
    const val DEFAULT_WIDTH_FRACTION = 0.82f
    const val MIN_WIDTH_FRACTION = 0.46f
    const val MAX_WIDTH_FRACTION = 0.94f

    /**
     * A missing key gives null and a stored name no longer in the enum makes valueOf throw inside
     * runCatching; either case falls back to RIGHT_SIDEBAR.
     */
    fun mode(context: Context): AiPanelLayout {
        val preferences = context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        return runCatching {
            preferences.getString(AI_PANEL_LAYOUT, null)?.let(AiPanelLayout::valueOf)
        }.getOrNull() ?: AiPanelLayout.RIGHT_SIDEBAR
    }

    fun setMode(context: Context, mode: AiPanelLayout) {
        context.applicationContext
            .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putString(AI_PANEL_LAYOUT, mode.name)
            .apply()
    }

    /**
     * Clamps on read as well as on write, so a stored 0.3 comes back as 0.46 and a missing value
     * as 0.82.
     */
    fun widthFraction(context: Context): Float {
        val preferences = context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        return preferences.getFloat(AI_PANEL_WIDTH_FRACTION, DEFAULT_WIDTH_FRACTION)
            .coerceIn(MIN_WIDTH_FRACTION, MAX_WIDTH_FRACTION)
    }

    /**
     * The write is queued with apply rather than committed synchronously; an input of 1.2 is saved
     * as 0.94.
     */
    fun setWidthFraction(context: Context, fraction: Float) {
        context.applicationContext
            .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putFloat(AI_PANEL_WIDTH_FRACTION, fraction.coerceIn(MIN_WIDTH_FRACTION, MAX_WIDTH_FRACTION))
            .apply()
    }
}
