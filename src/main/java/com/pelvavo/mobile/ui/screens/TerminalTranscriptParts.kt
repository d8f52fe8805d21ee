/*
 * Pairs two strings, history and activeLine, as one immutable value with data-class equality and
 * copy.
 */
package com.pelvavo.mobile.ui.screens

internal data class TerminalTranscriptParts(
    val history: String,
    val activeLine: String,
)
