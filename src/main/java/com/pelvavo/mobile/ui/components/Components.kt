package com.pelvavo.mobile.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelvavo.mobile.ui.theme.StudioAccent
import com.pelvavo.mobile.ui.theme.StudioAccentSoft
import com.pelvavo.mobile.ui.theme.StudioBorder
import com.pelvavo.mobile.ui.theme.StudioMuted
import com.pelvavo.mobile.ui.theme.StudioSurface
import com.pelvavo.mobile.ui.theme.StudioText

/** A screen or group title with its one-line subtitle, and [trailing] actions at the row's end. */
@Composable
fun SectionHeader(
    title: String,
    subtitle: String,
    modifier: Modifier = Modifier,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = StudioText, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = StudioMuted, style = MaterialTheme.typography.bodyMedium)
        }
        trailing()
    }
}

/** A rounded surface panel in the studio's surface colour. */
@Composable
fun SoftPanel(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(22.dp),
        color = StudioSurface,
        border = BorderStroke(1.dp, StudioBorder),
        content = content,
    )
}

/** A round, softly tinted icon button. */
@Composable
fun SoftIconButton(icon: ImageVector, contentDescription: String, onClick: () -> Unit) {
    Surface(shape = RoundedCornerShape(50), color = StudioAccentSoft) {
        IconButton(onClick = onClick, modifier = Modifier.size(44.dp)) {
            Icon(icon, contentDescription = contentDescription, tint = StudioAccent)
        }
    }
}
