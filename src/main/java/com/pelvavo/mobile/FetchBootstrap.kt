/*
 * Suspending callable that returns bootstrap data fetched through the view model's service client.
 */
package com.pelvavo.mobile

import com.pelvavo.mobile.data.CalneViaBootstrap

internal class FetchBootstrap(private val viewModel: AppViewModel) {
    suspend operator fun invoke(): CalneViaBootstrap = viewModel.serviceClient.bootstrap()
}
