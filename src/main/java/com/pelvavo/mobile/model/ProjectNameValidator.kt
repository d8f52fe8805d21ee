/*
 * Validates project and package names, returning a Chinese error message, or null when valid.
 */
package com.pelvavo.mobile.model

object ProjectNameValidator {
    /**
     * Names are 1 to 32 characters long and cannot start with a digit, underscore or hyphen.
     */
    private val projectNamePattern = Regex("^[A-Za-z一-鿿][A-Za-z0-9_\\-一-鿿]{0,31}$")
    /**
     * Needs at least two lowercase segments, so "hello" fails and "com.example.hello" passes.
     */
    private val packagePattern = Regex("^[a-z][a-z0-9_]*(\\.[a-z][a-z0-9_]*)+$")

    fun projectNameError(value: String): String? {
        if (value.isBlank()) return "请输入项目名称"
        if (!projectNamePattern.matches(value)) return "名称需以字母或中文开头，只能包含中文、字母、数字、下划线或短横线"
        return null
    }

    fun packageNameError(value: String): String? {
        if (value.isBlank()) return "请输入包名"
        if (!packagePattern.matches(value)) return "包名格式示例：com.example.hello"
        return null
    }
}
