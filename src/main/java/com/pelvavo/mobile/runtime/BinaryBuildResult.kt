/*
 * Holds a built artifact file, the build time, the language and an optional summary.
 */
package com.pelvavo.mobile.runtime

import com.pelvavo.mobile.model.ProjectLanguage
import java.io.File

data class BinaryBuildResult(
    val artifact: File,
    val elapsedMillis: Long,
    val language: ProjectLanguage,
    val summary: String? = null
)
