/*
 * Adapts a per-item key lambda into an index-based lookup over the items list.
 */
package com.pelvavo.mobile.ui.screens

internal class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
