/*
 * Checks and runs Lua project files on the IO dispatcher, each call with its own new Lua state.
 * validate compiles init.lua, the entry file and layout.aly without running them, and it turns the
 * first compile error into a diagnostic through parseLuaDiagnostic. run adds print, toast and
 * android globals, points package.path at the project root, then executes the entry file and
 * collects the printed lines. The native state is closed at the end only when releaseNativeState
 * is true.
 */
package com.pelvavo.mobile.runtime

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.luajava.JavaFunction
import com.luajava.LuaState
import com.luajava.LuaStateFactory
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LuaRunner(
    private val context: Context,
    private val releaseNativeState: Boolean = true,
) {
    suspend fun validate(projectRoot: File, entryFile: File): LuaSyntaxResult = withContext(Dispatchers.IO) {
        // Files are checked in the order init.lua, entry file, layout.aly. Duplicates by canonical
        // path are dropped, so an entry file that is init.lua is checked once, and files that do
        // not exist are skipped.
        val filesToValidate = listOf(File(projectRoot, "init.lua"), entryFile, File(projectRoot, "layout.aly"))
            .distinctBy { it.canonicalPath }
            .filter(File::isFile)
        // If creating the state fails, the failure is reported against the entry file with no line
        // number.
        val lua = runCatching {
            LuaStateFactory.newLuaState().also { lua ->
                lua.openLibs()
            }
        }.getOrElse { error ->
            return@withContext LuaSyntaxResult(
                success = false,
                diagnostic = LuaDiagnostic(entryFile, null, error.message ?: error.javaClass.simpleName),
            )
        }
        try {
            configureModulePath(lua, projectRoot)
            for (candidate in filesToValidate) {
                // Layout files hold a table expression, so they are checked as a returned value.
                val result = if (candidate.extension.equals("aly", ignoreCase = true)) {
                    lua.LloadBuffer("return ${candidate.readText(Charsets.UTF_8)}".toByteArray(Charsets.UTF_8), candidate.absolutePath)
                } else {
                    lua.LloadFile(candidate.absolutePath)
                }
                // A failed load leaves the error message on the stack top. Checking stops at the
                // first failing file, so later files are not checked.
                if (result != LUA_OK) {
                    val raw = lua.toString(-1).orEmpty()
                    return@withContext LuaSyntaxResult(false, parseLuaDiagnostic(candidate, raw))
                }
                // Pops the compiled chunk so the stack does not grow by one value per checked
                // file.
                lua.pop(1)
            }
            LuaSyntaxResult(true)
        } catch (error: Throwable) {
            LuaSyntaxResult(false, LuaDiagnostic(entryFile, null, error.message ?: error.javaClass.simpleName))
        } finally {
            if (releaseNativeState) {
                runCatching { lua.close() }
            }
        }
    }

    suspend fun run(projectRoot: File, entryFile: File): LuaRunResult = withContext(Dispatchers.IO) {
        val startedAt = System.currentTimeMillis()
        // The print function fills this list, and each result gets a copy of it.
        val output = mutableListOf<String>()
        var lua: LuaState? = null
        try {
            lua = LuaStateFactory.newLuaState().also { it.openLibs() }
            registerPrint(lua, output)
            registerToast(lua)
            registerAndroidInfo(lua)
            configureModulePath(lua, projectRoot)
            // LdoFile both compiles and executes the entry file.
            val loadResult = lua.LdoFile(entryFile.absolutePath)
            // An error value that is not a string falls back to its type name, for example
            // "table".
            val error = if (loadResult == LUA_OK) null else (lua.toString(-1) ?: lua.typeName(lua.type(-1)))
            LuaRunResult(
                success = error == null,
                output = output.toList(),
                error = error,
                elapsedMillis = System.currentTimeMillis() - startedAt,
            )
        } catch (error: Throwable) {
            LuaRunResult(
                success = false,
                output = output.toList(),
                error = error.message ?: error.javaClass.simpleName,
                elapsedMillis = System.currentTimeMillis() - startedAt,
            )
        } finally {
            if (releaseNativeState) {
                runCatching { lua?.close() }
            }
        }
    }

    private fun registerPrint(lua: LuaState, output: MutableList<String>) {
        object : JavaFunction(lua) {
            override fun execute(): Int {
                // Arguments are read from stack index 2 upward. For example, print("a", nil, true)
                // records "a\tnil\ttrue", and a call with no arguments records an empty line.
                val count = lua.top
                val text = (2..count).joinToString("\t") { index ->
                    when {
                        lua.isNil(index) -> "nil"
                        lua.isBoolean(index) -> lua.toBoolean(index).toString()
                        else -> lua.toString(index) ?: lua.typeName(lua.type(index))
                    }
                }
                output += text
                return 0
            }
        }.register("print")
    }

    private fun registerToast(lua: LuaState) {
        object : JavaFunction(lua) {
            override fun execute(): Int {
                val text = if (lua.top >= 2) lua.toString(2).orEmpty() else ""
                // The toast is posted to the main looper because this function runs on the IO
                // thread.
                Handler(Looper.getMainLooper()).post { Toast.makeText(context, text, Toast.LENGTH_SHORT).show() }
                return 0
            }
        }.register("toast")
    }

    private fun registerAndroidInfo(lua: LuaState) {
        // setField(-2, ...) stores the pushed value into the table just below it and pops that
        // value, leaving only the table for setGlobal.
        lua.newTable()
        lua.pushInteger(Build.VERSION.SDK_INT.toLong())
        lua.setField(-2, "sdk")
        lua.pushString(Build.VERSION.RELEASE)
        lua.setField(-2, "release")
        lua.setGlobal("android")
    }

    private fun configureModulePath(lua: LuaState, projectRoot: File) {
        // Backslashes and single quotes are escaped so the path fits in a single-quoted Lua
        // literal. For a root of /p, the prefix becomes /p/?.lua;/p/?/init.lua;/p/modules/?.lua,
        // placed ahead of the existing search path.
        val escaped = projectRoot.absolutePath.replace("\\", "\\\\").replace("'", "\\'")
        lua.LdoString("package.path = '${escaped}/?.lua;${escaped}/?/init.lua;${escaped}/modules/?.lua;' .. package.path")
    }

    private companion object {
        const val LUA_OK = 0
    }
}

fun parseLuaDiagnostic(file: File, rawError: String): LuaDiagnostic {
    val match = Regex(":(\\d+):\\s*(.+)$").find(rawError)
    val line = match?.groupValues?.getOrNull(1)?.toIntOrNull()
    // With no match, the whole raw text is used. A blank raw text gives a fixed fallback message.
    val message = match?.groupValues?.getOrNull(2)?.ifBlank { rawError }
        ?: rawError.ifBlank { "Lua \u8bed\u6cd5\u9519\u8bef" }
    return LuaDiagnostic(file, line, message)
}
