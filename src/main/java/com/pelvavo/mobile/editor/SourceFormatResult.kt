/*
 * Pairs the formatted source text with a string naming the formatter.
 */
package com.pelvavo.mobile.editor

data class SourceFormatResult(
    val text: String,
    val formatter: String,
)
