/*
 * Suspending callable that returns the account store's saved session, or null from that store.
 */
package com.pelvavo.mobile

import com.pelvavo.mobile.data.StoredAccountSession

internal class LoadStoredAccount(private val viewModel: AppViewModel) {
    suspend operator fun invoke(): StoredAccountSession? = viewModel.accountStore.load()
}
