package com.pelvavo.mobile.data

/** 签名配置，包含密钥别名与证书 SHA-256。 */
data class SigningProfile(
    val id: String,
    val name: String,
    val alias: String,
    val certificateSha256: String,
    val createdAt: Long,
)
