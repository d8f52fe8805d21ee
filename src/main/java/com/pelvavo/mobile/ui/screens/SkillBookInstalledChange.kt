/*
 * Adapts onInstalledChange to a one-argument Boolean callback by binding a fixed book.
 */
package com.pelvavo.mobile.ui.screens

internal class SkillBookInstalledChange(
    private val onInstalledChange: (com.pelvavo.mobile.data.AiSkillBook, Boolean) -> Unit,
    private val book: com.pelvavo.mobile.data.AiSkillBook
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        onInstalledChange(book, checked)
    }
}
