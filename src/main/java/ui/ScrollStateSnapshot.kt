/*
 * Captures the list's scroll-in-progress flag, first visible index and its scroll offset as one
 * Triple, in that order.
 */
package ui

import androidx.compose.foundation.lazy.LazyListState

internal class ScrollStateSnapshot(
    val listState: LazyListState,
) : () -> Triple<Boolean, Int, Int> {
    override fun invoke(): Triple<Boolean, Int, Int> {
        return Triple(
            listState.isScrollInProgress,
            listState.firstVisibleItemIndex,
            listState.firstVisibleItemScrollOffset,
        )
    }
}
