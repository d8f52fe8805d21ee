/*
 * Draws one lazy-list search row by taking the match at index and showing it in a full-width text
 * button that reports that match when clicked.
 */
package com.pelvavo.mobile.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.pelvavo.mobile.model.ProjectSearchMatch

@Composable
fun LazyItemScope.GlobalSearchItemContent(
    items: List<ProjectSearchMatch>,
    index: Int,
    onResultClick: (ProjectSearchMatch) -> Unit
) {
    val match = items[index]
    // Keyed on both callback and match, so the click object is rebuilt only when either one
    // changes.
    val openResult = remember(onResultClick, match) {
        GlobalSearchResultClick(onResultClick, match)
    }

    TextButton(
        onClick = openResult,
        modifier = Modifier.fillMaxWidth()
    ) {
        GlobalSearchResultContent(match)
    }
}
