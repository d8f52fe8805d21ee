/*
 * Shows a small card pinned to the top-right corner that reports the latest runtime event of a
 * running AI task, and lets the user open details, cancel, or drag it. The drag position starts
 * from the offset stored by AiTaskWindowSettings and is written back on every drag step. The
 * offset is measured from the padded top-end corner, so leftward and upward moves are negative.
 */
package com.pelvavo.mobile.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.pelvavo.mobile.data.CodexRuntimeEvent
import com.pelvavo.mobile.ui.theme.studioBorder
import com.pelvavo.mobile.ui.theme.studioMuted
import com.pelvavo.mobile.ui.theme.studioSurface

@Composable
fun AiTaskFloatingWindow(
    runtimeEvents: List<CodexRuntimeEvent>,
    onOpenDetails: () -> Unit,
    onCancel: () -> Unit
) {
    // Only the newest event's text is shown; an empty event list falls back to a fixed connecting
    // message.
    val latest = runtimeEvents.lastOrNull()?.text ?: "正在连接 AI 运行环境"
    val configuration = LocalConfiguration.current
    val density = LocalDensity.current
    // Screen size is converted to pixels because drag deltas and IntOffset are in pixels.
    val screenWidth = with(density) { configuration.screenWidthDp.dp.roundToPx() }
    val screenHeight = with(density) { configuration.screenHeightDp.dp.roundToPx() }
    val context = LocalContext.current
    // Starts at zero until the first layout, so drag bounds before measurement treat the card as
    // having no size.
    var componentSize by remember { mutableStateOf(IntSize.Zero) }
    // Keyless remember reads the stored offset once per composition entry; later saves do not feed
    // back into it.
    val initialOffset = remember { AiTaskWindowSettings.offset(context) }
    var offset by remember {
        mutableStateOf(IntOffset(initialOffset.first, initialOffset.second))
    }
    
    // Non-focusable and not dismissed by back or outside taps, so the screen below keeps input and
    // the card stays until the caller stops composing it.
    Popup(
        alignment = Alignment.TopEnd,
        properties = PopupProperties(focusable = false, dismissOnBackPress = false, dismissOnClickOutside = false)
    ) {
        // onSizeChanged comes before offset, so the recorded size is the card's own size and is
        // not shifted by dragging.
        Surface(
            modifier = Modifier
                .padding(top = 58.dp, end = 12.dp)
                .fillMaxWidth(0.72f)
                .onSizeChanged { componentSize = it }
                .offset { offset }
                .clickable(onClick = onOpenDetails),
            shape = RoundedCornerShape(8.dp),
            color = studioSurface,
            shadowElevation = 6.dp,
            border = BorderStroke(1.dp, studioBorder)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .pointerInput(screenWidth, screenHeight, componentSize) {
                        detectDragGestures { _, dragAmount ->
                            val minX = -screenWidth + componentSize.width + 12
                            // Lower bound for the card's bottom edge, computed the same way as
                            // minX. A card taller than the space below clamps to −58 through
                            // coerceAtLeast.
                            val maxY = screenHeight - componentSize.height - 12
                            val nextX = (offset.x + dragAmount.x.toInt()).coerceIn(minX, 0.coerceAtLeast(minX))
                            // -58 cancels the top padding, letting the window reach the top of the screen
                            val nextY = (offset.y + dragAmount.y.toInt()).coerceIn(-58, maxY.coerceAtLeast(-58))
                            offset = IntOffset(nextX, nextY)
                            // The offset is saved on every drag delta, not only when the gesture
                            // ends.
                            AiTaskWindowSettings.saveOffset(context, offset.x, offset.y)
                        }
                    }
                    .padding(start = 12.dp, top = 8.dp, end = 4.dp, bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(9.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Indeterminate spinner, because no progress value is available.
                CircularProgressIndicator(modifier = Modifier.size(17.dp), strokeWidth = 2.dp)
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    Text("AI 任务运行中", style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold)
                    // Long event text is cut to two lines with an ellipsis so the card height
                    // stays bounded.
                    Text(
                        text = latest,
                        style = MaterialTheme.typography.bodySmall,
                        color = studioMuted,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                IconButton(onClick = onCancel, modifier = Modifier.size(36.dp)) {
                    Icon(Icons.Filled.Close, contentDescription = null)
                }
            }
        }
    }
}
