/*
 * Uninstalls an extension by id and returns the repository's Boolean result.
 */
package com.pelvavo.mobile

import com.pelvavo.mobile.model.StudioExtension

internal fun AppViewModel.uninstallExtensionAction(extension: StudioExtension): Boolean =
    extensionRepository.uninstall(extension.id)
