package ui

import androidx.compose.foundation.ContextMenuItem
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import data.IrcMessage
import java.text.SimpleDateFormat
import kotlinx.coroutines.CoroutineScope

/**
 * Produces the context-menu items:
 *
 *  - **Copy** when an active selection exists.
 *  - **Copy line** *instead* of "Copy" when no selection exists but a right-click landed on a
 *    row (copies that row).
 *  - **Select all** always.
 *
 * "Copy line" uses the row recorded at the secondary press (contextMenuRowSeqState), not a hit
 * test run when the item is clicked.
 */
internal class ContextMenuItemsProvider(
	private val selectionState: ScrollbackSelectionState,
	private val contextMenuRowSeqState: MutableState<Long?>,
	private val coroutineScope: CoroutineScope,
	private val currentMessagesState: State<List<IrcMessage>>,
	private val timeFormat: SimpleDateFormat,
	private val textColor: Color,
) : () -> List<ContextMenuItem> {
	override fun invoke(): List<ContextMenuItem> = buildList {
		// Read once while the menu is built, so the Copy line action keeps this row even if a
		// later press changes the state.
		val rowSeq = contextMenuRowSeqState.value
		// An active selection wins, so Copy line is never offered alongside Copy.
		if (selectionState.selection != null) {
			add(ContextMenuItem("Copy") {
				copySelection(
					selectionState,
					coroutineScope,
					currentMessagesState,
					timeFormat,
					textColor,
				)
			})
		} else if (rowSeq != null) {
			add(ContextMenuItem("Copy line") {
				copyRow(
					coroutineScope,
					currentMessagesState,
					timeFormat,
					textColor,
					rowSeq,
				)
			})
		}
		// Added unconditionally, so the returned list is never empty.
		add(ContextMenuItem("Select all") {
			selectAll(selectionState, currentMessagesState, textColor)
		})
	}
}
