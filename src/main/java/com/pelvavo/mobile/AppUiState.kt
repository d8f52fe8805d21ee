/*
 * Holds immutable state for the project list.
 */
package com.pelvavo.mobile

import com.pelvavo.mobile.data.LegacyAndLuaProjectCandidate
import com.pelvavo.mobile.model.LuaProject

/**
 * isLoading defaults to true, so a fresh state counts as loading.
 */
data class AppUiState(
    val projects: List<LuaProject> = emptyList(),
    val isLoading: Boolean = true,
    val message: String? = null,
    val legacyAndLuaProjects: List<LegacyAndLuaProjectCandidate> = emptyList()
)
