/*
 * Sets the line gap to the box's max height minus snappedHeight, in dp, and does nothing when
 * lineGap is null.
 */
package ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.ui.unit.dp

internal class LineGapHeightUpdater(
    private val lineGap: LineGap?,
    private val boxWithConstraints: BoxWithConstraintsScope,
    private val snappedHeight: Float,
) : () -> Unit {
    override fun invoke() {
        if (lineGap != null) lineGap.gap = (boxWithConstraints.maxHeight.value - snappedHeight).dp
    }
}
