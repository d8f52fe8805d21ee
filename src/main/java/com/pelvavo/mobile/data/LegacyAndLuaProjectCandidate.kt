/*
 * Holds one discovered Lua project: its folder, display name and package name.
 */
package com.pelvavo.mobile.data

import java.io.File

data class LegacyAndLuaProjectCandidate(
    val source: File,
    val name: String,
    val packageName: String
)
