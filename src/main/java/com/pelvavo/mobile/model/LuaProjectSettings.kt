/*
 * Build settings for a Lua Android project, with defaults for version, SDK levels, debug mode and
 * permissions.
 */
package com.pelvavo.mobile.model

data class LuaProjectSettings(
    val appName: String,
    val packageName: String,
    val versionName: String = "1.0",
    val versionCode: Int = 1,
    val minSdk: Int = 26,
    val targetSdk: Int = 36,
    val debugMode: Boolean = true,
    val permissions: Set<String> = AndroidPermissionCatalog.defaultPermissions,
)
