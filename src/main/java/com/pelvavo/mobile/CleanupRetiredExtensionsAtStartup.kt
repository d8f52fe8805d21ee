/*
 * Hands retired-extension cleanup entirely to the extension repository and adds nothing of its
 * own.
 */
package com.pelvavo.mobile

fun AppViewModel.cleanupRetiredExtensionsAtStartup() {
        extensionRepository.cleanupRetiredExtensions()
    }
