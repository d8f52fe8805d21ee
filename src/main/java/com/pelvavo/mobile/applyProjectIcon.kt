/*
 * Passes a project and an icon Uri to the repository to set the project's icon.
 */
package com.pelvavo.mobile

import android.net.Uri

import com.pelvavo.mobile.model.LuaProject

internal suspend fun AppViewModel.applyProjectIcon(project: LuaProject, uri: Uri) {
    repository.setProjectIcon(project, uri)
}
