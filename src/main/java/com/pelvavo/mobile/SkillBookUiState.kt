/*
 * Skill book list plus an install-in-progress flag; the defaults mean empty and idle.
 */
package com.pelvavo.mobile

import com.pelvavo.mobile.data.AiSkillBook

data class SkillBookUiState(
    val books: List<AiSkillBook> = emptyList(),
    val isInstalling: Boolean = false
)
