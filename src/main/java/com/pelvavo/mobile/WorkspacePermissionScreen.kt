/*
 * Draws a full-screen centered prompt showing the studio title, a workspace heading and the
 * absolute path of the projects root, with one button. The screen holds no state and requests
 * nothing itself. Any permission handling lives in the onGrantAccess callback that the caller
 * passes in.
 */
package com.pelvavo.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.pelvavo.mobile.data.WorkspacePaths
import com.pelvavo.mobile.ui.theme.studioAccent
import com.pelvavo.mobile.ui.theme.studioBackground
import com.pelvavo.mobile.ui.theme.studioMuted
import com.pelvavo.mobile.ui.theme.studioText

/**
 * Each button click calls onGrantAccess directly, with no guard against repeated taps.
 */
@Composable
internal fun WorkspacePermissionScreen(onGrantAccess: () -> Unit) {
    Surface(modifier = Modifier.fillMaxSize(), color = studioBackground) {
        // The background comes before the padding modifiers, so it also fills the inset area. The
        // safe-drawing insets apply first, then 32dp of horizontal margin on top of them.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(studioBackground)
                .padding(WindowInsets.safeDrawing.asPaddingValues())
                .padding(horizontal = 32.dp),
            contentAlignment = Alignment.Center,
        ) {
            // There are 18dp gaps between the children. The icon's 4dp bottom padding and the
            // button's 6dp top padding add to these gaps, so the button sits 18 + 6 = 24dp below
            // the path.
            Column(
                verticalArrangement = Arrangement.spacedBy(18.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // This icon is decorative. A null contentDescription keeps screen readers from
                // announcing it.
                Icon(
                    imageVector = Icons.Outlined.FolderOpen,
                    contentDescription = null,
                    tint = studioAccent,
                    modifier = Modifier.padding(bottom = 4.dp),
                )
                Text(
                    text = "CalneVia Studio",
                    style = MaterialTheme.typography.headlineSmall,
                    color = studioText,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = "项目工作区",
                    style = MaterialTheme.typography.titleMedium,
                    color = studioText,
                )
                // projectsRoot() is called on every composition. Centering keeps a long wrapped
                // path aligned under the heading.
                Text(
                    text = WorkspacePaths.projectsRoot().absolutePath,
                    style = MaterialTheme.typography.bodyMedium,
                    color = studioMuted,
                    textAlign = TextAlign.Center,
                )
                Button(
                    onClick = onGrantAccess,
                    colors = ButtonDefaults.buttonColors(containerColor = studioAccent),
                    modifier = Modifier.padding(top = 6.dp),
                ) { Text("授权工作区") }
            }
        }
    }
}
