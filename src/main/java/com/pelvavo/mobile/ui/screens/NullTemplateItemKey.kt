/*
 * Key function that returns null for every template string it receives.
 */
package com.pelvavo.mobile.ui.screens

object NullTemplateItemKey : Function1<String, Nothing?> {
    override fun invoke(it: String): Nothing? = null
}
