package com.pelvavo.mobile

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.pelvavo.mobile.data.AiConversation
import com.pelvavo.mobile.data.AiConversationHistory
import com.pelvavo.mobile.data.AiProviderConfig
import com.pelvavo.mobile.data.AiSkillBookRepository
import com.pelvavo.mobile.data.ChatCompletionsClient
import com.pelvavo.mobile.data.CodexAppServerClient
import com.pelvavo.mobile.data.CodexHistoryStore
import com.pelvavo.mobile.data.CodexHostToolResult
import com.pelvavo.mobile.data.CodexMessage
import com.pelvavo.mobile.data.CodexRuntimeEvent
import com.pelvavo.stubs.StubServers
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rules the AI jobs rest on: the Chat Completions stream and its errors, the history store, skill-book links. */
@RunWith(RobolectricTestRunner::class)
class AiRulesTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before
    fun startStandIns() {
        StubServers.start()
        StubServers.reset()
    }

    private fun failure(block: suspend () -> Any?): Throwable {
        try {
            runBlocking { block() }
        } catch (error: Throwable) {
            return error
        }
        fail("no failure")
        throw AssertionError()
    }

    @Test
    fun chatCompletionsStreamIsAssembledAndErrorBodiesAreReported() {
        val config = AiProviderConfig(StubServers.openAi.baseUrl + "/chat/completions", "sk-stub", "stub-chat")
        val tools = ChatCompletionsClient.openAiTools(CodexAppServerClient.dynamicTools())
        val client = ChatCompletionsClient()
        fun run(prompt: String, onToolCall: suspend (String, JSONObject) -> CodexHostToolResult = { _, _ -> CodexHostToolResult("ok") },
                events: MutableList<CodexRuntimeEvent> = mutableListOf(), settings: AiProviderConfig = config) =
            runBlocking { client.runTask(settings, listOf(CodexMessage(1, "user", prompt)), "", tools, { events += it }, onToolCall) }

        // A blank prompt asks for no tools: the content deltas (after the role chunk, before the usage chunk and [DONE]) are the answer.
        val events = mutableListOf<CodexRuntimeEvent>()
        assertEquals("收到：", run("   ", events = events))
        assertEquals(listOf("收到：   "), events.filter { it.kind == "answer" }.map { it.text })

        // A tool call streamed as a name and two argument halves is one call with the joined JSON; the id is read under a
        // hidden key, so the result goes back under the client's own id. Any other prompt then runs out of rounds.
        val calls = mutableListOf<Pair<String, String>>()
        val rounds = failure { run("""tool:read_file {"project":"p","path":"b.txt"}""", { name, args -> calls += name to args.toString(); CodexHostToolResult("内容") }) }
        assertEquals(listOf("read_file" to """{"project":"p","path":"b.txt"}"""), calls)
        assertEquals("Chat Completions 工具调用超过 8 轮，请缩小任务范围后重试", rounds.message)
        val second = StubServers.openAi.chatRequests[2].getJSONArray("messages")
        assertEquals("tool-call-0", (0 until second.length()).map(second::getJSONObject).single { it.getString("role") == "tool" }.getString("tool_call_id"))

        assertEquals("Chat Completions 返回了无效 SSE 数据", failure { run("sse:broken") }.message)
        assertEquals("Chat Completions 返回 HTTP 502", failure { run("http:502") }.message)
        StubServers.openAi.apiKey = "sk-other"
        assertEquals("Incorrect API key provided", failure { run("你好") }.message)
        assertTrue(failure { run("你好", settings = config.copy(model = " ")) } is IllegalArgumentException)

        // The empty keyword strings match every non-blank prompt, so each one asks for all seven tool groups.
        assertEquals(7, ChatCompletionsClient.requiredToolGroups("hi").size)
        assertTrue(ChatCompletionsClient.requiredToolGroups(" \n").isEmpty())
    }

    @Test
    fun historyStoreKeepsItsLimitsAcrossARoundTrip() {
        val store = CodexHistoryStore(context)
        val long = List(85) { CodexMessage(it.toLong(), if (it % 2 == 0) "user" else "assistant", if (it == 84) " " else "m$it") }
        val conversations = List(32) { index ->
            AiConversation("c$index", "会话$index", index * 10L, index * 10L + 5, if (index == 31) "p1" else null,
                if (index == 31) long else listOf(CodexMessage(1, "user", "q$index")))
        }
        store.save(AiConversationHistory("c0", conversations.shuffled()))
        val loaded = store.load()
        assertEquals((31 downTo 2).map { "c$it" }, loaded.conversations.map { it.id })
        assertEquals("c31", loaded.activeConversationId) // c0 was trimmed away
        val newest = loaded.conversations.first()
        assertEquals("p1", newest.projectId)
        assertEquals(conversations[31].copy(messages = long.subList(5, 84)), newest)
        assertNull(loaded.conversations[1].projectId)

        store.save(loaded.copy(activeConversationId = "c7"))
        assertEquals("c7", store.load().activeConversationId)

        // The old single list becomes one conversation titled from its first user message, stored in the new format.
        val preferences = context.getSharedPreferences("codex_history", Context.MODE_PRIVATE)
        preferences.edit().clear().putString("messages", JSONArray()
            .put(JSONObject().put("id", 3).put("role", "assistant").put("content", "欢迎"))
            .put(JSONObject().put("role", "user").put("content", "  修复\n  登录   页面的按钮，并且把所有颜色改成深色主题 "))
            .put(JSONObject().put("role", "user").put("content", "  ")).toString()).commit()
        val migrated = store.load().conversations.single()
        assertEquals("修复 登录 页面的按钮，并且把所有颜色改成深色主", migrated.title)
        assertEquals(listOf(CodexMessage(3, "assistant", "欢迎"), CodexMessage(1, "user", "修复\n  登录   页面的按钮，并且把所有颜色改成深色主题")), migrated.messages)
        assertTrue(!preferences.contains("messages") && preferences.contains("conversations_v2"))
        assertEquals(migrated, store.load().conversations.single())
    }

    @Test
    fun skillBookLinksAreParsedByTheirShape() {
        val repository = AiSkillBookRepository(context)
        fun install(url: String) = runBlocking { repository.installFromGithub(url) }
        fun refused(url: String) = failure { install(url) }.also { assertTrue(url, it is IllegalArgumentException) }.message

        assertEquals("技能书链接必须使用 HTTPS", refused("http://github.com/octo/books"))
        // Other hosts, short paths and a tree link without its ref are refused with the (hidden) empty message.
        listOf("https://gitlab.com/octo/books", "https://github.com/octo", "https://github.com/octo/books/tree",
            "https://raw.githubusercontent.com/octo/books/main").forEach { assertEquals(it, "", refused(it)) }
        assertTrue(StubServers.gitHub.requests.isEmpty())

        val skill = { name: String -> "---\nname: $name\n---\n$name 的提示".toByteArray() }
        StubServers.gitHub.addRepo("octo", "books", mapOf(
            "skills/a/SKILL.md" to skill("甲"),
            "skills/b/SKILL.md" to skill("乙"),
            "raw/skill.json" to JSONObject().put("name", "原始").put("prompt", "原始提示").toString().toByteArray(),
            "docs/README.md" to "no skill".toByteArray(),
            // A book without its prompt is passed over; the others still install.
            "skills/c/SKILL.md" to "---\nname: 丙\n---\n".toByteArray(),
        ), ref = "dev")
        val raw = "https://raw.githubusercontent.com/octo/books/dev/raw/skill.json"
        assertEquals(listOf("原始" to raw), install(raw).map { it.name to it.sourceUrl })
        assertEquals(listOf("乙" to "https://github.com/octo/books/blob/dev/skills/b/SKILL.md"),
            install("https://github.com/octo/books/tree/dev/skills/b").map { it.name to it.sourceUrl })
        // Without a ref the default branch is asked for; the repository's files outside the documents are skipped.
        assertEquals(listOf("乙", "原始", "甲").sorted(), install("https://github.com/octo/books").map { it.name }.sorted())
        assertTrue(failure { install("https://github.com/octo/books/tree/dev/docs") }.message!!.startsWith("仓库中没有找到 skill.json"))
        assertEquals(listOf("乙", "原始", "甲").sorted(), repository.list().filter { it.installed }.map { it.name }.sorted())
    }
}
