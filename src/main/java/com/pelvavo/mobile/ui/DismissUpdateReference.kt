/*
 * Function object that calls dismissUpdate on the held view model each time it is invoked.
 */
package com.pelvavo.mobile.ui

import com.pelvavo.mobile.AppViewModel

internal class DismissUpdateReference(
    private val `$receiver`: AppViewModel
) : () -> Unit {
    override fun invoke() {
        `$receiver`.dismissUpdate()
    }
}
