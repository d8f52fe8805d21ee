package com.pelvavo.mobile

import com.pelvavo.mobile.data.AiConversationHistory
import com.pelvavo.mobile.data.AiSkillBook
import com.pelvavo.mobile.data.BuildSecurityConfig
import com.pelvavo.mobile.model.StudioExtension

/**
 * Private to this file, so only code here can create or read it.
 */
internal data class LocalStartupState(
    val codexHistory: AiConversationHistory,
    val installedExtensions: List<StudioExtension>,
    val skillBooks: List<AiSkillBook>,
    val buildSecurityConfig: BuildSecurityConfig
)
