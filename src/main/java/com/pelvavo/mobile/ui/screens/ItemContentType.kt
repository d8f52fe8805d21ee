/*
 * Turns a per-project content-type function into an index lookup over the captured list.
 */
package com.pelvavo.mobile.ui.screens

import com.pelvavo.mobile.model.LuaProject

private class ItemContentType(
    private val contentType: (LuaProject) -> Any?,
    private val items: List<LuaProject>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
