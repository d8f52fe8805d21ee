/*
 * Checks that MainActivity asks for POST_NOTIFICATIONS on first launch. After the scenario
 * recreates the activity, the new instance's Robolectric shadow must show no permission request at
 * all.
 */
package com.pelvavo.mobile

import android.Manifest
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppNotificationTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: TestRule = DeviceState.around(compose)

    @Test
    fun notificationPermissionIsAskedOnlyOnce() {
        compose.waitForIdle()
        val first = shadowOf(compose.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), first.requestedPermissions.toList())
        // Recreating gives a fresh activity with its own shadow, so any request seen after this
        // comes from the new instance.
        compose.activityRule.scenario.recreate()
        compose.waitForIdle()
        compose.activityRule.scenario.onActivity { assertNull(shadowOf(it).lastRequestedPermission) }
    }
}
