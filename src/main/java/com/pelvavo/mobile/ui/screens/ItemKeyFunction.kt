package com.pelvavo.mobile.ui.screens

import kotlin.Function1

/** Maps an item index to its key for `items(key = ...)`. */
class ItemKeyFunction(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : Function1<Int, Any> {
    /**
     * Index must be within items, or it throws; keys must be unique across items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
