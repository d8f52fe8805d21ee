/*
 * One parsed layout table, with its view type, its named string properties and its nested child
 * tables.
 */
package com.pelvavo.mobile.runtime

data class AndLuaLayoutNode(
    val type: String,
    val properties: Map<String, String>,
    val children: List<AndLuaLayoutNode>,
)
