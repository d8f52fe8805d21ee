package com.pelvavo.mobile.ui.screens

// Default per-item lambda for lazy lists: always yields null.
internal object NullItemKey : (Any?) -> Nothing? {
    /**
     * Ignores its argument, so every item maps to the same null value.
     */
    override fun invoke(item: Any?): Nothing? = null
}
