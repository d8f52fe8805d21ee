/*
 * Stores build-protection settings and a list of signing profiles in private SharedPreferences,
 * and creates and removes the RSA keys behind those profiles in the Android keystore. load and
 * save turn the Lua DEVELOPMENT mode into STANDARD and the Java STANDARD mode into AGGRESSIVE, so
 * load never returns those two values. All profiles are kept as one JSON array string. Each
 * profile's id links it to the active-profile setting, and its alias links it to a keystore entry.
 * Creating, selecting and deleting a profile all change the active id by reading with load and
 * writing with save.
 */
package com.pelvavo.mobile.data

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Date
import java.util.UUID
import javax.security.auth.x500.X500Principal
import org.json.JSONArray
import org.json.JSONObject

class BuildSecurityStore(context: Context) {
    private val preferences: SharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * An unknown stored name falls back to the default without being rewritten. A stored
     * DEVELOPMENT or STANDARD value is replaced, and the replacement is written back at once.
     */
    fun load(): BuildSecurityConfig {
        val lua = runCatching {
            LuaProtectionMode.valueOf(preferences.getString(KEY_LUA_PROTECTION, LuaProtectionMode.STANDARD.name)
                ?: LuaProtectionMode.STANDARD.name)
        }.getOrDefault(LuaProtectionMode.STANDARD).takeUnless { it == LuaProtectionMode.DEVELOPMENT }
            ?: LuaProtectionMode.STANDARD.also {
                preferences.edit().putString(KEY_LUA_PROTECTION, it.name).apply()
            }
        val java = runCatching {
            JavaProtectionMode.valueOf(preferences.getString(KEY_JAVA_PROTECTION, JavaProtectionMode.AGGRESSIVE.name)
                ?: JavaProtectionMode.AGGRESSIVE.name)
        }.getOrDefault(JavaProtectionMode.AGGRESSIVE).takeUnless { it == JavaProtectionMode.STANDARD }
            ?: JavaProtectionMode.AGGRESSIVE.also {
                preferences.edit().putString(KEY_JAVA_PROTECTION, it.name).apply()
            }
        // The signing profile id is returned as stored; it is not checked against the profile list
        // here.
        return BuildSecurityConfig(
            lua,
            java,
            preferences.getString(KEY_SIGNING_PROFILE, null)
        )
    }

    /**
     * Applies the same replacement as load before writing, so saving DEVELOPMENT for Lua stores
     * STANDARD.
     */
    fun save(config: BuildSecurityConfig) {
        val lua = config.luaProtection.takeUnless { it == LuaProtectionMode.DEVELOPMENT }
            ?: LuaProtectionMode.STANDARD
        val java = config.javaProtection.takeUnless { it == JavaProtectionMode.STANDARD }
            ?: JavaProtectionMode.AGGRESSIVE
        preferences.edit()
            .putString(KEY_LUA_PROTECTION, lua.name)
            .putString(KEY_JAVA_PROTECTION, java.name)
            .putString(KEY_SIGNING_PROFILE, config.signingProfileId)
            .apply()
    }

    /**
     * One missing field or malformed entry makes the whole result empty, not partial; a missing
     * createdAt reads as 0.
     */
    fun signingProfiles(): List<SigningProfile> = runCatching {
        val array = JSONArray(preferences.getString(KEY_SIGNING_PROFILES, "[]"))
        List(array.length()) { index ->
            val item = array.getJSONObject(index)
            SigningProfile(item.getString("id"), item.getString("name"), item.getString("alias"), item.getString("certificateSha256"), item.optLong("createdAt"))
        }
    }.getOrDefault(emptyList())

    fun createSigningProfile(name: String): SigningProfile {
        // Example: "  My key  " becomes "My key"; a blank name gets a fixed default; longer names
        // are cut to 40 characters.
        val safeName = name.trim().ifBlank { "发布签名" }.take(40)
        val id = UUID.randomUUID().toString()
        // The UUID without hyphens adds 32 hex characters, giving each profile its own keystore
        // alias.
        val profileAlias = "calnevia_signing_${id.replace("-", "")}"
        val now = System.currentTimeMillis()
        val keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, ANDROID_KEYSTORE)
        // Builds a 2048-bit RSA sign/verify key. The serial number is the creation time in
        // milliseconds, and validity runs from one day before creation to about 30 years after it.
        keyPairGenerator.initialize(
            KeyGenParameterSpec.Builder(
                profileAlias,
                KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
            )
                .setKeySize(2048)
                .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                .setCertificateSubject(X500Principal("CN=${escapeRdnValue(safeName)}"))
                .setCertificateSerialNumber(BigInteger.valueOf(now))
                .setCertificateNotBefore(Date(now - ONE_DAY_MILLIS))
                .setCertificateNotAfter(Date(now + KEY_VALIDITY_MILLIS))
                .build()
        )
        keyPairGenerator.generateKeyPair()
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        // If the keystore holds no certificate for the new alias, this throws before anything is
        // added to the profile list.
        val certificate = keyStore.getCertificate(profileAlias) ?: error("签名证书创建失败")
        // The SHA-256 of the encoded certificate gives 32 bytes, printed as two lowercase hex
        // digits each: 64 characters.
        val fingerprint = MessageDigest.getInstance("SHA-256")
            .digest(certificate.encoded)
            .joinToString("") { "%02x".format(it) }
        val profile = SigningProfile(id, safeName, profileAlias, fingerprint, now)
        // The key already exists in the keystore before the profile is listed.
        saveProfiles(signingProfiles() + profile)
        // The new profile becomes active only when none is active; an existing choice is kept.
        if (load().signingProfileId == null) save(load().copy(signingProfileId = profile.id))
        return profile
    }

    /**
     * Passing null clears the selection; an unknown id throws before anything changes.
     */
    fun setActiveSigningProfile(profileId: String?) {
        if (profileId != null && signingProfiles().none { it.id == profileId }) {
            throw IllegalArgumentException("签名配置不存在")
        }
        save(load().copy(signingProfileId = profileId))
    }

    fun deleteSigningProfile(profileId: String): Boolean {
        // For an unknown id, this returns false and changes nothing.
        val profile = signingProfiles().firstOrNull { it.id == profileId } ?: return false
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        // A missing keystore alias is skipped, so the list is still cleaned up.
        if (keyStore.containsAlias(profile.alias)) keyStore.deleteEntry(profile.alias)
        saveProfiles(signingProfiles().filterNot { it.id == profileId })
        // The active selection is cleared only if the deleted profile was the active one.
        if (load().signingProfileId == profileId) {
            save(load().copy(signingProfileId = null))
        }
        return true
    }

    /**
     * Falls back to DEFAULT_SIGNING_ALIAS when no profile is active or the stored id matches no
     * listed profile.
     */
    fun activeSigningAlias(): String = signingProfiles().firstOrNull { it.id == load().signingProfileId }?.alias ?: DEFAULT_SIGNING_ALIAS

    /**
     * Puts a backslash before distinguished-name special characters anywhere in the name, before a
     * leading '#' or space, and before a trailing space. Example: "#a,b " becomes "\#a\,b\ ".
     */
    private fun escapeRdnValue(value: String): String {
        val escaped = StringBuilder()
        value.forEachIndexed { index, char ->
            if (char in ",+\"\\<>;=" || (index == 0 && (char == '#' || char == ' ')) ||
                (index == value.lastIndex && char == ' ')
            ) escaped.append('\\')
            escaped.append(char)
        }
        return escaped.toString()
    }

    /**
     * Overwrites the whole stored array, so callers must pass the complete list.
     */
    private fun saveProfiles(profiles: List<SigningProfile>) {
        val array = JSONArray()
        profiles.forEach { profile ->
            array.put(JSONObject().put("id", profile.id).put("name", profile.name).put("alias", profile.alias)
                .put("certificateSha256", profile.certificateSha256).put("createdAt", profile.createdAt))
        }
        preferences.edit().putString(KEY_SIGNING_PROFILES, array.toString()).apply()
    }

    private companion object {
        const val PREFERENCES_NAME = "calnevia_build_security"
        const val KEY_LUA_PROTECTION = "lua_protection"
        const val KEY_JAVA_PROTECTION = "java_protection"
        const val KEY_SIGNING_PROFILE = "signing_profile"
        const val KEY_SIGNING_PROFILES = "signing_profiles"
        const val DEFAULT_SIGNING_ALIAS = "calnevia_generated_app_signing_v1"
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        /**
         * 30 years of 365 days, which is 946,080,000,000 ms; leap days are not counted.
         */
        const val KEY_VALIDITY_MILLIS = 1000L * 60 * 60 * 24 * 365 * 30
        const val ONE_DAY_MILLIS = 1000L * 60 * 60 * 24
    }
}
