/*
 * Predicate that keeps only extensions whose available flag is set.
 */
package com.pelvavo.mobile.ui

import com.pelvavo.mobile.model.StudioExtension

internal object AvailableProjectLanguagesSelector : (StudioExtension) -> Boolean {
    override fun invoke(extension: StudioExtension): Boolean = extension.available
}
