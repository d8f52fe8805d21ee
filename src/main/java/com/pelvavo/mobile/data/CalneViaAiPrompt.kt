/*
 * Holds versioned prompt text with a sha256 string and an update time, all stored as plain
 * strings.
 */
package com.pelvavo.mobile.data

data class CalneViaAiPrompt(
    val version: String,
    val prompt: String,
    val sha256: String,
    val updatedAt: String
)
