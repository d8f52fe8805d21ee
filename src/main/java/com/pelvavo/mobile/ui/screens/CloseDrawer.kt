/*
 * Suspends until the given Material drawer state finishes closing.
 */
package com.pelvavo.mobile.ui.screens

import androidx.compose.material3.DrawerState

internal suspend fun closeDrawer(
    drawerState: DrawerState
) {
    drawerState.close()
}
