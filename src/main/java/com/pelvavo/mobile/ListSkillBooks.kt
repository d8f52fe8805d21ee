package com.pelvavo.mobile

import com.pelvavo.mobile.data.AiSkillBook

private class ListSkillBooks(private val viewModel: AppViewModel) {
    suspend operator fun invoke(): List<AiSkillBook> {
        // Delegates to the skill book repository; order is whatever it returns.
        return viewModel.skillBookRepository.list()
    }
}
