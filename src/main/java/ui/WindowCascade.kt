package ui

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition

/**
 * Cascades newly-opened windows down-right from the top-left of the primary
 * monitor's usable area, so several opening at once never stack exactly on
 * top of each other.
 *
 * Counts only windows opened while the app is running; the offset wraps
 * back to zero once the next step would no longer leave room for a window
 * of the requested size inside the usable area.
 */
internal object WindowCascade {
    private const val STEP_PX = 32
    private const val MARGIN_PX = 40

    private var next = 0

    /**
     * Synchronized so concurrent callers each get their own step.
     */
    @Synchronized
    fun nextPosition(size: DpSize): WindowPosition {
        val area = primaryUsableArea()
        // 1280x720 area, 800x600 window: min(440, 80) / 32 = 2 steps, so offsets 40, 72, 104.
        val maxStep = ((minOf(
            area.width - MARGIN_PX - size.width.value,
            area.height - MARGIN_PX - size.height.value
        ) / STEP_PX).toInt()).coerceAtLeast(0)
        // Adding 1 keeps the divisor positive when nothing fits (maxStep 0).
        val step = (next++) % (maxStep + 1)
        val offset = MARGIN_PX + step * STEP_PX
        return WindowPosition.Absolute((area.x + offset).dp, (area.y + offset).dp)
    }
}
