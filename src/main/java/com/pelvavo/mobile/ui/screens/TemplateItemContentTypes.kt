/*
 * Turns a per-template content-type function into an index-based lookup over fixed strings.
 */
package com.pelvavo.mobile.ui.screens

class TemplateItemContentTypes(
    private val contentType: Function1<String, Any?>,
    private val items: List<String>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
