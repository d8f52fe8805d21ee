package com.pelvavo.mobile.data

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * Rethrows timeouts as IllegalStateException so they are not treated as ordinary coroutine
 * cancellation; 45000 ms reports as 45 seconds.
 */
internal suspend fun <T> codexStageTimeout(stage: String, timeoutMillis: Long, block: suspend () -> T): T =
    try {
        withTimeout(timeoutMillis) { block() }
    } catch (error: TimeoutCancellationException) {
        throw IllegalStateException("${stage}超时（${timeoutMillis / 1_000} 秒），运行环境已停止；请检查网络、中转站和模型后重试", error)
    }
