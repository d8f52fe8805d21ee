package com.pelvavo.mobile.data

import com.luajava.LuaStateFactory

internal fun compileLuaBytecode(source: String, chunkName: String): ByteArray {
    val state = LuaStateFactory.newLuaState()
    try {
        val status = state.LloadBuffer(source.toByteArray(Charsets.UTF_8), chunkName)
        // A non-zero status leaves the error message on top of the stack.
        if (status != 0) {
            val message = state.toString(-1).orEmpty().ifBlank { "Lua 字节码编译失败" }
            throw IllegalStateException("$chunkName: $message")
        }
        return state.dump(1)
    } finally {
        // Closed even when compilation throws.
        state.close()
    }
}
