package com.pelvavo.mobile.model

import java.io.File

/**
 * One search hit: the file, position within it, and preview text.
 */
data class ProjectSearchMatch(
    val file: File,
    val line: Int,
    val column: Int,
    val preview: String,
)
