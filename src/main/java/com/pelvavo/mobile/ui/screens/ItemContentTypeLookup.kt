/*
 * Adapts a per-item content-type function into an index lookup over a fixed signing profile list.
 */
package com.pelvavo.mobile.ui.screens

import com.pelvavo.mobile.data.SigningProfile

internal class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<SigningProfile>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
