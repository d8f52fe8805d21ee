/*
 * Behind DeviceState's default setup the app opens on the projects tab, titled CalneVia Studio.
 * The test switches to the extensions tab and back, checking each tab's heading.
 */
package com.pelvavo.mobile

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTabsTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: TestRule = DeviceState.around(compose)

    @Test
    fun bottomTabsSwitchBehindTheGate() {
        compose.onNodeWithText("CalneVia Studio").assertExists()
        compose.onNodeWithText("扩展").performClick()
        compose.onNodeWithText("扩展中心").assertExists()
        compose.onNodeWithText("项目").performClick()
        compose.onNodeWithText("CalneVia Studio").assertExists()
    }
}
