/*
 * Builds the scrollback view: a fixed-height, focusable box holding a bottom-anchored lazy list of
 * messages. The box's modifier chain hands the same coordinates array and part-layout map to the
 * coordinate setter and to the pointer, drag and keyboard handlers. The rows get that same map as
 * well. Together these let input on the box be matched to the text laid out in each row.
 */
package ui

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import data.IrcMessage
import data.WindowDisplaySettings
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the state that Content needs. The array and map are passed by reference, so a write by one
 * handler or row is seen by all the others.
 */
internal class ScrollbackContent(
    private val snappedHeight: Dp,
    private val scrollbackFocus: FocusRequester,
    private val containerCoords: Array<LayoutCoordinates?>,
    private val partLayouts: HashMap<Pair<Long, Int>, PartLayout>,
    private val contextMenuRowSeq: MutableState<Long?>,
    private val selectionState: ScrollbackSelectionState,
    private val coroutineScope: CoroutineScope,
    private val currentOnFocusInput: State<() -> Unit>,
    private val currentMessages: State<List<IrcMessage>>,
    private val timeFormat: java.text.SimpleDateFormat,
    private val textColor: Color,
    private val listState: LazyListState,
    private val reversedMessages: List<IrcMessage>,
    private val isMention: (String) -> Boolean,
    private val displaySettings: WindowDisplaySettings,
    private val lineHeightPx: Int,
    private val textStyle: TextStyle,
    private val selection: TextSelection?,
) {
    @Composable
    fun Content() {
        val modifier = Modifier
            .fillMaxWidth()
            .height(snappedHeight)
            .onGloballyPositioned(ContainerCoordsSetter(containerCoords))
            .pointerHoverIcon(PointerIcon.Text)
            .pointerInput(Unit, PointerInputBlock(containerCoords, partLayouts, contextMenuRowSeq))
            .pointerInput(Unit, DragHandler(scrollbackFocus, selectionState, coroutineScope, containerCoords, partLayouts, currentOnFocusInput))
            .onKeyEvent(KeyboardHandler(selectionState, coroutineScope, currentMessages, timeFormat, textColor, currentOnFocusInput))
            .focusRequester(scrollbackFocus)
            .focusable()

        Box(
            modifier = modifier,
            contentAlignment = androidx.compose.ui.Alignment.TopStart,
        ) {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 6.dp),
                state = listState,
                reverseLayout = true,
            ) {
                // With reverseLayout, index 0 sits at the bottom. A newest-first list puts the
                // latest message at the bottom, where the view starts.
                // Every row reports the same null content type, so any composed row can be reused
                // for any message.
                // Keying rows by message keeps scroll position and row state with the same message
                // when new ones arrive at index 0.
                items(
                    count = reversedMessages.size,
                    key = { index: Int -> MessageKey(reversedMessages[index]) },
                    contentType = { null },
                    itemContent = MessageItemContent(reversedMessages, timeFormat, textColor, isMention, displaySettings, lineHeightPx, partLayouts, textStyle, selection),
                )
            }
        }
    }
}
