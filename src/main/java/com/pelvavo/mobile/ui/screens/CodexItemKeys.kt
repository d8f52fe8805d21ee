/*
 * Turns a per-message key function into an index-based key lookup over a fixed message list.
 */
package com.pelvavo.mobile.ui.screens

import com.pelvavo.mobile.data.CodexMessage

class CodexItemKeys(
    private val key: Function1<CodexMessage, Any>,
    private val items: List<CodexMessage>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
