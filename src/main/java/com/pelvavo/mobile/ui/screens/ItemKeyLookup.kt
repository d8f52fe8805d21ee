/*
 * Turns an item key function into an index lookup; indices outside the list throw.
 */
package com.pelvavo.mobile.ui.screens

import com.pelvavo.mobile.data.SigningProfile

internal class ItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<SigningProfile>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
