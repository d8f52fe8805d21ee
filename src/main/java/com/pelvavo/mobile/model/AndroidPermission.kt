/*
 * Describes one Android permission by its manifest name, display label and group.
 */
package com.pelvavo.mobile.model

data class AndroidPermission(
    val manifestName: String,
    val label: String,
    val group: String,
)
