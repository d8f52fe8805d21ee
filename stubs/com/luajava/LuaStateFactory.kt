// Stand-in for LuaJava's com.luajava.LuaStateFactory (no Maven package serves LuaJava); hands on to LuaJ.
package com.luajava

/** Creates the LuaJ-backed [LuaState]s that LuaRunner and the APK builder use. */
object LuaStateFactory {
    @JvmStatic
    fun newLuaState(): LuaState = LuaState()
}
