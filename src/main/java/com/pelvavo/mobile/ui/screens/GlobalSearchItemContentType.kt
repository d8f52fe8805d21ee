/*
 * Turns a per-match content-type function into an index-based one by looking up each index in
 * items.
 */
package com.pelvavo.mobile.ui.screens

import com.pelvavo.mobile.model.ProjectSearchMatch

class GlobalSearchItemContentType(
    private val contentType: (ProjectSearchMatch) -> Any?,
    private val items: List<ProjectSearchMatch>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
