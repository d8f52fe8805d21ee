package com.pelvavo.mobile.ui.screens

/**
 * Gives every item the same null content type.
 */
private object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
