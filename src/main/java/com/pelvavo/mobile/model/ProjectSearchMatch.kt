package com.pelvavo.mobile.model

import java.io.File

/**
 * One search hit: the file, position within it, and preview text. relativePath is the file's path
 * relative to the project root where the caller knows the root (the file itself otherwise).
 */
data class ProjectSearchMatch(
    val file: File,
    val line: Int,
    val column: Int,
    val preview: String,
    val relativePath: File = file,
)
