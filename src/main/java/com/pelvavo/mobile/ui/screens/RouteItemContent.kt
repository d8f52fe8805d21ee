/*
 * Draws one row of an editable route list inside a lazy list: a single-line text field showing the
 * route at the given index, plus a delete icon button. Edits and deletions go to
 * RouteTextChangeHandler and RouteRemoveHandler, each built from the shared githubProxyRoutesState
 * and the row index.
 */
package com.pelvavo.mobile.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class RouteItemContent(
    private val items: List<String>,
    private val githubProxyRoutesState: MutableState<List<String>>
) {
    @Composable
    operator fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int
    ) {
        // The shown text comes from items, so index must lie within its bounds or this lookup
        // throws.
        val route = items[index]
        androidx.compose.foundation.layout.Row(
            modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start,
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
        ) {
            androidx.compose.material3.OutlinedTextField(
                value = route,
                onValueChange = remember(index) {
                    RouteTextChangeHandler(
                        githubProxyRoutesState = githubProxyRoutesState,
                        index = index
                    )
                },
                modifier = androidx.compose.ui.Modifier.weight(1f),
                singleLine = true,
                label = {
                    RouteFieldLabel(
                        index = index
                    )
                }
            )
            androidx.compose.material3.IconButton(
                onClick = remember(index) {
                    RouteRemoveHandler(
                        githubProxyRoutesState = githubProxyRoutesState,
                        index = index
                    )
                }
            ) { RouteDeleteIcon() }
        }
    }
}
