/*
 * A titled root View plus optional views keyed by string.
 */
package com.pelvavo.mobile.runtime

import android.view.View

data class AndLuaPreviewContent(
    val title: String,
    val root: View,
    val views: Map<String, View> = emptyMap(),
)
