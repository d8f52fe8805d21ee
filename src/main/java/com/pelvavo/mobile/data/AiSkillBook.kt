/*
 * Skill book metadata plus its prompt text, install flag and optional source URL.
 */
package com.pelvavo.mobile.data

data class AiSkillBook(
    val id: String,
    val name: String,
    val version: String,
    val author: String,
    val description: String,
    val prompt: String,
    val installed: Boolean,
    val sourceUrl: String? = null,
)
