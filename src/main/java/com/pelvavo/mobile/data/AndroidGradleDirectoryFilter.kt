/*
 * Predicate object that accepts a file only when it is a directory.
 */
package com.pelvavo.mobile.data

import java.io.File

internal object AndroidGradleDirectoryFilter : (File) -> Boolean {
    override fun invoke(file: File): Boolean = file.isDirectory
}
