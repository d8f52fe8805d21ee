/*
 * Mutable holder for editor settings. Equality and hashing follow the current var values.
 */
package com.pelvavo.mobile.ui.screens

internal data class EditorBinding(
    var filePath: String,
    var applying: Boolean,
    var darkTheme: Boolean,
    var extension: String,
    var analysisGeneration: Int
)
