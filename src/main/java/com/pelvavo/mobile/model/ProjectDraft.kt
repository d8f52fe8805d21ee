/*
 * User input for creating a project; language defaults to LUA_ANDROID and template to a blank
 * project.
 */
package com.pelvavo.mobile.model

data class ProjectDraft(
    val name: String,
    val packageName: String,
    val language: ProjectLanguage = ProjectLanguage.LUA_ANDROID,
    val template: String = "空白项目",
)
