/*
 * Orders project languages by their enum declaration order, earliest declared first.
 */
package com.pelvavo.mobile.data

import com.pelvavo.mobile.model.ProjectLanguage

internal object ProjectLanguageOrdinalComparator : Comparator<ProjectLanguage> {
    override fun compare(left: ProjectLanguage, right: ProjectLanguage): Int =
        compareValues(left.ordinal, right.ordinal)
}
