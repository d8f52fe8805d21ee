package com.pelvavo.mobile.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pelvavo.mobile.ui.components.SectionHeader

/** A screen's title and subtitle at the top of its list; tapping it runs [onAction]. */
@Composable
internal fun ScreenHeader(title: String, subtitle: String, onAction: () -> Unit) {
    SectionHeader(
        title = title,
        subtitle = subtitle,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onAction)
            .padding(horizontal = 18.dp, vertical = 4.dp),
    )
}
