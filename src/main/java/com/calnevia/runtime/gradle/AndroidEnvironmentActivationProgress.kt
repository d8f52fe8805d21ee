/*
 * Progress snapshot passed to activation callbacks; detail defaults to empty.
 */
package com.calnevia.runtime.gradle

data class AndroidEnvironmentActivationProgress(
    val fraction: Float,
    val stage: String,
    val detail: String = "",
)
