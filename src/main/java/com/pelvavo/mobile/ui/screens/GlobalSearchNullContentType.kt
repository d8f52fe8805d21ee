/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.pelvavo.mobile.ui.screens

object GlobalSearchNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
