package com.pelvavo.mobile

import com.pelvavo.mobile.data.AiConversationHistory
import com.pelvavo.mobile.data.AiSkillBook
import com.pelvavo.mobile.data.BuildSecurityConfig
import com.pelvavo.mobile.model.StudioExtension

/**
 * Private to this file, so only code here can create or read it.
 */
private data class LocalStartupState(
    val aiHistory: AiConversationHistory,
    val extensions: List<StudioExtension>,
    val skillBooks: List<AiSkillBook>,
    val buildSecurity: BuildSecurityConfig
)
