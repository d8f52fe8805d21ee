/*
 * Lays out one search result as two stacked texts. The first is a one-line header of file name,
 * line and column, and the second is a muted monospace preview capped at two lines. Both are cut
 * with an ellipsis when too long.
 */
package com.pelvavo.mobile.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import com.pelvavo.mobile.model.ProjectSearchMatch
import com.pelvavo.mobile.ui.theme.StudioMuted

@Composable
internal fun RowScope.GlobalSearchResultContent(match: ProjectSearchMatch) {
    Column(modifier = Modifier.fillMaxWidth()) {
        val headerText = match.file.name + ":" + match.line + ":" + match.column

        Text(
            text = headerText,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Text(
            text = match.preview,
            color = StudioMuted,
            fontFamily = FontFamily.Monospace,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}
