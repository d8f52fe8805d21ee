package com.calnevia.runtime.gradle

/**
 * Pairs a path with the name of a native library file.
 */
internal data class EmbeddedNativeMapping(
    val relativePath: String,
    val nativeName: String,
)
