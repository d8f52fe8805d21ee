/*
 * Key function that returns null for every message, whatever its content.
 */
package com.pelvavo.mobile.ui.screens

import com.pelvavo.mobile.data.CodexMessage

object NullCodexItemKey : Function1<CodexMessage, Nothing?> {
    override fun invoke(it: CodexMessage): Nothing? = null
}
