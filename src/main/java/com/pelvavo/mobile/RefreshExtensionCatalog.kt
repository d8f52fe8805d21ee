/*
 * Suspending callable that refreshes the extension repository's catalog and returns the resulting
 * extension list.
 */
package com.pelvavo.mobile

import com.pelvavo.mobile.model.StudioExtension

internal class RefreshExtensionCatalog(private val viewModel: AppViewModel) {
    suspend operator fun invoke(): List<StudioExtension> {
        return viewModel.extensionRepository.refreshCatalog()
    }
}
