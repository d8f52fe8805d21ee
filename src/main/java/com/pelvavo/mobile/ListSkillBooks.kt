/*
 * Suspending callable that returns the AI skill books held by the view model's skill book
 * repository.
 */
package com.pelvavo.mobile

import com.pelvavo.mobile.data.AiSkillBook

internal class ListSkillBooks(private val viewModel: AppViewModel) {
    suspend operator fun invoke(): List<AiSkillBook> {
        return viewModel.skillBookRepository.list()
    }
}
