/*
 * Sends trimmed feedback and device details to the service client on the IO dispatcher, posts a
 * success or failure message, then tells the caller whether it succeeded.
 */
package com.pelvavo.mobile

import android.os.Build
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AppViewModel.submitFeedbackAction(
    message: String,
    contact: String,
    onFinished: (Boolean) -> Unit,
) {
    // runCatching captures any thrown exception, so failures reach onFailure instead of
    // propagating.
    val result = runCatching {
        withContext(Dispatchers.IO) {
            serviceClient.submitFeedback(
                message = message.trim(),
                contact = contact.trim(),
                appVersion = "2.0 (200)",
                androidVersion = "Android ${Build.VERSION.RELEASE} / API ${Build.VERSION.SDK_INT}",
                deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
            )
        }
    }
    result.onSuccess {
        postMessage("反馈已提交：$it")
    }.onFailure { error ->
        postMessage(error.message ?: "反馈提交失败")
    }
    onFinished(result.isSuccess)
}
