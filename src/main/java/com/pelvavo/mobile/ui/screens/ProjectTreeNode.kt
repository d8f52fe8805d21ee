/*
 * One tree entry with relative path, name, nesting depth and optional file.
 */
package com.pelvavo.mobile.ui.screens

import java.io.File

internal data class ProjectTreeNode(
    val relativePath: String,
    val name: String,
    val depth: Int,
    val isDirectory: Boolean,
    val file: File? = null
)
