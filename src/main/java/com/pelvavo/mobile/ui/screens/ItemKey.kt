/*
 * Maps a list index to its project's key using the supplied key function.
 */
package com.pelvavo.mobile.ui.screens

import com.pelvavo.mobile.model.LuaProject

private class ItemKey(
    private val key: (LuaProject) -> Any,
    private val items: List<LuaProject>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
