package com.pelvavo.mobile.ui.screens

import kotlin.Function1

/** Maps an item index to its content type for `items(contentType = ...)`. */
class ItemContentTypeFunction(
    private val contentType: Function1<Any, Any?>,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    /**
     * Index must be within items, or it throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
