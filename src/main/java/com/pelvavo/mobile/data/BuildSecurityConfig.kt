/*
 * Holds the chosen Lua and Java protection modes and the active signing profile id.
 */
package com.pelvavo.mobile.data

data class BuildSecurityConfig(
    val luaProtection: LuaProtectionMode = LuaProtectionMode.STANDARD,
    val javaProtection: JavaProtectionMode = JavaProtectionMode.AGGRESSIVE,
    val signingProfileId: String? = null
)
