package com.pelvavo.mobile.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.remember
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.pelvavo.mobile.model.ProjectLanguage

class TemplateRowItem(
    private val items: List<String>,
    private val selectedTemplateState: MutableState<String>,
    private val languageState: MutableState<ProjectLanguage>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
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
            val template = items[index]
            // Reading both states here makes every visible row recompose when the selection or the
            // language changes.
            val selected = template == selectedTemplateState.value
            val language = languageState.value
            // Keyed on the state and template, so the same handler instance is passed on later
            // recompositions. A different template at this index gets a new one.
            val onSelect = remember(selectedTemplateState, template) {
                SelectTemplateAction(selectedTemplateState = selectedTemplateState, template = template)
            }
            TemplateRow(template, selected, language, onSelect)
            if (isTraceInProgress()) traceEventEnd()
        }
    }
}
