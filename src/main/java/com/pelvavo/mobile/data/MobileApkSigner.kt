package com.pelvavo.mobile.data

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.android.apksig.ApkSigner
import java.io.File
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Date
import javax.security.auth.x500.X500Principal

object MobileApkSigner {
    private const val ANDROID_KEYSTORE = "AndroidKeyStore"
    private const val KEY_ALIAS = "calnevia_generated_app_signing_v1"
    /**
     * About 30 years, counted as 10,950 days of 86,400,000 ms each, which is 946,080,000,000 ms.
     * Leap days are ignored.
     */
    private const val KEY_VALIDITY_MILLIS = 30L * 365L * 24L * 60L * 60L * 1_000L
    private const val ONE_DAY_MILLIS = 24L * 60L * 60L * 1_000L
    private const val CERT_ASSET = "runtime/testkey.x509.pem"
    private const val KEY_ASSET = "runtime/testkey.pk8"

    /**
     * Signs input into output with v1, v2 and v3 schemes. Both the keystore key and the bundled
     * fallback use the same signer name.
     */
    fun sign(context: Context, input: File, output: File) {
        val material = signingMaterial(context)
        val signerConfig = ApkSigner.SignerConfig.Builder(
            "calnevia",
            material.privateKey,
            listOf(material.certificate),
        ).build()
        // Min SDK 26 tells apksig which platform versions the signatures must verify on. v4 stays
        // off, so no separate signature file is produced.
        ApkSigner.Builder(listOf(signerConfig))
            .setInputApk(input)
            .setOutputApk(output)
            .setMinSdkVersion(26)
            .setV1SigningEnabled(true)
            .setV2SigningEnabled(true)
            .setV3SigningEnabled(true)
            .setV4SigningEnabled(false)
            .build()
            .sign()
    }

    fun certificateSha256(context: Context): String {
        val certificate = signingMaterial(context).certificate
        val digest = MessageDigest.getInstance("SHA-256").digest(certificate.encoded)
        // Each of the 32 digest bytes becomes two lowercase hex digits, giving 64 characters with
        // no separators.
        return digest.joinToString(separator = "") { byte -> "%02x".format(byte) }
    }

    private fun signingMaterial(context: Context): SigningMaterial {
        return runCatching {
            val alias = BuildSecurityStore(context).activeSigningAlias()
            val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
            // The key is generated only when the alias is absent. Later builds reuse it, so
            // updates of installed apps keep a matching signer.
            if (!keyStore.containsAlias(alias)) {
                val notBefore = System.currentTimeMillis()
                val generator = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_RSA,
                    ANDROID_KEYSTORE,
                )
                generator.initialize(
                    KeyGenParameterSpec.Builder(
                        alias,
                        KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
                    )
                        .setKeySize(2048)
                        .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                        .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                        .setCertificateSubject(X500Principal("CN=CalneVia Studio Generated Apps"))
                        .setCertificateSerialNumber(BigInteger.valueOf(notBefore))
                        .setCertificateNotBefore(Date(notBefore - ONE_DAY_MILLIS))
                        .setCertificateNotAfter(Date(notBefore + KEY_VALIDITY_MILLIS))
                        .build(),
                )
                generator.generateKeyPair()
            }
            // A non-private-key entry makes this cast throw, which sends control to the fallback
            // below.
            val entry = keyStore.getEntry(alias, null) as KeyStore.PrivateKeyEntry
            SigningMaterial(entry.privateKey, entry.certificate as X509Certificate)
        }.getOrElse { error ->
            runCatching { testSigningMaterial() }.getOrElse {
                throw IllegalStateException("Android Keystore 签名密钥不可用", error)
            }
        }
    }

    /**
     * Fallback signing identity loaded from the bundled test key resources,
     * used when the Android Keystore key cannot be obtained.
     */
    private fun testSigningMaterial(): SigningMaterial {
        val classLoader = MobileApkSigner::class.java.classLoader
            ?: throw IllegalArgumentException("测试类加载器不可用")
        // The key resource must hold a DER-encoded PKCS#8 RSA key.
        val privateKeyBytes = classLoader.getResourceAsStream(KEY_ASSET)?.use { it.readBytes() }
            ?: throw IllegalArgumentException("测试签名私钥不存在")
        val privateKey = KeyFactory.getInstance("RSA")
            .generatePrivate(PKCS8EncodedKeySpec(privateKeyBytes))
        val certificatePem = classLoader.getResourceAsStream(CERT_ASSET)
            ?.use { String(it.readBytes(), Charsets.US_ASCII) }
            ?: throw IllegalArgumentException("测试签名证书不存在")
        // Only the text between the first BEGIN and END markers is decoded, with all whitespace
        // removed.
        val der = Base64.decode(
            certificatePem
                .substringAfter("-----BEGIN CERTIFICATE-----")
                .substringBefore("-----END CERTIFICATE-----")
                .replace(Regex("\\s"), ""),
            Base64.DEFAULT,
        )
        val certificate = CertificateFactory.getInstance("X.509")
            .generateCertificate(der.inputStream()) as X509Certificate
        return SigningMaterial(privateKey, certificate)
    }

    private data class SigningMaterial(
        val privateKey: PrivateKey,
        val certificate: X509Certificate,
    )
}
