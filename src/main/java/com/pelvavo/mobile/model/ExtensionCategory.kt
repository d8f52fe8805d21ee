/*
 * Enumerates extension categories, each with a Chinese displayName string.
 */
package com.pelvavo.mobile.model

enum class ExtensionCategory(val displayName: String) {
    LANGUAGE("语言"),
    TOOLCHAIN("构建工具"),
    ENVIRONMENT("运行环境"),
    SOURCE_CONTROL("源代码管理"),
    AI("AI"),
    THEME("主题"),
    TEMPLATE("模板"),
}
