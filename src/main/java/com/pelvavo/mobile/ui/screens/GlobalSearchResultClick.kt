/*
 * Click handler object that, when invoked, passes its stored result to the onResultClick callback.
 */
package com.pelvavo.mobile.ui.screens

import com.pelvavo.mobile.model.ProjectSearchMatch

internal class GlobalSearchResultClick(
    private val onResultClick: (ProjectSearchMatch) -> Unit,
    private val result: ProjectSearchMatch
) : () -> Unit {
    override fun invoke() {
        onResultClick(result)
    }
}
