/*
 * Passes a terminal command result, success or failure, unchanged to onFinished.
 */
package com.pelvavo.mobile

import com.pelvavo.mobile.runtime.TerminalCommandResult

fun notifyTerminalCommandResult(
    result: Result<TerminalCommandResult>,
    onFinished: (Result<TerminalCommandResult>) -> Unit,
) {
    onFinished(result)
}
