/*
 * Starts MainActivity with workspace access and setup both undone and clicks the storage gate's
 * button. The button must launch the all-files-access settings screen. Access is then granted and
 * that request answered with RESULT_OK, after which the terminal setup screen must show.
 */
package com.pelvavo.mobile

import android.app.Activity
import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: TestRule = DeviceState.around(compose, access = false, setUp = false)

    @Test
    fun startShowsTheStorageGateAndItsButtonLeadsToTheTerminalSetUp() {
        assertTrue(compose.activity.application is CalneViaApplication)
        compose.onNodeWithText("授权工作区").performClick()
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, request.intent.action)
        // Access is granted before the result is delivered, so the state is already in place when
        // the result comes back.
        DeviceState.grantWorkspaceAccess()
        shadowOf(compose.activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        compose.onNodeWithText("开始初始化").assertExists()
    }
}
