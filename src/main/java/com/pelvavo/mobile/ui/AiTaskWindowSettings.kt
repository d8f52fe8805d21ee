/*
 * Stores whether the AI task window is shown and its last x/y offset in a private preferences
 * file, defaulting to disabled at the origin.
 */
package com.pelvavo.mobile.ui

import android.content.Context

object AiTaskWindowSettings {
    private const val PREFERENCES = "calnevia_ai_task_window"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_X = "offset_x"
    private const val KEY_Y = "offset_y"

    fun isEnabled(context: Context): Boolean {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .getBoolean(KEY_ENABLED, false)
    }

    fun setEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_ENABLED, enabled)
            .apply()
    }

    /**
     * Returns (x, y); each coordinate falls back to 0 on its own if never saved, and nothing
     * clamps it to screen bounds.
     */
    fun offset(context: Context): Pair<Int, Int> {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        return preferences.getInt(KEY_X, 0) to preferences.getInt(KEY_Y, 0)
    }

    /**
     * Both coordinates go into one edit so they are applied together.
     */
    fun saveOffset(context: Context, x: Int, y: Int) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_X, x)
            .putInt(KEY_Y, y)
            .apply()
    }
}
