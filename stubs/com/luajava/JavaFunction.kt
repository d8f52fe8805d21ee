// Stand-in for LuaJava's com.luajava.JavaFunction (no Maven package serves LuaJava); hands on to LuaJ.
package com.luajava

import org.luaj.vm2.LuaError
import org.luaj.vm2.LuaValue
import org.luaj.vm2.Varargs
import org.luaj.vm2.lib.VarArgFunction

/**
 * A Lua function written in Java. While [execute] runs, the state's stack holds this function at
 * index 1 and the call's arguments from index 2, as in LuaJava; [execute] pushes its results and
 * returns how many it pushed.
 */
abstract class JavaFunction(protected val L: LuaState) {
    abstract fun execute(): Int

    /** Installs this function as the global [name]. */
    fun register(name: String) {
        L.setGlobalValue(name, asLuaFunction())
    }

    private fun asLuaFunction(): LuaValue = object : VarArgFunction() {
        override fun invoke(args: Varargs): Varargs {
            val frame = L.enterFrame(this, args)
            try {
                val count = try {
                    execute()
                } catch (error: LuaError) {
                    throw error
                } catch (error: Exception) {
                    throw LuaError(error.message ?: error.javaClass.simpleName)
                }
                return L.frameResults(count)
            } finally {
                L.leaveFrame(frame)
            }
        }
    }
}
