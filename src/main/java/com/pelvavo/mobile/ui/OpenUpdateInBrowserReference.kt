/*
 * Invoking it calls openUpdateInBrowser on the held view model.
 */
package com.pelvavo.mobile.ui

import com.pelvavo.mobile.AppViewModel

internal class OpenUpdateInBrowserReference(
    private val `$receiver`: AppViewModel
) : () -> Unit {
    override fun invoke() {
        `$receiver`.openUpdateInBrowser()
    }
}
