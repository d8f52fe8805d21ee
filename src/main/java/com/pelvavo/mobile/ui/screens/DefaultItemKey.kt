/*
 * Stateless singleton that maps any item, including null, to a null key.
 */
package com.pelvavo.mobile.ui.screens

internal object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
