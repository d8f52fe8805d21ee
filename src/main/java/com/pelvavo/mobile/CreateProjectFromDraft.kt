/*
 * Hands creation of a new project from a draft to the repository.
 */
package com.pelvavo.mobile

import com.pelvavo.mobile.model.ProjectDraft

internal fun AppViewModel.createProjectFromDraft(draft: ProjectDraft) = repository.createProject(draft)
