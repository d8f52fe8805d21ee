/*
 * Animates the horizontal scroll to maxValue, the rightmost position, and suspends until it
 * finishes.
 */
package com.pelvavo.mobile.ui.screens

import androidx.compose.foundation.ScrollState

internal suspend fun projectLogScrollToEnd(horizontalScrollState: ScrollState) {
    horizontalScrollState.animateScrollTo(horizontalScrollState.maxValue)
}
