/*
 * Draws the template at a list index by reading the shared selection and language states. It hands
 * TemplateRow the template, whether it equals the current selection, the language, and a callback
 * that selects it. Reading both state values here means the row is redrawn when either value
 * changes.
 */
package com.pelvavo.mobile.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.pelvavo.mobile.model.ProjectLanguage

class TemplateRowItem(
    private val items: List<String>,
    private val selectedTemplateState: MutableState<String>,
    private val languageState: MutableState<ProjectLanguage>
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        with(itemScope) {
            val template = items[index]
            val selected = template == selectedTemplateState.value
            val language = languageState.value
            // Keyed on the state and template, so the same callback object is reused across
            // redraws until the template at this index changes.
            val onSelect = remember(selectedTemplateState, template) {
                SelectTemplateAction(selectedTemplateState = selectedTemplateState, template = template)
            }
            TemplateRow(template, selected, language, onSelect)
        }
    }
}
