package com.pelvavo.stubs

import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipInputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.w3c.dom.Element

/**
 * Checks the stand-in servers with one real request each, through the hosts file and trust store of
 * tools/stub-net.sh (name does not end in Test, so the default surefire run skips it).
 */
class StubServersCheck {
    private class Reply(val code: Int, val headers: Map<String?, List<String>>, val body: ByteArray) {
        val text get() = String(body, Charsets.UTF_8)
        fun json() = JSONObject(text)
        fun header(name: String) = headers.entries.firstOrNull { it.key.equals(name, true) }?.value?.firstOrNull()
    }

    private fun fetch(url: String, method: String = "GET", body: String? = null, headers: Map<String, String> = emptyMap()): Reply {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = method
        headers.forEach(connection::setRequestProperty)
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        val code = connection.responseCode
        val bytes = (if (code < 400) connection.inputStream else connection.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
        return Reply(code, connection.headerFields, bytes).also { connection.disconnect() }
    }

    @Test
    fun appService() {
        StubServers.appService.release = AppServiceStub.Release("2.1", 210, minimumVersionCode = 200)
        val reply = fetch("http://service.example/api/v1/bootstrap").json()
        assertEquals(true, reply.getBoolean("success"))
        assertTrue(!reply.has(""))
        assertEquals(210, reply.getJSONObject("data").getJSONObject("release").getInt("version_code"))
        val feedback = fetch("http://service.example/api/v1/feedback", "POST", JSONObject().put("message", "hi").toString()).json()
        assertEquals("fb-1", feedback.getJSONObject("data").getString("feedback_id"))
    }

    @Test
    fun communitySignIn() {
        val base = "https://community.example/api"
        val captcha = fetch("$base/auth/captcha").json().getJSONObject("data")
        val numbers = Regex("""(\d+) \+ (\d+)""").find(captcha.getString("question"))!!.destructured
        fetch("$base/auth/send-code", "POST", """{"email":"a@b.example"}""")
        val code = StubServers.community.emailCode("a@b.example")!!
        val register = fetch("$base/auth/register", "POST", JSONObject().put("username", "alice").put("password", "pw")
            .put("email", "a@b.example").put("code", code).put("captchaToken", captcha.getString("token"))
            .put("captchaAnswer", numbers.component1().toInt() + numbers.component2().toInt()).toString()).json()
        assertEquals(200, register.getInt("code"))
        StubServers.community.requireDeviceVerification = true
        val login = fetch("$base/auth/token/login", "POST", """{"username":"alice","password":"pw"}""",
            mapOf("X-Installation-Id" to "dev-1")).json().getJSONObject("data")
        assertTrue(login.getBoolean("verificationRequired"))
        val session = fetch("$base/auth/token/login/verify", "POST", JSONObject().put("challengeId", login.getString("challengeId"))
            .put("verificationCode", StubServers.community.challenge(login.getString("challengeId"))!!.code).toString()).json().getJSONObject("data")
        val account = fetch("http://service.example/api/v1/account", headers = mapOf("Authorization" to "Bearer ${session.getString("accessToken")}")).json()
        assertEquals("alice", account.getJSONObject("data").getJSONObject("user").getString("username"))
    }

    @Test
    fun extensionCatalogAndRanges() {
        val entry = StubServers.extensions.addExtension("calnevia.stub.hello", "Hello", "1.0.0",
            mapOf("payload/bin/hello" to "#!/bin/sh\necho hi\n".toByteArray()), languages = listOf("C_CONSOLE"))
        val catalog = fetch("https://mcs.studio-catalog.example/api/v1/extensions").json()
        val listed = catalog.getJSONObject("data").getJSONArray("extensions").getJSONObject(0)
        assertEquals(entry.archiveSha256, listed.getString("archive_sha256"))
        val probe = fetch(entry.downloadUrl, headers = mapOf("Range" to "bytes=0-0"))
        assertEquals(206, probe.code)
        assertEquals("bytes 0-0/${entry.downloadSize}", probe.header("Content-Range"))
        val tail = fetch(entry.downloadUrl, headers = mapOf("Range" to "bytes=10-"))
        assertEquals(entry.downloadSize - 10, tail.body.size.toLong())
        val middle = fetch(entry.downloadUrl, headers = mapOf("Range" to "bytes=5-9"))
        assertEquals("bytes 5-9/${entry.downloadSize}", middle.header("Content-Range"))
        assertEquals(5, middle.body.size)
        assertEquals(416, fetch(entry.downloadUrl, headers = mapOf("Range" to "bytes=${entry.downloadSize}-")).code)
        val whole = fetch(entry.downloadUrl)
        assertEquals(entry.archiveSha256, StubServers.sha256Hex(whole.body))
        val names = ZipInputStream(ByteArrayInputStream(whole.body)).use { zip -> generateSequence { zip.nextEntry?.name }.toList() }
        assertEquals(listOf("extension.json", "payload/bin/hello"), names)
    }

    @Test
    fun openAiCompatible() {
        val base = StubServers.openAi.baseUrl
        assertEquals("stub-chat", fetch("$base/models").json().getJSONArray("data").getJSONObject(0).getString("id"))
        val tools = """[{"type":"function","function":{"name":"add","parameters":{"type":"object"}}}]"""
        val first = fetch("$base/chat/completions", "POST",
            """{"model":"m","stream":true,"tools":$tools,"messages":[{"role":"user","content":"please tool:add {\"a\":2,\"b\":3}"}]}""").text
        assertTrue(first, first.contains("\"name\":\"add\"") && first.contains("data: [DONE]"))
        val second = fetch("$base/chat/completions", "POST", """{"model":"m","stream":true,"tools":$tools,"messages":[
            {"role":"user","content":"please tool:add {}"},{"role":"assistant","content":null,"tool_calls":[]},
            {"role":"tool","tool_call_id":"tool-call-0","content":"{\"success\":true,\"output\":\"5\"}"}]}""").text
        val answer = second.lines().filter { it.startsWith("data: {") }
            .joinToString("") { JSONObject(it.removePrefix("data: ")).optJSONArray("choices")?.optJSONObject(0)?.optJSONObject("delta")?.optString("content").orEmpty() }
        assertEquals("工具结果：5", answer)
    }

    @Test
    fun mcpStreamableAndLegacySse() {
        val init = fetch(StubServers.mcp.url, "POST", """{"jsonrpc":"2.0","id":1,"method":"initialize","params":{}}""")
        val session = init.header("Mcp-Session-Id")!!
        assertEquals(202, fetch(StubServers.mcp.url, "POST", """{"jsonrpc":"2.0","method":"notifications/initialized"}""").code)
        val sum = fetch(StubServers.mcp.url, "POST", """{"jsonrpc":"2.0","id":2,"method":"tools/call","params":{"name":"add","arguments":{"a":2,"b":40}}}""",
            mapOf("Mcp-Session-Id" to session)).json()
        assertEquals("42", sum.getJSONObject("result").getJSONArray("content").getJSONObject(0).getString("text"))
        // Legacy SSE: endpoint event, then the reply to a POST arrives on the stream.
        val stream = URL(StubServers.mcp.sseUrl).openConnection() as HttpURLConnection
        val reader = stream.inputStream.bufferedReader()
        assertEquals("event: endpoint", reader.readLine())
        val endpoint = URL(URL(StubServers.mcp.sseUrl), reader.readLine().removePrefix("data:").trim()).toString()
        assertEquals(202, fetch(endpoint, "POST", """{"jsonrpc":"2.0","id":7,"method":"tools/call","params":{"name":"echo","arguments":{"text":"hey"}}}""").code)
        val data = generateSequence { reader.readLine() }.first { it.startsWith("data:") }
        assertEquals("hey", JSONObject(data.removePrefix("data:").trim()).getJSONObject("result").getJSONArray("content").getJSONObject(0).getString("text"))
        stream.disconnect()
    }

    @Test
    fun gitHub() {
        StubServers.gitHub.addRepo("octo", "skills", mapOf("books/x/SKILL.md" to "---\nname: X\n---\nDo X.".toByteArray()), ref = "trunk")
        assertEquals("trunk", fetch("https://api.github.com/repos/octo/skills").json().getString("default_branch"))
        val zip = fetch("https://codeload.github.com/octo/skills/zip/trunk").body
        val names = ZipInputStream(ByteArrayInputStream(zip)).use { z -> generateSequence { z.nextEntry?.name }.toList() }
        assertEquals(listOf("skills-trunk/", "skills-trunk/books/x/SKILL.md"), names)
        assertEquals("---\nname: X\n---\nDo X.", fetch("https://raw.githubusercontent.com/octo/skills/trunk/books/x/SKILL.md").text)
        assertEquals(200, fetch("https://gh-proxy.org/https://codeload.github.com/octo/skills/zip/trunk").code)
    }

    @Test
    fun sdkRepository() {
        val pkg = StubServers.sdk.addSourcePackage(34, mapOf("android/app/Activity.java" to "class Activity {}".toByteArray()))
        val xml = fetch("https://dl.google.com/android/repository/repository2-3.xml").text
        assertTrue(xml, xml.contains("""<remotePackage path="sources;android-34">""") && xml.contains("<url>${pkg.fileName}</url>"))
        // Read the way SdkSourceInstaller reads it.
        val document = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder()
            .parse(ByteArrayInputStream(xml.toByteArray()))
        val remote = document.getElementsByTagNameNS("*", "remotePackage").item(0) as Element
        assertEquals("sources;android-34", remote.getAttribute("path"))
        assertEquals(pkg.fileName, (remote.getElementsByTagName("url").item(0) as Element).textContent)
        assertEquals(pkg.zip.size, fetch(pkg.url).body.size)
    }

    companion object {
        @BeforeClass @JvmStatic fun start() { StubServers.start() }
        @AfterClass @JvmStatic fun stop() { StubServers.stop() }
    }
}
