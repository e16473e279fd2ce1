/*
 * Returns the layout info of the first visible item in the list, or null when no item is visible.
 */
package ui

import androidx.compose.foundation.lazy.LazyListState

internal class FirstVisibleItemInfo(
    private val listState: LazyListState,
) : () -> androidx.compose.foundation.lazy.LazyListItemInfo? {
    override fun invoke(): androidx.compose.foundation.lazy.LazyListItemInfo? {
        return listState.layoutInfo.visibleItemsInfo.firstOrNull()
    }
}
