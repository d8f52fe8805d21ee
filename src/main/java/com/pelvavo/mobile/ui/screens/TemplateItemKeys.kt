/*
 * Turns a per-template key function into an index-based key lookup over fixed strings.
 */
package com.pelvavo.mobile.ui.screens

class TemplateItemKeys(
    private val key: Function1<String, Any>,
    private val items: List<String>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
