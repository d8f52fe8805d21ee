package com.pelvavo.mobile

import java.io.File

// Directories first, then by lower-cased name.
internal data class SortedEntriesCall(private val directory: File) { suspend operator fun invoke(): List<File> = directory.listFiles().orEmpty().sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() })) }
