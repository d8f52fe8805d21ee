/*
 * Captcha value pairing a token with its question text, both kept as plain strings.
 */
package com.pelvavo.mobile.data

data class CalneViaCaptcha(
    val token: String,
    val question: String
)
