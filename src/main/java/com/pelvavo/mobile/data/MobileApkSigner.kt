/*
 * Signs APK files with an RSA key held in the Android Keystore and reports the SHA-256 fingerprint
 * of that key's certificate. Both public methods go through signingMaterial. It reads the alias
 * from BuildSecurityStore and creates the key pair, with a self-signed certificate, the first time
 * that alias is missing. Later calls reuse the stored entry, so signing and fingerprinting see the
 * same key until the alias changes.
 */
package com.pelvavo.mobile.data

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.android.apksig.ApkSigner
import java.io.File
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.Date
import javax.security.auth.x500.X500Principal

object MobileApkSigner {
    private const val ANDROID_KEYSTORE = "AndroidKeyStore"
    private const val KEY_ALIAS = "calnevia_generated_app_signing_v1"
    /**
     * About 30 years (30 × 365 days, ignoring leap days) added to the creation time to give the
     * certificate's end date.
     */
    private const val KEY_VALIDITY_MILLIS = 30L * 365L * 24L * 60L * 60L * 1_000L
    private const val ONE_DAY_MILLIS = 24L * 60L * 60L * 1_000L

    /**
     * Signs input into output with v1, v2 and v3 schemes, with the keystore key only.
     */
    fun sign(context: Context, input: File, output: File) {
        // The key is loaded or created first, so any keystore failure shows up here as
        // IllegalStateException before apksig touches either file.
        val material = signingMaterial(context)
        val signerConfig = ApkSigner.SignerConfig.Builder(
            "calnevia",
            material.privateKey,
            listOf(material.certificate),
        ).build()
        // apksig receives minimum SDK 26 for choosing its signature algorithms. v4 is off, so no
        // separate .idsig file is produced next to the output.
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
        // Each byte becomes two lowercase hex digits, so the 32-byte SHA-256 of the DER-encoded
        // certificate gives a 64-character string.
        return digest.joinToString(separator = "") { byte -> "%02x".format(byte) }
    }

    private fun signingMaterial(context: Context): SigningMaterial {
        // Every failure while loading the keystore, generating the key or reading the entry is
        // rethrown as IllegalStateException with the original as its cause. This includes the cast
        // below.
        return runCatching {
            val alias = BuildSecurityStore(context).activeSigningAlias()
            val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
            // A key is generated only when the alias is absent, so an existing key and certificate
            // are never replaced here.
            if (!keyStore.containsAlias(alias)) {
                val notBefore = System.currentTimeMillis()
                val generator = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_RSA,
                    ANDROID_KEYSTORE,
                )
                // The serial number is the creation time in milliseconds, and validity starts one
                // day before it. For example, created at t, the certificate runs from t −
                // 86,400,000 ms to t + KEY_VALIDITY_MILLIS.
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
            // A non-private-key entry makes this cast throw, which fails the signing below.
            val entry = keyStore.getEntry(alias, null) as KeyStore.PrivateKeyEntry
            SigningMaterial(entry.privateKey, entry.certificate as X509Certificate)
        }.getOrElse { error ->
            throw IllegalStateException("Android Keystore 签名密钥不可用", error)
        }
    }

    /**
     * Private key and certificate taken from one keystore entry and kept together, so the signer
     * config and the fingerprint always use a matching pair.
     */
    private data class SigningMaterial(
        val privateKey: PrivateKey,
        val certificate: X509Certificate,
    )
}
