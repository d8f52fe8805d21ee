/*
 * Suspending callable that saves a refreshed auth session into the view model's account store.
 */
package com.pelvavo.mobile

import com.pelvavo.mobile.data.CalneViaAuthSession

internal class SaveRefreshedAccount(
    private val viewModel: AppViewModel,
    private val refreshed: CalneViaAuthSession
) {
    suspend operator fun invoke() {
        viewModel.accountStore.save(refreshed)
    }
}
