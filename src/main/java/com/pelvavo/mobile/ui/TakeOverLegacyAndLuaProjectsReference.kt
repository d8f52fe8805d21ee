/*
 * Function object that calls takeOverLegacyAndLuaProjects on the held view model when invoked.
 */
package com.pelvavo.mobile.ui

import com.pelvavo.mobile.AppViewModel

internal class TakeOverLegacyAndLuaProjectsReference(
    private val `$receiver`: AppViewModel
) : () -> Unit {
    override fun invoke() {
        `$receiver`.takeOverLegacyAndLuaProjects()
    }
}
