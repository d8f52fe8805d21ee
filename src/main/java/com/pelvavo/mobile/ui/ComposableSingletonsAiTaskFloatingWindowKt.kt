/*
 * Holds one shared composable lambda that draws the outlined Close icon, described for
 * accessibility as stopping the AI task.
 */
package com.pelvavo.mobile.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object ComposableSingletonsAiTaskFloatingWindowKt {
    internal val `lambda$-149466797`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Close, contentDescription = "停止 AI 任务")
    }
}
