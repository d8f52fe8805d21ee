/*
 * Turns a per-message content-type function into an index-based lookup over a fixed message list.
 */
package com.pelvavo.mobile.ui.screens

import com.pelvavo.mobile.data.CodexMessage

class CodexItemContentTypes(
    private val contentType: Function1<CodexMessage, Any?>,
    private val items: List<CodexMessage>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
