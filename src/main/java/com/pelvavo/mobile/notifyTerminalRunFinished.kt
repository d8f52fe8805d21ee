/*
 * Reports a finished terminal run: a failure posts a timeout or failure message, then the callback
 * always runs.
 */
package com.pelvavo.mobile

import com.pelvavo.mobile.runtime.TerminalRunResult

internal suspend fun AppViewModel.notifyTerminalRunFinished(
    result: TerminalRunResult,
    onFinished: (TerminalRunResult) -> Unit
) {
    if (!result.success) {
        postMessage(if (result.timedOut) "终端运行超时" else "终端运行失败")
    }
    onFinished(result)
}
