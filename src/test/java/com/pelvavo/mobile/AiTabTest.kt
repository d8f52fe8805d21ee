package com.pelvavo.mobile

import android.content.ComponentName
import android.content.Context
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.pelvavo.mobile.data.AiProviderConfig
import com.pelvavo.mobile.data.AiRunMode
import com.pelvavo.mobile.data.CodexHistoryStore
import com.pelvavo.mobile.data.SecureProviderStore
import com.pelvavo.mobile.runtime.CodexRuntimeService
import com.pelvavo.mobile.ui.AiTaskWindowSettings
import com.pelvavo.stubs.StubServers
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** What the device holds before the start: a saved AI provider in [runMode], the task window switched on. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class AiBefore(val runMode: String = "", val taskWindow: Boolean = false)

/** The AI tab's jobs, each from the start through CodexScreen and AppViewModel's AI region. */
@RunWith(RobolectricTestRunner::class)
class AiTabTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    private val before = TestRule { base, description ->
        object : Statement() {
            override fun evaluate() {
                StubServers.start()
                StubServers.reset()
                // Nothing from an earlier test's (still finishing) work stays in the AI stores.
                listOf("codex_history", "calnevia_ai_provider", "calnevia_ai_skill_books", "calnevia_ai_task_window")
                    .forEach { context.getSharedPreferences(it, Context.MODE_PRIVATE).edit().clear().commit() }
                description.getAnnotation(AiBefore::class.java)?.let { state ->
                    if (state.runMode.isNotEmpty()) SecureProviderStore(context).save(provider(state.runMode))
                    if (state.taskWindow) AiTaskWindowSettings.setEnabled(context, true)
                }
                base.evaluate()
            }
        }
    }

    private val dumper = TestRule { base, description ->
        object : Statement() {
            override fun evaluate() {
                try { base.evaluate() } catch (e: Throwable) {
                    println("TREE>> ${description.methodName}")
                    compose.onAllNodes(SemanticsMatcher("any") { true }).fetchSemanticsNodes().forEach { println("  node " + it.config) }
                    println("REQ>> " + StubServers.requests)
                    throw e
                } finally {
                    compose.runOnUiThread { model.cancelCodexTask() }
                }
            }
        }
    }

    @get:Rule
    val rules: TestRule = DeviceState.around(RuleChain.outerRule(before).around(compose).around(dumper))

    private val model get() = ViewModelProvider(compose.activity)[AppViewModel::class.java]

    private fun provider(runMode: String) =
        AiProviderConfig(baseUrl = StubServers.openAi.baseUrl, apiKey = "sk-stub", model = "stub-chat", runMode = runMode)

    private fun waitFor(timeout: Long = 10_000, condition: () -> Boolean) = compose.waitUntil(timeout, condition)

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun openAiTab() {
        compose.onNodeWithText("AI").performClick()
        compose.onNodeWithText("输入任务或问题").assertExists()
    }

    private fun send(text: String) {
        compose.onNodeWithText("输入任务或问题").performTextInput(text)
        compose.onNodeWithContentDescription("发送").performClick()
    }

    private val roundsExceeded = "任务失败：Chat Completions 工具调用超过 8 轮，请缩小任务范围后重试"

    @Test
    @AiBefore(runMode = AiRunMode.CHAT_COMPLETIONS)
    fun toolsTheModelCallsRunOnTheProjectsAndTheirResultsGoBack() {
        openAiTab()
        send("""tool:create_project {"name":"AiDemo","package_name":"com.example.aidemo","language":"PYTHON_SCRIPT"} """ +
            """tool:write_file {"project":"AiDemo","path":"notes.txt","content":"hello tools"} """ +
            """tool:read_file {"project":"AiDemo","path":"notes.txt"}""")
        waitFor(20_000) { shows(roundsExceeded) }

        val results = StubServers.openAi.chatRequests[1].getJSONArray("messages").let { messages ->
            (0 until messages.length()).map(messages::getJSONObject).filter { it.getString("role") == "tool" }
        }
        // The tool call id is read under a hidden key, so each result carries the client's own "tool-call-<index>".
        assertEquals(listOf("tool-call-0", "tool-call-1", "tool-call-2"), results.map { it.getString("tool_call_id") })
        val outputs = results.map { JSONObject(it.getString("content")) }
        assertTrue(outputs.all { it.getBoolean("success") })
        assertTrue(outputs[0].getString("output").startsWith("已创建项目 AiDemo"))
        assertEquals("已写入 notes.txt", outputs[1].getString("output"))
        assertEquals("hello tools", outputs[2].getString("output"))

        val project = model.repository.findProject("AiDemo")!!
        assertEquals("hello tools", File(project.root, "notes.txt").readText())
        compose.onNodeWithText("项目").performClick()
        waitFor { shows("AiDemo") }
    }

    @Test
    @AiBefore(runMode = AiRunMode.CODEX_RUNTIME)
    fun theCodexRuntimeStopsAtTheRuntimeServiceStart() {
        // Robolectric runs no bound service by itself: the app's own CodexRuntimeService answers the bind, as Android would.
        val service = Robolectric.setupService(CodexRuntimeService::class.java)
        shadowOf(compose.activity.application).setComponentNameAndServiceForBindService(
            ComponentName(context.packageName, CodexRuntimeService::class.java.name), service.onBind(null))
        openAiTab()
        send("整理项目")
        // The service's ABI check compares with a hidden (empty) ABI name, so it reports an empty error before it
        // looks for the runtime extension's payload; the client turns that into its own report.
        waitFor { shows("任务失败：AI 运行环境启动失败") }
        assertTrue(StubServers.openAi.requests.isEmpty())
    }

    @Test
    fun theServerPromptIsNotTakenSoThePromptVersionStaysBuiltIn() {
        StubServers.appService.aiPromptVersion = "9"
        openAiTab()
        waitFor { StubServers.appService.requests.any { it.path == "/api/v1/ai/prompt" } }
        Thread.sleep(500)
        compose.waitForIdle()
        // The service client reads its success flag under a hidden key, so FetchAiPrompt fails and nothing changes.
        compose.onNodeWithText("未选择模型 · 提示词 内置").assertExists()
        assertFalse(shows("未选择模型 · 提示词 9"))
    }

}
