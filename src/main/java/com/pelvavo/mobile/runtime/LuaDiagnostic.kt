/*
 * One Lua error location, with an optional line number.
 */
package com.pelvavo.mobile.runtime

import java.io.File

data class LuaDiagnostic(val file: File, val line: Int?, val message: String)
