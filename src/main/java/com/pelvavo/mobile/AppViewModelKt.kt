/*
 * Summarises which build security settings differ between two configs as one notice string.
 */
@file:JvmName("AppViewModelKt")

package com.pelvavo.mobile

import com.pelvavo.mobile.data.BuildSecurityConfig

fun buildSecurityChangeMessage(
    previous: BuildSecurityConfig,
    current: BuildSecurityConfig
): String = buildList {
    // Each changed field adds one sentence, joined by full-width semicolons; with no changes the
    // blank join falls back to the generic saved message.
    if (previous.javaProtection != current.javaProtection) add("Java 保护模式已切换为${current.javaProtection.displayName}")
    if (previous.luaProtection != current.luaProtection) add("Lua 打包模式已切换为${current.luaProtection.displayName}")
    if (previous.signingProfileId != current.signingProfileId) add("签名配置已更新")
}.joinToString("；").ifBlank { "构建安全设置已保存" }
