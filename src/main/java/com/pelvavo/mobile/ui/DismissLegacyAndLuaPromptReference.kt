/*
 * Function object that calls dismissLegacyAndLuaPrompt on the held view model when invoked.
 */
package com.pelvavo.mobile.ui

import com.pelvavo.mobile.AppViewModel

internal class DismissLegacyAndLuaPromptReference(
    private val `$receiver`: AppViewModel
) : () -> Unit {
    override fun invoke() {
        `$receiver`.dismissLegacyAndLuaPrompt()
    }
}
