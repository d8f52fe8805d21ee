package com.pelvavo.mobile.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelvavo.mobile.ui.theme.studioBackground
import com.pelvavo.mobile.ui.theme.studioBorder
import com.pelvavo.mobile.ui.theme.studioText

// Item content for the action strip's lazy row: one fixed-size button per action.
internal fun WorkbenchActionStripItem(
    items: List<WorkbenchActionStripAction>
): @Composable LazyItemScope.(Int) -> Unit = { index ->
        val action = items[index]
Surface(onClick = action.onClick, modifier = Modifier.width(72.dp).height(32.dp), shape = RoundedCornerShape(7.dp), color = studioBackground, contentColor = studioText, border = BorderStroke(1.dp, studioBorder)) { WorkbenchActionStripLabel(action) }
}
