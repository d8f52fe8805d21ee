package com.pelvavo.mobile

import com.pelvavo.mobile.data.AiConversationHistory
import com.pelvavo.mobile.data.AiSkillBook
import com.pelvavo.mobile.data.BuildSecurityConfig
import com.pelvavo.mobile.model.StudioExtension

/**
 * Internal to the module: buildLocalStartupState creates it and AppViewModel reads it once at start-up.
 */
internal data class LocalStartupState(
    val codexHistory: AiConversationHistory,
    val installedExtensions: List<StudioExtension>,
    val skillBooks: List<AiSkillBook>,
    val buildSecurityConfig: BuildSecurityConfig
)
