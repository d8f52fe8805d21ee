package com.pelvavo.mobile.ui.screens

import kotlin.Function1

/** Default `contentType` for `items`: every item has no content type. */
object NullContentType : Function1<Any?, Nothing?> {
    /**
     * Returning null for every item puts all items in one shared content type.
     * Gives every item the same null content type.
     */
    override fun invoke(value: Any?): Nothing? = null
}
