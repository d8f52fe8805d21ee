/*
 * Groups four strings as one value with structural equality and destructuring.
 */
package com.pelvavo.mobile.ui.screens

internal data class Quadruple(
    val first: String,
    val second: String,
    val third: String,
    val fourth: String
)
