/*
 * Stores an extension's enabled flag in the extension repository by its id.
 */
package com.pelvavo.mobile

import com.pelvavo.mobile.model.StudioExtension

internal suspend fun AppViewModel.applyExtensionEnabled(extension: StudioExtension, enabled: Boolean) {
    extensionRepository.setEnabled(extension.id, enabled)
}
