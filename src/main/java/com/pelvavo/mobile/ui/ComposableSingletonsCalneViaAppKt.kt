/*
 * Shared composable lambdas that each render one fixed Chinese text: four are RowScope content,
 * labelled go to the browser to update, later, take over project and not now, and one plain lambda
 * announces that old AndLua projects were found.
 */
package com.pelvavo.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsCalneViaAppKt {
    internal val `lambda$253922219`: @Composable RowScope.() -> Unit = {
        Text(text = "前往浏览器更新")
    }

    internal val `lambda$-397944994`: @Composable RowScope.() -> Unit = {
        Text(text = "稍后")
    }

    internal val `lambda$-1231133332`: @Composable RowScope.() -> Unit = {
        Text(text = "接管项目")
    }

    internal val `lambda$-1997211944`: (@Composable () -> Unit) = {
        Text(text = "发现旧 AndLua 项目")
    }

    internal val `lambda$758129149`: @Composable RowScope.() -> Unit = {
        Text(text = "暂不处理")
    }
}
