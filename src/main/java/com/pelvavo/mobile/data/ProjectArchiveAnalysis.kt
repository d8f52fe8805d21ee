/*
 * Holds a possibly null detected language, a confidence number and reasons.
 */
package com.pelvavo.mobile.data

import com.pelvavo.mobile.model.ProjectLanguage

data class ProjectArchiveAnalysis(
    val language: ProjectLanguage?,
    val confidence: Int,
    val reasons: List<String>,
)
