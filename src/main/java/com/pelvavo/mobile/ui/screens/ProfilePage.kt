/*
 * Seven profile page values, with MAIN first, so MAIN has ordinal zero.
 */
package com.pelvavo.mobile.ui.screens

internal enum class ProfilePage { MAIN, SETTINGS, PRIVACY, ABOUT, KEYSTORE, BUILD, TERMINAL }
