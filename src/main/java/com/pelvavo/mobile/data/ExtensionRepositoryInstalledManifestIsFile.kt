/*
 * A reusable file predicate that is true only for existing regular files.
 */
package com.pelvavo.mobile.data

import java.io.File

internal object ExtensionRepositoryInstalledManifestIsFile : (File) -> Boolean {
    override fun invoke(file: File): Boolean = file.isFile
}
