/*
 * Wraps a per-item content-type lambda so lazy lists can call it by index.
 */
package com.pelvavo.mobile.ui.screens

internal class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
