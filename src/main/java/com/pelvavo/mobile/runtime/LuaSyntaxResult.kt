/*
 * Holds a syntax check's success flag and optional diagnostic.
 */
package com.pelvavo.mobile.runtime

data class LuaSyntaxResult(
    val success: Boolean,
    val diagnostic: LuaDiagnostic? = null,
)
