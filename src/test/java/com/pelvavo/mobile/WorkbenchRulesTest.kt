/*
 * Pins the exact output of three helpers for fixed inputs: SourceFormatter's per-language
 * formatting, SourceSyntaxValidator's checks chosen by file extension, and ProjectSettingsCodec's
 * save and load over a temporary project folder. Each test calls the helper directly and compares
 * with literal strings or result objects, so a change in indent width, spacing, line numbering or
 * message text fails here. The codec test writes init.lua and .calnevia/project.json into the
 * folder the TemporaryFolder rule gives it.
 */
package com.pelvavo.mobile

import com.pelvavo.mobile.data.ProjectSettingsCodec
import com.pelvavo.mobile.editor.SourceFormatResult
import com.pelvavo.mobile.editor.SourceFormatter
import com.pelvavo.mobile.model.LuaProject
import com.pelvavo.mobile.model.LuaProjectSettings
import com.pelvavo.mobile.runtime.LuaDiagnostic
import com.pelvavo.mobile.runtime.LuaSyntaxResult
import com.pelvavo.mobile.runtime.SourceSyntaxValidator
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules behind the editor's format, syntax check and project settings. */
@RunWith(RobolectricTestRunner::class)
class WorkbenchRulesTest {
    /**
     * TemporaryFolder makes a fresh directory before each test and deletes it afterwards, so the
     * codec test never sees files from an earlier run.
     */
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun sourceFormatterBranches() {
        // An extension without a formatter yields null rather than the unchanged text, so a caller
        // can tell "no formatter" from "already formatted".
        assertNull(SourceFormatter.formatResult("py", "x=1"))
        // The extension is matched after trimming and ignoring case (" JSON " picks the json
        // formatter); the result pairs four-space-indented text ending in a newline with a
        // formatter id.
        assertEquals(SourceFormatResult("[\n    1,\n    2\n]\n", "calnevia-json"), SourceFormatter.formatResult(" JSON ", "[1,2]"))
        // The comma and the escaped quote inside the string value are not treated as separators,
        // and an empty object stays "{}" on one line.
        assertEquals("{\n    \"a\": {},\n    \"b\": \"x,\\\"y\"\n}\n", SourceFormatter.format("json", "{\"a\":{},\"b\":\"x,\\\"y\"}"))
        assertEquals("a = b + 1;\nc = d\n", SourceFormatter.format("js", "a=b+1;c=d"))
        // Only the spacing before an opening brace changes: "if(a)" and "}else" keep their
        // original spacing.
        assertEquals("if(a) {\n    b()\n}else {\n    c()\n}\nd()\n", SourceFormatter.format("ts", "if(a){b()}else{c()}\nd()"))
        // The semicolon inside the string does not split the line, but the trailing line comment
        // is moved onto its own line.
        assertEquals("x = \"a;b\";\n// c\ny\n", SourceFormatter.format("js", "x=\"a;b\"; // c\ny"))
        assertEquals("a {\n    color: red;\n}\n", SourceFormatter.format("css", "a{color:red}"))
        // The upper-case BR is a void tag: it needs no closing tag and does not indent what
        // follows.
        assertEquals("<ul>\n    <li>\n        a\n    </li>\n    <BR>\n</ul>\n", SourceFormatter.format("html", "<ul><li>a</li><BR></ul>"))
        assertEquals("<?= \$x ?>\n", SourceFormatter.format("php", "<?=  \$x ?>"))
        // Input that is only whitespace formats to an empty string, not to a lone newline.
        assertEquals("", SourceFormatter.format("json", "  "))
        // Hyphenated CSS names, pseudo-classes, PHP's "::" and ".=", regex literals, spaces inside
        // strings, a PHP block's own indent and a script's line comment survive the format.
        assertEquals("a:hover {\n    font-size: 2px;\n}\n", SourceFormatter.format("css", "a:hover{font-size:2px}"))
        assertEquals("<?php\nA::b();\n\$a .= \"x\";\n?>\n", SourceFormatter.format("php", "<?php A::b(); \$a.=\"x\"; ?>"))
        // The "+" inside the regex literal gets no operator spacing, unlike the "=" before it.
        assertEquals("x = /a+b/g;\ns = \"a  b\"\n", SourceFormatter.format("js", "x=/a+b/g;s=\"a  b\""))
        assertEquals("{\n    \"a\": 1\n}\n", SourceFormatter.format("json", "{\"a\": 1}"))
        // The PHP block's lines are indented one level under the div, and its own braces add a
        // further level.
        assertEquals("<div>\n    <?php\n    if (a) {\n        b();\n    }\n    ?>\n</div>\n", SourceFormatter.format("html", "<div><?php if (a) { b(); } ?></div>"))
        assertEquals("<script>\n    // c\n    x()\n</script>\n", SourceFormatter.format("html", "<script>\n// c\nx()\n</script>"))
    }

    @Test
    fun sourceSyntaxValidatorBranches() {
        fun check(name: String, source: String) = SourceSyntaxValidator.validate(File(name), source)
        // Expected failures carry the same File the check used and a 1-based line number.
        fun failure(name: String, line: Int?, message: String) = LuaSyntaxResult(false, LuaDiagnostic(File(name), line, message))
        assertEquals(failure("a.kt", 2, "括号 ] 没有匹配的 ["), check("a.kt", "fun f() {\n  g(]\n}"))
        // The "}" inside the line comment is ignored, so the "{" stays open and is reported at its
        // own line, 1.
        assertEquals(failure("a.kt", 1, "括号 { 未关闭"), check("a.kt", "class A {\n// }\n"))
        assertEquals(failure("a.java", 2, "字符串缺少结束符 \""), check("a.java", "x\n\"abc\n"))
        assertEquals(failure("a.ts", 1, "块注释缺少结束符 */"), check("a.ts", "/* x"))
        // Brackets inside a string or after "//" are not counted, and ">" is not taken as a
        // bracket.
        assertEquals(LuaSyntaxResult(true, null), check("a.kt", "val s = \"{\" // (\nif (a > b) { }"))
        // For .js a balanced source gives null rather than a success result, while an unbalanced
        // one still gives a failure, as the next line shows.
        assertNull(check("a.js", "f(a => b)"))
        assertEquals(failure("a.js", 1, "括号 ( 未关闭"), check("a.js", "f("))
        assertNull(check("a.sh", "# (\necho ok"))
        assertEquals(failure("a.html", 1, "应先关闭 <p>，当前为 </div>"), check("a.html", "<div><p></div>"))
        assertEquals(failure("a.html", 2, "未关闭 <div> 标签"), check("a.html", "<br>\n<div><!-- </div> -->"))
        assertEquals(failure("a.htm", 1, "多余的 </a> 结束标签"), check("a.htm", "</a>"))
        assertEquals(LuaSyntaxResult(true, null), check("a.json", "{\"a\": [1]}"))
        assertEquals("JSON 值后存在多余内容", check("a.json", "{} x")!!.diagnostic!!.message)
        // A mismatched XML close fails; a self-closing <b/> passes.
        assertFalse(check("a.xml", "<a><b></a>")!!.success)
        assertTrue(check("a.xml", "<a><b/></a>")!!.success)
        assertEquals(LuaSyntaxResult(true, null), check("README.md", "(("))
        // A .md file passes whatever its brackets, while .py gets null for the same text.
        assertNull(check("main.py", "(("))
    }

    @Test
    fun projectSettingsCodecRoundTripAndBadInput() {
        val root = folder.newFolder("Demo")
        File(root, "init.lua").writeText("appname = \"Old\"\nappsdk = \"99\"\nminsdk = \"20\"\nuser_permission = {\n  \"INTERNET\",\n}\n")
        val project = LuaProject("demo", "Demo", "com.example.demo", root, 0L)
        // Without project.json, init.lua gives the values: the SDKs are clamped to 26..36.
        val initial = ProjectSettingsCodec.load(project)
        // Traced: appsdk 99 clamps to 36 and minsdk 20 to 26; version "1.0", code 1 and debug true
        // are defaults because init.lua has none of them; the package comes from the project, and
        // "INTERNET" gains the "android.permission." prefix.
        assertEquals(LuaProjectSettings("Old", "com.example.demo", "1.0", 1, 26, 36, true, setOf("android.permission.INTERNET")), initial)

        // The padded name and the bare permission name test what save normalises.
        val wanted = LuaProjectSettings(" Demo ", "com.example.demo2", "2.5", 7, 28, 34, false, setOf("CAMERA"))
        val saved = ProjectSettingsCodec.save(project, wanted)
        // save returns the project under its new name and package, with the name trimmed.
        assertEquals("Demo" to "com.example.demo2", saved.name to saved.packageName)
        // Read back, the name is trimmed and "CAMERA" becomes "android.permission.CAMERA".
        val readBack = wanted.copy(appName = "Demo", permissions = setOf("android.permission.CAMERA"))
        assertEquals(readBack, ProjectSettingsCodec.load(project))
        val init = File(root, "init.lua").readText()
        // init.lua keeps the bare permission name, not the prefixed form that load returns.
        assertTrue(init.contains("appname = \"Demo\"") && init.contains("debugmode = false") && init.contains("  \"CAMERA\",\n}"))
        // A broken project.json falls back to init.lua, which the save rewrote.
        File(root, ".calnevia/project.json").writeText("{broken")
        // Equality here shows init.lua alone holds every field that project.json did.
        assertEquals(readBack, ProjectSettingsCodec.load(project))
        // Quotes and backslashes that the save escapes in init.lua are read back as they were.
        val quoted = readBack.copy(appName = "Bob's \"Demo\" \\o")
        ProjectSettingsCodec.save(project, quoted)
        File(root, ".calnevia/project.json").writeText("{broken")
        assertEquals(quoted, ProjectSettingsCodec.load(project))

        // assertThrows fails the test if save does not throw; otherwise the exception's message is
        // returned for comparison.
        fun rejected(settings: LuaProjectSettings) = assertThrows(Exception::class.java) { ProjectSettingsCodec.save(project, settings) }.message
        assertEquals("应用名称不能为空", rejected(wanted.copy(appName = "  ")))
        assertEquals("包名格式示例：com.example.hello", rejected(wanted.copy(packageName = "Demo")))
        assertEquals("版本号必须大于 0", rejected(wanted.copy(versionCode = 0)))
        // On save an out-of-range SDK is rejected, whereas load clamps the same kind of value.
        assertEquals("最低 SDK 必须在 26 到 36 之间", rejected(wanted.copy(minSdk = 21)))
        assertEquals("目标 SDK 不能低于最低 SDK", rejected(wanted.copy(minSdk = 34, targetSdk = 30)))
    }
}
