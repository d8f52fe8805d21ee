/*
 * Suspending callable that returns the AI prompt fetched through the view model's service client.
 */
package com.pelvavo.mobile

import com.pelvavo.mobile.data.CalneViaAiPrompt

internal class FetchAiPrompt(private val viewModel: AppViewModel) {
    suspend operator fun invoke(): CalneViaAiPrompt = viewModel.serviceClient.aiPrompt()
}
