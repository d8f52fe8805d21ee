/*
 * Animates the horizontal scroll back to position 0, the leftmost edge.
 */
package com.pelvavo.mobile.ui.screens

import androidx.compose.foundation.ScrollState

internal suspend fun projectLogScrollToTop(horizontalScrollState: ScrollState) {
    horizontalScrollState.animateScrollTo(0)
}
