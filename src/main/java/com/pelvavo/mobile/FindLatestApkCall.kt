/*
 * Returns the newest .apk, in any letter case, from the project's folder under the builds root; no
 * match, or no folder, raises an error.
 */
package com.pelvavo.mobile

import com.pelvavo.mobile.data.WorkspacePaths
import com.pelvavo.mobile.model.LuaProject

import java.io.File

internal data class FindLatestApkCall(private val project: LuaProject) { suspend operator fun invoke(): File = (File(WorkspacePaths.buildsRoot(), project.id).listFiles().orEmpty().filter { it.isFile && it.extension.equals("apk", ignoreCase = true) }.maxByOrNull { it.lastModified() } ?: error("${project.name} 还没有可安装的 APK，请先打包")) }
