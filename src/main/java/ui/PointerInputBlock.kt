package ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.layout.LayoutCoordinates

/**
 * Context-menu row tracking. Watches events at the `Initial` pass and, on every secondary-button
 * press, records the row under the pointer (or `null` when no row is hit) in
 * [contextMenuRowSeqState].
 */
internal class PointerInputBlock(
	private val containerCoords: Array<LayoutCoordinates?>,
	private val partLayouts: HashMap<Pair<Long, Int>, PartLayout>,
	private val contextMenuRowSeqState: MutableState<Long?>,
) : suspend (PointerInputScope) -> Unit {
	override suspend fun invoke(scope: PointerInputScope) {
		scope.awaitPointerEventScope {
			while (true) {
				// The Initial pass sees the press before children handle it, and nothing here
				// consumes it.
				val event = awaitPointerEvent(PointerEventPass.Initial)
				if (event.type == PointerEventType.Press && event.buttons.isSecondaryPressed) {
					val seq = event.changes.firstOrNull()?.position?.let {
						hitTest(containerCoords, partLayouts, it)
					}?.seq
					// Written on every secondary press, including null on a miss, so an earlier
					// click's row never carries over.
					contextMenuRowSeqState.value = seq
				}
			}
		}
	}
}
