// Stand-in for LuaJava's com.luajava.LuaState (no Maven package serves LuaJava); hands on to LuaJ.
package com.luajava

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import org.luaj.vm2.Globals
import org.luaj.vm2.LoadState
import org.luaj.vm2.LuaClosure
import org.luaj.vm2.LuaError
import org.luaj.vm2.LuaTable
import org.luaj.vm2.LuaValue
import org.luaj.vm2.Varargs
import org.luaj.vm2.compiler.DumpState
import org.luaj.vm2.compiler.LuaC
import org.luaj.vm2.lib.Bit32Lib
import org.luaj.vm2.lib.CoroutineLib
import org.luaj.vm2.lib.PackageLib
import org.luaj.vm2.lib.StringLib
import org.luaj.vm2.lib.TableLib
import org.luaj.vm2.lib.jse.JseBaseLib
import org.luaj.vm2.lib.jse.JseIoLib
import org.luaj.vm2.lib.jse.JseMathLib
import org.luaj.vm2.lib.jse.JseOsLib

/**
 * The Lua C API's value stack over a LuaJ [Globals]. Positive indices count from the bottom of the
 * current frame (1 = first), negative ones from the top (-1 = top). Status codes follow Lua:
 * 0 ok, 2 runtime error, 3 syntax error, 6 file error; on an error the message is pushed.
 */
class LuaState internal constructor() {
    private val globals = Globals().also { globals ->
        LoadState.install(globals)
        LuaC.install(globals)
    }
    private val stack = ArrayList<LuaValue>()
    private var base = 0

    /** Number of values in the current frame. */
    val top: Int get() = stack.size - base

    fun openLibs() {
        globals.load(JseBaseLib())
        globals.load(PackageLib())
        globals.load(Bit32Lib())
        globals.load(TableLib())
        globals.load(StringLib())
        globals.load(CoroutineLib())
        globals.load(JseMathLib())
        globals.load(JseIoLib())
        globals.load(JseOsLib())
    }

    fun LloadBuffer(buff: ByteArray, name: String): Int = load(buff, name)

    fun LloadFile(fileName: String): Int {
        val bytes = runCatching { File(fileName).readBytes() }.getOrElse {
            push(LuaValue.valueOf("cannot open $fileName"))
            return LUA_ERRFILE
        }
        return load(bytes, "@$fileName")
    }

    fun LdoFile(fileName: String): Int {
        val status = LloadFile(fileName)
        return if (status != LUA_OK) status else pcall()
    }

    fun LdoString(str: String): Int {
        val status = load(str.toByteArray(Charsets.UTF_8), str)
        return if (status != LUA_OK) status else pcall()
    }

    /** The string at [idx] (numbers are converted, as lua_tostring does), else null. */
    fun toString(idx: Int): String? {
        val value = valueAt(idx) ?: return null
        return if (value.isstring()) value.tojstring() else null
    }

    fun pop(n: Int) {
        repeat(n.coerceAtMost(top)) { stack.removeAt(stack.size - 1) }
    }

    fun close() {
        stack.clear()
        base = 0
    }

    fun isNil(idx: Int): Boolean = valueAt(idx)?.isnil() == true

    fun isBoolean(idx: Int): Boolean = valueAt(idx)?.isboolean() == true

    fun toBoolean(idx: Int): Boolean = valueAt(idx)?.toboolean() == true

    fun type(idx: Int): Int = valueAt(idx)?.type() ?: LUA_TNONE

    fun typeName(type: Int): String = TYPE_NAMES.getOrNull(type) ?: "no value"

    fun newTable() {
        push(LuaTable())
    }

    fun pushInteger(n: Long) {
        push(if (n in Int.MIN_VALUE..Int.MAX_VALUE) LuaValue.valueOf(n.toInt()) else LuaValue.valueOf(n.toDouble()))
    }

    fun pushString(s: String) {
        push(LuaValue.valueOf(s))
    }

    /** t[k] = v, with t at [idx] and v on top; pops v. */
    fun setField(idx: Int, k: String) {
        val table = valueAt(idx) ?: LuaValue.NIL
        val value = popValue()
        table.set(k, value)
    }

    fun setGlobal(name: String) {
        globals.set(name, popValue())
    }

    /** Bytecode of the function at [idx]. */
    fun dump(idx: Int): ByteArray {
        val function = valueAt(idx) as? LuaClosure ?: throw IllegalStateException("not a Lua function")
        return ByteArrayOutputStream().also { out -> DumpState.dump(function.p, out, false) }.toByteArray()
    }

    internal fun setGlobalValue(name: String, value: LuaValue) {
        globals.set(name, value)
    }

    /** Opens a frame for a JavaFunction call: the function at index 1, the arguments from 2. */
    internal fun enterFrame(function: LuaValue, args: Varargs): Int {
        val saved = base
        base = stack.size
        push(function)
        for (i in 1..args.narg()) push(args.arg(i))
        return saved
    }

    internal fun frameResults(count: Int): Varargs {
        val n = count.coerceIn(0, top)
        val values = stack.subList(stack.size - n, stack.size).toTypedArray()
        return LuaValue.varargsOf(values)
    }

    internal fun leaveFrame(saved: Int) {
        while (stack.size > base) stack.removeAt(stack.size - 1)
        base = saved
    }

    private fun load(bytes: ByteArray, name: String): Int {
        return try {
            push(globals.load(ByteArrayInputStream(bytes), name, "bt", globals))
            LUA_OK
        } catch (error: LuaError) {
            push(LuaValue.valueOf(error.message ?: "syntax error"))
            LUA_ERRSYNTAX
        }
    }

    private fun pcall(): Int {
        val function = popValue()
        return try {
            function.invoke(LuaValue.NONE)
            LUA_OK
        } catch (error: LuaError) {
            // A value given to error() that isn't a string stays on the stack as it is, as in Lua.
            error.messageObject?.takeUnless { it.isstring() }?.let { push(it); return LUA_ERRRUN }
            // LuaJ writes the position as "@chunk:line message"; Lua writes "chunk:line: message".
            val message = (error.message ?: "runtime error").replaceFirst(RUNTIME_POSITION, "$1: ")
            push(LuaValue.valueOf(message))
            LUA_ERRRUN
        } catch (error: RuntimeException) {
            push(LuaValue.valueOf(error.message ?: error.javaClass.simpleName))
            LUA_ERRRUN
        } catch (error: StackOverflowError) {
            push(LuaValue.valueOf("stack overflow"))
            LUA_ERRRUN
        }
    }

    private fun push(value: LuaValue) {
        stack.add(value)
    }

    private fun popValue(): LuaValue =
        if (top > 0) stack.removeAt(stack.size - 1) else LuaValue.NIL

    private fun valueAt(idx: Int): LuaValue? {
        val position = if (idx > 0) base + idx - 1 else stack.size + idx
        return if (position >= base && position < stack.size) stack[position] else null
    }

    private companion object {
        const val LUA_OK = 0
        const val LUA_ERRRUN = 2
        const val LUA_ERRSYNTAX = 3
        const val LUA_ERRFILE = 6
        const val LUA_TNONE = -1
        val RUNTIME_POSITION = Regex("^@?(.*?:\\d+) ")
        val TYPE_NAMES = arrayOf(
            "nil", "boolean", "userdata", "number", "string", "table", "function", "userdata", "thread",
        )
    }
}
