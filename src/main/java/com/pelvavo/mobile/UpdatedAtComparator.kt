/*
 * Sorts conversations newest first: swapping the arguments puts later updatedAt values earlier.
 */
package com.pelvavo.mobile

import com.pelvavo.mobile.data.AiConversation

class UpdatedAtComparator : Comparator<AiConversation> {
    override fun compare(left: AiConversation, right: AiConversation): Int = compareValues(right.updatedAt, left.updatedAt)
}
