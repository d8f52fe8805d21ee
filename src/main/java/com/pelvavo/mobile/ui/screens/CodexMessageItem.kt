package com.pelvavo.mobile.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.pelvavo.mobile.data.CodexMessage

/**
 * Lazy-list item that renders the message at index as a ChatBubble. It skips work when itemScope
 * and index are both unchanged.
 */
class CodexMessageItem(private val items: List<CodexMessage>) :
    Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        var dirty = changed
        if (dirty and 0x6 == 0) dirty = dirty or if (composer.changed(itemScope)) 0x4 else 0x2
        if (dirty and 0x30 == 0) dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
        if (!composer.shouldExecute(dirty and 0x93 != 0x92, dirty and 1)) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) traceEventStart(
                802480018,
                dirty,
                -1,
                "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
            )
            // Throws if index is outside items. Each call reads the current list contents.
            val message = items[index]
            ChatBubble(message)
            if (isTraceInProgress()) traceEventEnd()
        }
    }
}
