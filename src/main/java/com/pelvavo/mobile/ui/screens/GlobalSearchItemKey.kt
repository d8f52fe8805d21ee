/*
 * Turns a per-match key function into an index-based one, and an index outside items throws.
 */
package com.pelvavo.mobile.ui.screens

import com.pelvavo.mobile.model.ProjectSearchMatch

class GlobalSearchItemKey(
    private val key: (ProjectSearchMatch) -> Any,
    private val items: List<ProjectSearchMatch>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
