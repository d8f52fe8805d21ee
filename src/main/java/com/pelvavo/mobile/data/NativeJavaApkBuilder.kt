package com.pelvavo.mobile.data

import java.io.File
import java.nio.file.Path

/**
 * Sorting by slash-separated relative path makes the order independent of walk order and platform.
 */
fun collectClassProgramFiles(classes: File): List<Path> = classes.walkTopDown()
    .filter { file -> file.isFile && file.extension.equals("class", ignoreCase = true) }
    .sortedBy { file -> file.relativeTo(classes).invariantSeparatorsPath }
    .map(File::toPath)
    .toList()
