package com.pelvavo.mobile

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.pelvavo.stubs.AppServiceStub
import com.pelvavo.stubs.StubServers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's own service (CalneViaServiceClient) as the Me tab and AppViewModel use it. The client reads its
 * success flag under a hidden (empty) key that the stand-in does not send, so each call reaches the service
 * and then ends in the client's own error report ("200"): these tests follow each job up to that point.
 */
@RunWith(RobolectricTestRunner::class)
class MeServiceTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: TestRule = MeTab.around(compose) {
        // What a start would show if the client accepted the reply: a forced newer release and one notice.
        StubServers.appService.release = AppServiceStub.Release("3.0", 300, minimumVersionCode = 250, downloadUrl = "http://service.example/app.apk")
        StubServers.appService.announcements = listOf(AppServiceStub.Announcement(7, "维护通知", "今晚维护"))
    }

    private val viewModel get() = ViewModelProvider(compose.activity)[AppViewModel::class.java]
    private val service get() = StubServers.appService

    @Test
    fun bootstrapReachesTheServiceButNoUpdateOrNoticeShows() {
        compose.waitUntil(15_000) { service.requests.any { it.method == "GET" && it.path == "/api/v1/bootstrap" } }
        compose.waitUntil(15_000) { !viewModel.serviceUiState.value.isLoading }
        compose.waitForIdle()
        assertFalse(viewModel.appUpdateUiState.value.visible)
        assertEquals(0, compose.onAllNodesWithText("需要更新应用").fetchSemanticsNodes().size)
        compose.onNodeWithText("我的").performClick()
        compose.open("公告")
        compose.inDialog("公告 0").assertExists()
        compose.inDialog("暂无公告").assertExists()
    }

    @Test
    fun feedbackQuestionnaireHidesTheBarAndSendsTheReport() {
        compose.onNodeWithText("我的").performClick()
        compose.open("问题反馈")
        compose.onNodeWithText("问题或建议").assertExists()
        assertEquals(0, compose.onAllNodesWithText("项目").fetchSemanticsNodes().size)

        compose.onNodeWithText("问题或建议").performTextInput("编辑器卡顿")
        compose.onNodeWithText("联系方式（选填）").performTextInput("qq 10001")
        compose.onNodeWithText("提交反馈").performClick()
        compose.waitUntil(15_000) { service.feedback.isNotEmpty() }
        val sent = service.feedback.single()
        assertEquals("编辑器卡顿", sent.getString("message"))
        assertEquals("qq 10001", sent.getString("contact"))
        assertEquals("2.0 (200)", sent.getString("app_version"))
        // The client's own error report (the HTTP status, as the reply lacks the hidden flag); the page stays open.
        compose.waitUntil(15_000) { viewModel.uiState.value.message == "200" }
        compose.waitUntil(5_000) { compose.onAllNodesWithText("提交反馈").fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithText("返回").performClick()
        compose.onNodeWithText("项目").assertExists()
    }

    @Test
    fun trackedEventReachesTheService() {
        viewModel.trackEvent("extension_installed")
        compose.waitUntil(15_000) { service.events.isNotEmpty() }
        val event = service.events.single()
        assertEquals("extension_installed", event.getString("event_name"))
        assertEquals(viewModel.analyticsSessionId, event.getString("session_id"))
    }
}
