package com.pelvavo.mobile.runtime

import kotlin.math.max

/**
 * Length of the longest tail of [value] that matches the start of one of [markers]
 * without being a complete marker.
 */
fun promptMarkerSuffixLength(value: CharSequence, vararg markers: String): Int {
    if (value.isEmpty() || markers.isEmpty()) return 0
    var retained = 0
    markers.forEach { marker ->
        for (length in 1..minOf(value.length, marker.length - 1)) {
            if (value.subSequence(value.length - length, value.length).toString() == marker.substring(0, length)) {
                retained = max(retained, length)
            }
        }
    }
    return retained
}

/**
 * Only trailing CR and LF are removed.
 */
fun normalizeInteractiveCommand(command: String): String = command.trimEnd('\r', '\n')
