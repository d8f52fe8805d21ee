package com.pelvavo.mobile

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.pelvavo.mobile.data.BuildSecurityConfig
import com.pelvavo.mobile.data.BuildSecurityStore
import com.pelvavo.mobile.data.JavaProtectionMode
import com.pelvavo.mobile.data.LuaProtectionMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The build security store's rules (modes kept out of release builds, bad stored values) and the saved message. */
@RunWith(RobolectricTestRunner::class)
class BuildSecurityRulesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The same preferences file the store uses, so raw values can be written past its rules.
     */
    private val preferences = context.getSharedPreferences("calnevia_build_security", Context.MODE_PRIVATE)

    @Test
    fun storeCoercesDisallowedAndUnreadableValues() {
        val store = BuildSecurityStore(context)
        store.save(BuildSecurityConfig(LuaProtectionMode.DEVELOPMENT, JavaProtectionMode.STANDARD, "p"))
        // DEVELOPMENT for Lua reads back as STANDARD and STANDARD for Java as AGGRESSIVE, while
        // the profile id "p" passes through unchanged.
        assertEquals(BuildSecurityConfig(LuaProtectionMode.STANDARD, JavaProtectionMode.AGGRESSIVE, "p"), store.load())

        // "BOGUS" is no Lua mode and falls back to STANDARD; "NONE" is kept for Java.
        preferences.edit().putString("lua_protection", "BOGUS").putString("java_protection", "NONE")
            .putString("signing_profiles", "[{\"id\":\"x\"}]").commit()
        assertEquals(BuildSecurityConfig(LuaProtectionMode.STANDARD, JavaProtectionMode.NONE, "p"), store.load())
        // A malformed profile list reads as empty, so the stored active id falls back to the default alias.
        assertEquals(emptyList<Any>(), store.signingProfiles())
        assertEquals("calnevia_generated_app_signing_v1", store.activeSigningAlias())
        // An unknown profile id gives false rather than an error.
        assertFalse(store.deleteSigningProfile("x"))
        val unknown = assertThrows(IllegalArgumentException::class.java) { store.setActiveSigningProfile("missing") }
        assertEquals("签名配置不存在", unknown.message)
        // The failed selection leaves the stored profile id as it was.
        assertEquals("p", store.load().signingProfileId)
    }

    @Test
    fun changeMessageNamesEachChangedField() {
        val before = BuildSecurityConfig()
        // With nothing changed, only the generic saved message is returned.
        assertEquals("构建安全设置已保存", buildSecurityChangeMessage(before, before))
        assertEquals(
            "Java 保护模式已切换为不处理；Lua 打包模式已切换为明文开发；签名配置已更新",
            buildSecurityChangeMessage(before, BuildSecurityConfig(LuaProtectionMode.DEVELOPMENT, JavaProtectionMode.NONE, "p")),
        )
    }
}
