/*
 * Comparator ordering projects newest first, by passing right before left to compareValues on
 * updatedAt.
 */
package com.pelvavo.mobile.data

import com.pelvavo.mobile.model.LuaProject

private class UpdatedAtDescending : Comparator<LuaProject> {
    override fun compare(left: LuaProject, right: LuaProject): Int = compareValues(right.updatedAt, left.updatedAt)

}
