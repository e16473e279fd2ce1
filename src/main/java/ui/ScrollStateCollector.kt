/*
 * Collects scroll snapshots and updates stickToBottom during a scroll and on the first snapshot
 * after a scroll stops, leaving it alone while the list is idle.
 */
package ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

internal class ScrollStateCollector(
    private val stickToBottomThresholdPx: Float,
    private val stickToBottom: MutableState<Boolean>,
) : FlowCollector<Triple<Boolean, Int, Int>> {
    private var wasScrolling = false

    override suspend fun emit(value: Triple<Boolean, Int, Int>) {
        val (scrolling, firstIndex, offset) = value
        // Only re-evaluate stickiness while scrolling or right after it stopped
        if (scrolling || wasScrolling) {
            // For example, with a threshold of 10, index 0 at offset 8 counts as at bottom and
            // offset 12 does not.
            val atBottom = firstIndex == 0 &&
                offset <= stickToBottomThresholdPx
            stickToBottom.value = atBottom
        }
        wasScrolling = scrolling
    }
}
