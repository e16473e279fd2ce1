/*
 * Tests ScrollbackContent's mouse and keyboard selection and its copy helpers on three fixed
 * messages. While composing, the content fills containerCoords and partLayouts with layout
 * coordinates keyed by (seq, part). hitTest turns a root point into a TextPos through these maps,
 * and a drag updates ScrollbackSelectionState. copySelection and copyRow then build plain text
 * from the same messages state and time format.
 */
package ui

import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.withKeyDown
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import data.IrcMessage
import data.MessageKind
import data.WindowDisplaySettings
import java.text.SimpleDateFormat
import java.util.TimeZone
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

@OptIn(ExperimentalTestApi::class)
class ScrollbackTest {
    /**
     * The copies below show these rows at 00:00, 00:01 and 00:02.
     */
    private val messages = listOf(
        IrcMessage(0, MessageKind.MESSAGE, "bob", "first line"),
        IrcMessage(60_000, MessageKind.SYSTEM, null, "second line"),
        IrcMessage(120_000, MessageKind.ACTION, "me", "waves"),
    )
    /**
     * A UTC zone keeps the HH:mm stamps the same on any machine.
     */
    private val timeFormat = SimpleDateFormat("HH:mm").apply { timeZone = TimeZone.getTimeZone("UTC") }
    private val white = Color.White
    private val messagesState = mutableStateOf(messages)
    /**
     * The copy helpers are called outside composition, so they get their own scope.
     */
    private val scope = CoroutineScope(Dispatchers.Default)

    @Test
    fun `hitTest finds the row under a point, a drag selects and the copies give each line as shown`() = runComposeUiTest {
        // A one-slot array that ScrollbackContent fills with the container's coordinates.
        val containerCoords = arrayOfNulls<LayoutCoordinates>(1)
        val partLayouts = HashMap<Pair<Long, Int>, PartLayout>()
        val selection = ScrollbackSelectionState()
        setContent {
            ScrollbackContent(
                300.dp, FocusRequester(), containerCoords, partLayouts, mutableStateOf(null), selection,
                rememberCoroutineScope(), mutableStateOf({}), messagesState, timeFormat, white, rememberLazyListState(),
                messages.asReversed(), { false }, WindowDisplaySettings(), 20, TextStyle(fontSize = 14.sp), selection.selection,
            ).Content()
        }
        waitForIdle()
        // This helper gives a root point dx pixels into a part and 5 px down, inside its first
        // line of text.
        fun at(seq: Long, part: Int, dx: Float) = partLayouts.getValue(seq to part).coords!!.positionInRoot() + Offset(dx, 5f)
        val (first, second, third) = messages.map { it.seq }

        // Half a pixel into part 1 of the second row resolves to offset 0.
        assertEquals(TextPos(second, 1, 0), hitTest(containerCoords, partLayouts, at(second, 1, 0.5f)))
        // A point near the bottom of the 300 dp box, below every row, hits nothing.
        assertEquals(null, hitTest(containerCoords, partLayouts, Offset(5f, 290f)))

        // The drag runs from 20 px into the first row's text to 40 px into the second row's.
        onRoot().performMouseInput { moveTo(at(first, 1, 20f)); press(); moveTo(at(second, 1, 40f)); release() }
        val sel = assertNotNull(selection.selection)
        assertEquals(first to second, sel.start.seq to sel.end.seq)
        val copied = copySelection(selection, scope, messagesState, timeFormat, white)
        assertEquals(2, copied.lines().size)
        // The end row was selected from its start, so its copy keeps the 8-character "[00:01] "
        // prefix plus text up to the end offset. The start row begins mid-text and has no prefix.
        assertEquals("[00:01] second line".substring(0, 8 + sel.end.offset), copied.lines()[1])
        assertEquals("first line".substring(sel.start.offset), copied.lines()[0])

        // copyRow formats an action as "* nick text" after the timestamp.
        assertEquals("[00:02] * me waves", copyRow(scope, messagesState, timeFormat, white, third))
        // Ctrl+A selects every row. The full copy gives each message its "<nick>", while the
        // system line has none.
        onRoot().performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.A) } }
        assertEquals(
            "[00:00] <bob> first line\n[00:01] second line\n[00:02] * me waves",
            copySelection(selection, scope, messagesState, timeFormat, white),
        )
    }
}
