/*
 * Suspending callable that lists studio extensions from the view model's extension repository.
 */
package com.pelvavo.mobile

import com.pelvavo.mobile.model.StudioExtension

internal class ListExtensions(
    private val forceRescan: Boolean,
    private val viewModel: AppViewModel
) {
    suspend operator fun invoke(): List<StudioExtension> {
        // Installed state is cleared before listing, so that the listing rescans it.
        if (forceRescan) viewModel.extensionRepository.invalidateInstalledState()
        return viewModel.extensionRepository.listExtensions()
    }
}
