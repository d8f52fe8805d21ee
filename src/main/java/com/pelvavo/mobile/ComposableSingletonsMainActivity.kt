package com.pelvavo.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button content asking for access to the project directory
@JvmField
internal val projectAccessButtonContent: @Composable RowScope.() -> Unit = {
    Text("允许访问项目目录")
}
