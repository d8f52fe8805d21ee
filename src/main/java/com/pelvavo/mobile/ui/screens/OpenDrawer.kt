/*
 * Suspends until the given Material drawer state finishes opening.
 */
package com.pelvavo.mobile.ui.screens

import androidx.compose.material3.DrawerState

internal suspend fun openDrawer(
    drawerState: DrawerState
) {
    drawerState.open()
}
