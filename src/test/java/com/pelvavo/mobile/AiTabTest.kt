/*
 * Drives MainActivity under Robolectric to exercise the AI tab: provider setup, chat-completion
 * tasks and their tool calls, the runtime-service path, conversation history, cancelling, the
 * floating task window, the prompt fetch and skill books. The rule chain runs in a fixed order.
 * `DeviceState.around` is outermost, then `before` prepares StubServers and the AI stores, then
 * the compose rule launches the activity, then `dumper` wraps the test body. Tests act only
 * through on-screen text and content descriptions, or through AppViewModel members. They then
 * check the screen, the requests StubServers recorded, and what the stores and view-model state
 * hold.
 */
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
import com.pelvavo.mobile.DeviceState.waitLooping
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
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
    /**
     * Sits inside `before` in the chain, so the activity starts only after the stores are cleared
     * and seeded.
     */
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * The application context stays the same across activities, so the stores read here are the
     * ones the app uses.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * Runs outside the compose rule, so everything here happens before MainActivity exists and
     * reads only the test method's annotation.
     */
    private val before = TestRule { base, description ->
        object : Statement() {
            override fun evaluate() {
                // The servers are started and reset on every test, before the activity is created,
                // so even the app's first request reaches them.
                StubServers.start()
                StubServers.reset()
                // Nothing from an earlier test's (still finishing) work stays in the AI stores.
                listOf("codex_history", "calnevia_ai_provider", "calnevia_ai_skill_books", "calnevia_ai_task_window")
                    .forEach { context.getSharedPreferences(it, Context.MODE_PRIVATE).edit().clear().commit() }
                // With no AiBefore the stores stay empty, so the tab starts with no model
                // selected, as the settings-dialog test expects.
                description.getAnnotation(AiBefore::class.java)?.let { state ->
                    if (state.runMode.isNotEmpty()) SecureProviderStore(context).save(provider(state.runMode))
                    // Only `true` writes the setting, so `false` keeps the default left by the
                    // clearing above.
                    if (state.taskWindow) AiTaskWindowSettings.setEnabled(context, true)
                }
                // Runs the inner chain: the compose rule launching the activity, then `dumper` and
                // the test.
                base.evaluate()
            }
        }
    }

    /**
     * Innermost rule, so on failure the activity is still alive and its semantics tree can be
     * printed before the original error is rethrown.
     */
    private val dumper = TestRule { base, description ->
        object : Statement() {
            override fun evaluate() {
                try { base.evaluate() } catch (e: Throwable) {
                    println("TREE>> ${description.methodName}")
                    // The matcher accepts every node, so the whole tree is dumped.
                    compose.onAllNodes(SemanticsMatcher("any") { true }).fetchSemanticsNodes().forEach { println("  node " + it.config) }
                    println("REQ>> " + StubServers.requests)
                    throw e
                } finally {
                    // Runs after a pass or a failure, so a task still in progress is cancelled
                    // before the next test's `before` runs.
                    compose.runOnUiThread { model.cancelCodexTask() }
                }
            }
        }
    }

    /**
     * Order from outside in: DeviceState, `before`, `compose`, `dumper`.
     */
    @get:Rule
    val rules: TestRule = DeviceState.around(RuleChain.outerRule(before).around(compose).around(dumper))

    /**
     * Asks the provider on each access, which hands back the instance already bound to the current
     * activity.
     */
    private val model get() = ViewModelProvider(compose.activity)[AppViewModel::class.java]

    /**
     * Points the provider at the openAi server, with the model and key the tests expect in
     * recorded requests.
     */
    private fun provider(runMode: String) =
        AiProviderConfig(baseUrl = StubServers.openAi.baseUrl, apiKey = "sk-stub", model = "stub-chat", runMode = runMode)

    /**
     * Polls `condition` through DeviceState's `waitLooping`, giving up after `timeout`
     * milliseconds (10 s unless given).
     */
    private fun waitFor(timeout: Long = 10_000, condition: () -> Boolean) = compose.waitLooping(timeout, condition)

    /**
     * Matches whole texts only, since `onAllNodesWithText` defaults to no substring match; an
     * empty result means the text is absent.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * The input placeholder is asserted so every later step knows the AI tab has actually
     * rendered.
     */
    private fun openAiTab() {
        compose.onNodeWithText("AI").performClick()
        compose.onNodeWithText("输入任务或问题").assertExists()
    }

    /**
     * Needs the AI tab open: the field is found by its placeholder text and the send button by its
     * content description.
     */
    private fun send(text: String) {
        compose.onNodeWithText("输入任务或问题").performTextInput(text)
        compose.onNodeWithContentDescription("发送").performClick()
    }

    /**
     * The message each chat-completion run in these tests ends with; its round count matches the
     * eight requests asserted below.
     */
    private val roundsExceeded = "任务失败：Chat Completions 工具调用超过 8 轮，请缩小任务范围后重试"

    @Test
    fun providerIsSetInTheSettingsDialogWithTheListedModels() {
        // The models endpoint takes this key; the same key is typed into the dialog and its Bearer
        // header checked at the end.
        StubServers.openAi.apiKey = "sk-stub"
        openAiTab()
        compose.onNodeWithText("未选择模型 · 提示词 内置").assertExists()
        compose.onNodeWithContentDescription("AI 设置").performClick()
        compose.onNodeWithText("Base URL").performTextInput(StubServers.openAi.baseUrl)
        compose.onNodeWithText("API Key").performTextInput("sk-stub")
        compose.onNodeWithText("获取模型列表").performClick()
        // The refresh label carries the model count, so this waits until the two listed models
        // have arrived.
        waitFor { shows("刷新模型列表（2）") }
        compose.onNodeWithContentDescription("选择模型").performClick()
        compose.onNodeWithText("stub-coder").performClick()
        // The run-mode option may lie below the visible part of the dialog, so it is scrolled into
        // view first.
        compose.onNodeWithText("Chat Completions").performScrollTo().performClick()
        compose.onNodeWithText("保存").performClick()

        compose.onNodeWithText("stub-coder · 提示词 内置").assertExists()
        assertEquals("Bearer sk-stub", StubServers.openAi.requests.single { it.path == "/v1/models" }.header("Authorization"))
        val saved = AiProviderConfig(StubServers.openAi.baseUrl, "sk-stub", "stub-coder", runMode = AiRunMode.CHAT_COMPLETIONS)
        // Polled because the save may land after the dialog closes; data-class equality compares
        // URL, key, model and run mode together.
        waitFor { SecureProviderStore(context).load() == saved }
    }

    @Test
    @AiBefore(runMode = AiRunMode.CHAT_COMPLETIONS)
    fun aTaskGetsItsAnswerThroughChatCompletionsButTheHiddenKeywordsDemandToolsUntilRoundEight() {
        openAiTab()
        send("你好")
        waitFor { shows(roundsExceeded) }
        // Every round answered "收到：…" without tools; the empty keywords make every prompt ask for all tool groups.
        val bodies = StubServers.openAi.chatRequests
        // One recorded request per round, so eight requests means the loop ran to its limit.
        assertEquals(8, bodies.size)
        val first = bodies.first().getJSONArray("messages")
        assertEquals("system", first.getJSONObject(0).getString("role"))
        // The first request opens with the system prompt and ends with the user's own text.
        assertEquals("你好", first.getJSONObject(first.length() - 1).getString("content"))
        assertTrue(bodies.first().getJSONArray("tools").length() > 0)
        val last = bodies.last().getJSONArray("messages")
        assertTrue(last.getJSONObject(last.length() - 1).getString("content").startsWith("CalneVia 执行校验"))
        // After the failure the view model no longer reports sending, so the input can be used
        // again.
        assertFalse(model.codexUiState.value.isSending)
    }

    @Test
    @AiBefore(runMode = AiRunMode.CHAT_COMPLETIONS)
    fun toolsTheModelCallsRunOnTheProjectsAndTheirResultsGoBack() {
        openAiTab()
        // Three "tool:" directives in one message; the results below show calls to create_project,
        // write_file and read_file, in that order.
        send("""tool:create_project {"name":"AiDemo","package_name":"com.example.aidemo","language":"PYTHON_SCRIPT"} """ +
            """tool:write_file {"project":"AiDemo","path":"notes.txt","content":"hello tools"} """ +
            """tool:read_file {"project":"AiDemo","path":"notes.txt"}""")
        // A longer timeout, since three tools run on disk before the loop goes on.
        waitFor(20_000) { shows(roundsExceeded) }

        // Request 1 is the second round, the first one carrying answers to round one's calls; only
        // the "tool"-role messages are kept.
        val results = StubServers.openAi.chatRequests[1].getJSONArray("messages").let { messages ->
            (0 until messages.length()).map(messages::getJSONObject).filter { it.getString("role") == "tool" }
        }
        // The tool call id is read under a hidden key, so each result carries the client's own "tool-call-<index>".
        assertEquals(listOf("tool-call-0", "tool-call-1", "tool-call-2"), results.map { it.getString("tool_call_id") })
        // Each tool message's content is a JSON object with `success` and `output`.
        val outputs = results.map { JSONObject(it.getString("content")) }
        assertTrue(outputs.all { it.getBoolean("success") })
        assertTrue(outputs[0].getString("output").startsWith("已创建项目 AiDemo"))
        assertEquals("已写入 notes.txt", outputs[1].getString("output"))
        assertEquals("hello tools", outputs[2].getString("output"))

        // `!!` fails the test if the project was not created; the file is then read straight from
        // the project root.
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
        // Registers the binder under the service's component name, so the app's bindService call
        // connects to this instance.
        shadowOf(compose.activity.application).setComponentNameAndServiceForBindService(
            ComponentName(context.packageName, CodexRuntimeService::class.java.name), service.onBind(null))
        openAiTab()
        send("整理项目")
        // The service's ABI check compares with a hidden (empty) ABI name, so it reports an empty error before it
        // looks for the runtime extension's payload; the client turns that into its own report.
        waitFor { shows("任务失败：AI 运行环境启动失败") }
        // The task ends before any model request is made.
        assertTrue(StubServers.openAi.requests.isEmpty())
    }

    @Test
    fun conversationsAreCreatedSelectedRenamedAndDeleted() {
        openAiTab()
        // The sibling condition picks the new-conversation button next to the settings button.
        compose.onNode(hasContentDescription("新会话") and hasAnySibling(hasContentDescription("AI 设置"))).performClick()
        val rows = hasContentDescription("会话操作")
        // Two rows: the conversation that exists at start plus the one just created.
        waitFor { compose.onAllNodes(rows).fetchSemanticsNodes().size == 2 }

        // The newest (the one just made, active) comes first in the drawer.
        compose.onNodeWithContentDescription("历史会话").performClick()
        compose.onAllNodes(rows)[0].performClick()
        compose.onNodeWithText("重命名").performClick()
        compose.onNodeWithText("会话名称").performTextClearance()
        compose.onNodeWithText("会话名称").performTextInput("改名任务")
        compose.onNodeWithText("保存").performClick()
        // The renamed title appears next to the settings button, so the header now shows the
        // active conversation.
        compose.onNode(hasText("改名任务") and hasAnySibling(hasContentDescription("AI 设置"))).assertExists()

        compose.onNodeWithContentDescription("历史会话").performClick()
        // Only the clickable drawer entry with the default title is chosen, not the header text.
        compose.onNode(hasText(CodexHistoryStore.DEFAULT_TITLE) and hasClickAction()).performClick()
        compose.onNode(hasText(CodexHistoryStore.DEFAULT_TITLE) and hasAnySibling(hasContentDescription("AI 设置"))).assertExists()

        compose.onNodeWithContentDescription("历史会话").performClick()
        // The row-actions button inside the renamed conversation's clickable entry, not the
        // default one's.
        compose.onNode(rows and hasAnyAncestor(hasText("改名任务") and hasClickAction())).performClick()
        // The first "删除" opens the confirmation dialog, whose own "删除" button is clicked two lines
        // down.
        compose.onNodeWithText("删除").performClick()
        compose.onNodeWithText("将删除“改名任务”及其 0 条消息。").assertExists()
        compose.onNodeWithText("删除").performClick()
        waitFor { !shows("改名任务") }
        // Polled because the store may be written after the UI updates; only the default
        // conversation remains.
        waitFor { CodexHistoryStore(context).load().conversations.map { it.title } == listOf(CodexHistoryStore.DEFAULT_TITLE) }
    }

    @Test
    @AiBefore(runMode = AiRunMode.CHAT_COMPLETIONS)
    fun theStopButtonCancelsARunningTask() {
        // A 4 s delay keeps the first request in flight, so the task is still running when stop is
        // pressed.
        StubServers.openAi.stallMillis = 4_000
        openAiTab()
        send("慢任务")
        // Waiting for a recorded request ensures the task has really started before it is
        // cancelled.
        waitFor { StubServers.openAi.requests.isNotEmpty() }
        compose.onNodeWithContentDescription("停止 AI 任务").performClick()
        waitFor(20_000) { shows("任务已取消") }
        // The send button is back, so the task no longer shows as running.
        compose.onNodeWithContentDescription("发送").assertExists()
    }

    @Test
    @AiBefore(runMode = AiRunMode.CHAT_COMPLETIONS, taskWindow = true)
    fun theFloatingTaskWindowShowsOnOtherTabsOpensTheAiTabAndCancels() {
        StubServers.openAi.stallMillis = 4_000
        // The clickable node showing the running-task label is the floating window.
        val window = hasText("AI 任务运行中") and hasClickAction()
        openAiTab()
        send("慢任务")
        waitFor { StubServers.openAi.requests.isNotEmpty() }
        compose.onNodeWithText("项目").performClick()
        // From the projects tab, tapping the window opens the AI tab, where the stop button shows
        // and the window is gone.
        compose.onNode(window).performClick()
        compose.onNodeWithContentDescription("停止 AI 任务").assertExists()
        assertTrue(compose.onAllNodes(window).fetchSemanticsNodes().isEmpty())

        compose.onNodeWithText("扩展").performClick()
        // The clickable child inside the window is its cancel control; the tab stays on
        // extensions.
        compose.onNode(hasClickAction() and hasAnyAncestor(window)).performClick()
        waitFor(20_000) { compose.onAllNodes(window).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("扩展中心").assertExists()
        // The cancellation also lands as the conversation's last message.
        assertEquals("任务已取消", model.codexUiState.value.messages.last().content)
    }

    @Test
    fun theServerPromptIsNotTakenSoThePromptVersionStaysBuiltIn() {
        // The server offers prompt version 9, which the header would show if it were taken.
        StubServers.appService.aiPromptVersion = "9"
        openAiTab()
        waitFor { StubServers.appService.requests.any { it.path == "/api/v1/ai/prompt" } }
        // The sleep and idle give the prompt response time to be applied before the header is
        // checked for no change.
        Thread.sleep(500)
        compose.waitForIdle()
        // The service client reads its success flag under a hidden key, so FetchAiPrompt fails and nothing changes.
        compose.onNodeWithText("未选择模型 · 提示词 内置").assertExists()
        assertFalse(shows("未选择模型 · 提示词 9"))
    }

    @Test
    @AiBefore(runMode = AiRunMode.CHAT_COMPLETIONS)
    fun skillBooksAreListedInstalledFromGitHubEnabledAndDisabled() {
        // The settings centre that shows the skill books is not merged yet: its AppViewModel members are called here.
        StubServers.gitHub.addRepo("octo", "skills", mapOf(
            "lua-helper/SKILL.md" to "---\nname: Lua 助手\nversion: 2.0.0\n---\n写 Lua 时先检查语法。".toByteArray(),
            "README.md" to "not a skill".toByteArray(),
        ))
        // A lambda, so each call reads the current state rather than a snapshot.
        val books = { model.skillBookUiState.value.books }
        model.refreshSkillBooks()
        // Five books listed and none installed before any install.
        waitFor(20_000) { books().size == 5 && books().none { it.installed } }

        // Stays null until the install callback reports success or failure.
        var finished: Boolean? = null
        model.installSkillBookFromGithub("https://github.com/octo/skills") { finished = it }
        waitFor(40_000) { finished != null }
        assertEquals(true, finished)
        waitFor { shows("已安装 1 本技能书") }
        // The install notice shows and then goes away, so it is transient.
        waitFor { !shows("已安装 1 本技能书") }
        // The name comes from the SKILL.md front matter; README.md yields no book.
        val installed = books().single { it.name == "Lua 助手" }
        assertTrue(installed.installed)
        // The source URL is built from the repository, the main branch and the SKILL.md path.
        assertEquals("https://github.com/octo/skills/blob/main/lua-helper/SKILL.md", installed.sourceUrl)

        // A built-in book is enabled by id, so the prompt below should hold both books.
        model.setSkillBookInstalled("calnevia.skill.ui-design", true)
        waitFor { books().single { it.id == "calnevia.skill.ui-design" }.installed }
        openAiTab()
        send("你好")
        waitFor(20_000) { shows(roundsExceeded) }
        val system = StubServers.openAi.chatRequests.first().getJSONArray("messages").getJSONObject(0).getString("content")
        // Both installed books' text ends up in the first request's system message.
        assertTrue(system.contains("写 Lua 时先检查语法。") && system.contains("设计界面时优先考虑手机单手操作"))

        model.setSkillBookInstalled(installed.id, false)
        waitFor { !books().single { it.name == "Lua 助手" }.installed }
    }
}
