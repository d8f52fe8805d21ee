/*
 * Predicate object that accepts a file only when it is a regular file.
 */
package com.pelvavo.mobile.data

import java.io.File

internal object BuildTextIsFileFilter : (File) -> Boolean {
    override fun invoke(file: File): Boolean = file.isFile
}
