/*
 * Lists six token kinds: both braces, equals, separator, value, end.
 */
package com.pelvavo.mobile.runtime

internal enum class AndLuaTokenKind {
    LEFT_BRACE,
    RIGHT_BRACE,
    EQUALS,
    SEPARATOR,
    VALUE,
    END
}
