/*
 * Draws one chat window for a buffer: a header that drags the undecorated window, the scrollback
 * with its context menu, an optional nick list for channels, a settings overlay and the input
 * line. Enter passes the input text to onCommand. Tab completion runs through completeNick, which
 * keeps a TabCompletionState between presses, and mentionMatcher decides which lines mention the
 * own nick. While stickToBottom is set, the scrollback follows the newest message.
 * WindowSettingsPanel shows the display controls and reports each change through a callback, so
 * the caller holds the settings.
 */
package ui

import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.FrameWindowScope
import data.ChannelBuffer
import data.ChannelUser
import data.MAX_FONT_SIZE
import data.MIN_FONT_SIZE
import data.WindowDisplaySettings
import data.isChannelName
import java.awt.MouseInfo
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseMotionAdapter
import java.text.SimpleDateFormat
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** The 16 mIRC colours, as (mIRC index, colour). */
val mircSwatches: List<Pair<Int, Color>> = listOf(
    0xFFFFFF, 0x000000, 0x00007F, 0x009300, 0xFF0000, 0x7F0000, 0x9C009C, 0xFC7F00,
    0xFFFF00, 0x00FC00, 0x009393, 0x00FFFF, 0x0000FC, 0xFF00FF, 0x7F7F7F, 0xD2D2D2,
).mapIndexed { index, rgb -> index to Color(0xFF000000 or rgb.toLong()) }

/** True for text that names [ownNick] as a whole word, case-insensitively; never without a nick. */
internal fun mentionMatcher(ownNick: String?): (String) -> Boolean {
    // With no nick nothing can match, so NeverMatches is returned.
    if (ownNick.isNullOrEmpty()) return NeverMatches
    // Characters that may appear in a nick. A match must not touch one on either side, so for nick
    // bob, "hi bob!" matches but "bobby" and "bob_" do not.
    val nickChars = """A-Za-z0-9_\-\[\]\\`^{}|"""
    // Regex.escape makes nick characters such as [ ] \ and | match literally.
    val regex = Regex("(?<![$nickChars])" + Regex.escape(ownNick) + "(?![$nickChars])", RegexOption.IGNORE_CASE)
    return { text -> regex.containsMatchIn(text) }
}

/**
 * The cursor is placed at the end of the joined text.
 */
internal fun appendToInput(value: TextFieldValue, text: String): TextFieldValue =
    (value.text + text).let { TextFieldValue(it, TextRange(it.length)) }

/**
 * Replaces the selection with the text and puts the cursor after it. For example, "abcd" with "bc"
 * selected and "X" inserted gives "aXd" with the cursor at 2.
 */
private fun insertIntoInput(value: TextFieldValue, text: String): TextFieldValue {
    val start = value.selection.min
    return TextFieldValue(value.text.replaceRange(start, value.selection.max, text), TextRange(start + text.length))
}

/**
 * One Tab press: with no cycle running, completes the word before the cursor to the first nick
 * that starts with it; while a cycle runs ([state]), replaces that word with the next match.
 * Null when nothing matches.
 */
internal fun completeNick(value: TextFieldValue, nicks: List<String>, state: TabCompletionState?): Pair<TextFieldValue, TabCompletionState>? {
    // A cycle goes on only while the cursor still sits where the previous completion left it; any
    // move starts a new completion.
    val next = if (state != null && value.selection.start == state.cursorAfter) {
        // Wraps from the last match back to the first.
        state.copy(index = (state.index + 1) % state.matches.size)
    } else {
        val cursor = value.selection.start
        // The word starts after the last space before the cursor, or at 0. With the cursor at 0
        // the word is empty and nothing completes.
        val wordStart = value.text.lastIndexOf(' ', cursor - 1) + 1
        val word = value.text.substring(wordStart, cursor)
        if (word.isEmpty()) return null
        // Matching ignores case and the matches are sorted by lowercase nick. So "hi al" with
        // Alice and alan gives "hi alan" with the cursor at 7; the next Tab gives "hi Alice".
        val matches = nicks.filter { it.startsWith(word, ignoreCase = true) }.sortedBy { it.lowercase() }
        if (matches.isEmpty()) return null
        // Keeps the text after the cursor, so completing mid-line leaves the rest of the line in
        // place. The cursor position is set below.
        TabCompletionState(wordStart, matches, 0, value.text.substring(cursor), 0)
    }
    val nick = next.matches[next.index]
    val cursorAfter = next.wordStart + nick.length
    val text = value.text.substring(0, next.wordStart) + nick + next.textAfter
    return TextFieldValue(text, TextRange(cursorAfter)) to next.copy(cursorAfter = cursorAfter)
}

/**
 * From a press to its release, the window follows the mouse, as WindowDraggableArea does; the
 * window is looked up only on a press.
 */
private fun Modifier.movesWindow(scope: FrameWindowScope) = pointerInput(Unit) {
    awaitEachGesture {
        awaitFirstDown()
        val window = scope.window
        // Positions come from the screen, not the event, because event coordinates are relative to
        // the window being moved.
        val start = MouseInfo.getPointerInfo().location
        val windowStart = window.location
        val drag = object : MouseMotionAdapter() {
            override fun mouseDragged(e: MouseEvent) {
                val now = MouseInfo.getPointerInfo().location
                // Moves the window by the pointer's offset from the press: the window start plus
                // the current pointer minus the pointer at the press.
                window.setLocation(windowStart.x + now.x - start.x, windowStart.y + now.y - start.y)
            }
        }
        // The dragging itself is done by AWT listeners on the window; the gesture only installs
        // them.
        window.addMouseMotionListener(drag)
        window.addMouseListener(object : MouseAdapter() {
            override fun mouseReleased(e: MouseEvent) {
                window.removeMouseMotionListener(drag)
                // On release both listeners are removed, so each press adds a fresh pair.
                window.removeMouseListener(this)
            }
        })
    }
}

@Composable
private fun HeaderIcon(onClick: () -> Unit, icon: @Composable () -> Unit) {
    Box(Modifier.clickable(onClick = onClick).padding(6.dp), contentAlignment = Alignment.Center) { icon() }
}

@Composable
fun ChannelScreen(
    serverWindowScope: FrameWindowScope,
    onHide: () -> Unit,
    onCloseSelf: () -> Unit,
    windowTitle: String,
    buffer: ChannelBuffer?,
    displaySettings: WindowDisplaySettings,
    colorScheme: ColorScheme,
    ownNick: String?,
    onCommand: (String) -> Unit,
    onOp: (String) -> Unit,
    onDeop: (String) -> Unit,
    onKick: (String) -> Unit,
    onBan: (String) -> Unit,
    onAlphaChange: (Float) -> Unit,
    onTextColorChange: (Int) -> Unit,
    onFontSizeChange: (Float) -> Unit,
    onFontChange: (String) -> Unit,
    onShowUserListChange: (Boolean) -> Unit,
    onMentionHighlightColorChange: (Int) -> Unit,
    onNickColorsToggle: (Boolean) -> Unit,
    onShowImagePreviewsChange: (Boolean) -> Unit,
) {
    // An index that is not among the swatches falls back to the first swatch.
    val textColor = (mircSwatches.firstOrNull { it.first == displaySettings.textColorMircIndex } ?: mircSwatches[0]).second
    val isChannel = isChannelName(windowTitle)
    val density = LocalDensity.current
    val lineHeight = (displaySettings.fontSize * 1.35f).sp
    // The line height is rounded to whole pixels and converted back to dp, so snapped heights are
    // exact multiples of one rendered line.
    val lineHeightPx = with(density) { lineHeight.roundToPx() }
    val lineHeightDp = with(density) { lineHeightPx.toDp() }
    val textStyle = TextStyle(
        color = textColor,
        fontSize = displaySettings.fontSize.sp,
        fontFamily = AppFonts.familyFor(displaySettings.fontId),
        lineHeight = lineHeight,
    )

    val input = remember { mutableStateOf(TextFieldValue("")) }
    var tabState by remember { mutableStateOf<TabCompletionState?>(null) }
    val showSettings = remember { mutableStateOf(false) }
    val contextMenuUser = remember { mutableStateOf<ChannelUser?>(null) }
    val inputFocus = remember { FocusRequester() }
    val scrollbackFocus = remember { FocusRequester() }
    val coroutineScope = rememberCoroutineScope()
    val users = buffer?.users ?: emptyList()

    val messages = buffer?.messages ?: emptyList()
    // A reversed view with the newest message first, so item 0 is the newest; it is rebuilt only
    // when the message list changes.
    val reversedMessages = remember(messages) { messages.asReversed() }
    val listState = rememberLazyListState()
    val selectionState = remember { ScrollbackSelectionState() }
    // A one-slot holder that can be written without causing recomposition.
    val containerCoords = remember { arrayOfNulls<LayoutCoordinates>(1) }
    val partLayouts = remember { HashMap<Pair<Long, Int>, PartLayout>() }
    val contextMenuRowSeq = remember { mutableStateOf<Long?>(null) }
    // Keeps the latest lambda and messages for content that outlives a single composition.
    val currentOnFocusInput = rememberUpdatedState<() -> Unit> { inputFocus.requestFocus() }
    val currentMessages = rememberUpdatedState(messages)
    val timeFormat = remember { SimpleDateFormat("HH:mm") }
    // Rebuilt only when the own nick changes.
    val isMention = remember(ownNick) { mentionMatcher(ownNick) }
    val stickToBottom = remember { mutableStateOf(true) }
    LaunchedEffect(listState) {
        // Passes half a line's height in pixels when deriving stickToBottom from the list's scroll
        // state.
        snapshotFlow(ScrollStateSnapshot(listState)).collect(ScrollStateCollector(lineHeightPx / 2f, stickToBottom))
    }
    // Restarts for every new message list, but scrolls only while sticking to the bottom.
    LaunchedEffect(reversedMessages) {
        if (stickToBottom.value) {
            // Waits until the list shows the new messages, then goes to the newest.
            snapshotFlow(FirstVisibleItemInfo(listState)).first { ScrollbackItemMatches(reversedMessages)(it) }
            listState.scrollToItem(0)
        }
    }
    // Focuses the input on first show.
    LaunchedEffect(Unit) { inputFocus.requestFocus() }

    Column(Modifier.fillMaxSize().background(colorScheme.background.copy(alpha = displaySettings.backgroundAlpha))) {
        // Header: dragging it moves the undecorated window.
        Row(
            Modifier.fillMaxWidth().background(colorScheme.surface.copy(alpha = displaySettings.backgroundAlpha)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                windowTitle,
                color = textColor,
                fontSize = 14.sp,
                modifier = Modifier.weight(1f).padding(horizontal = 8.dp, vertical = 4.dp).movesWindow(serverWindowScope),
            )
            // Only channel windows get the user-list toggle.
            if (isChannel) HeaderIcon(ChannelScreenToggleUserList(onShowUserListChange, displaySettings)) { ChannelScreenToggleUserListIcon(textColor)(currentComposer, 0) }
            HeaderIcon(ChannelScreenToggleSettings(showSettings)) { ChannelScreenSettingsIcon(textColor)(currentComposer, 0) }
            HeaderIcon(onHide) { ChannelScreenDivider(textColor)(currentComposer, 0) }
            HeaderIcon(onCloseSelf) { ChannelScreenCloseIcon(textColor)(currentComposer, 0) }
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            Row(Modifier.fillMaxSize()) {
                val lineGap = LocalLineGap.current
                BoxWithConstraints(Modifier.weight(1f).fillMaxHeight()) {
                    // A whole number of line heights.
                    val snappedHeight = lineHeightDp * wholeLines(maxHeight, lineHeightDp)
                    SideEffect(LineGapHeightUpdater(lineGap, this, snappedHeight.value))
                    ContextMenuArea(items = ContextMenuItemsProvider(
                        selectionState, contextMenuRowSeq, coroutineScope, currentMessages, timeFormat, textColor,
                    )) {
                        ScrollbackContent(
                            snappedHeight, scrollbackFocus, containerCoords, partLayouts, contextMenuRowSeq, selectionState,
                            coroutineScope, currentOnFocusInput, currentMessages, timeFormat, textColor, listState,
                            reversedMessages, isMention, displaySettings, lineHeightPx, textStyle, selectionState.selection,
                        ).Content()
                    }
                }
                if (isChannel && displaySettings.showUserList) {
                    // Ops come first, then voiced users, then everyone else, each group by
                    // lowercase nick; false sorts before true, which is why the flags are negated.
                    val sorted = remember(users) { users.sortedWith(compareBy({ !it.isOp }, { !it.isVoice }, { it.nick.lowercase() })) }
                    val row = ChannelUserItemContent(sorted, displaySettings, textColor, contextMenuUser, inputFocus, input)
                    Box(Modifier.width(160.dp).fillMaxHeight().padding(horizontal = 6.dp)) {
                        LazyColumn(Modifier.fillMaxSize()) {
                            items(
                                count = sorted.size,
                                key = ChannelScreenItemKey({ (it as ChannelUser).nick }, sorted),
                                contentType = ChannelScreenItemContentType(ChannelScreenNullContentType, sorted),
                            ) { index -> with(row) { Content(index) } }
                        }
                        // Open while a user is set; dismissing the menu clears it.
                        DropdownMenu(expanded = contextMenuUser.value != null, onDismissRequest = { contextMenuUser.value = null }) {
                            val user = contextMenuUser.value ?: return@DropdownMenu
                            DropdownMenuItem(text = { Text("Whisper") }, onClick = {
                                contextMenuUser.value = null
                                ChannelScreenPrefillWhisper(user, inputFocus, input)()
                            })
                            // Each action closes the menu first, then acts on the chosen nick.
                            listOf("Op" to onOp, "Deop" to onDeop, "Kick" to onKick, "Ban" to onBan).forEach { (label, action) ->
                                DropdownMenuItem(text = { Text(label) }, onClick = { contextMenuUser.value = null; action(user.nick) })
                            }
                        }
                    }
                }
            }
            // The panel overlays the right edge of the scrollback and scrolls on its own.
            if (showSettings.value) {
                Box(Modifier.align(Alignment.TopEnd).width(320.dp).fillMaxHeight().verticalScroll(rememberScrollState())) {
                    ChannelScreenSettingsSurface(
                        displaySettings, onAlphaChange, onTextColorChange, onFontSizeChange, onFontChange,
                        onNickColorsToggle, onMentionHighlightColorChange, onShowImagePreviewsChange,
                    )(currentComposer, 0)
                }
            }
        }
        BasicTextField(
            value = input.value,
            onValueChange = { input.value = it },
            singleLine = true,
            textStyle = textStyle,
            cursorBrush = SolidColor(textColor),
            modifier = Modifier
                .fillMaxWidth()
                .padding(6.dp)
                .border(1.dp, textColor.copy(alpha = 0.4f))
                .padding(6.dp)
                .focusRequester(inputFocus)
                .onPreviewKeyEvent { event ->
                    if (event.key == Key.Tab) {
                        // Only key-down completes, but both down and up are consumed so Tab never
                        // moves focus.
                        if (event.type == KeyEventType.KeyDown) {
                            completeNick(input.value, users.map { it.nick }, tabState)?.let { (value, state) ->
                                input.value = value
                                tabState = state
                            }
                        }
                        return@onPreviewKeyEvent true
                    }
                    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    // Any other key press ends the completion cycle, so the next Tab starts fresh.
                    tabState = null
                    when {
                        event.key == Key.Enter || event.key == Key.NumPadEnter -> {
                            val text = input.value.text
                            // Blank input is not sent but is still cleared.
                            if (text.isNotBlank()) onCommand(text)
                            input.value = TextFieldValue("")
                            true
                        }
                        event.isCtrlPressed && event.key == Key.V -> {
                            // The clipboard is read in a coroutine and inserted at the current
                            // selection. Returning true keeps the key from reaching the text
                            // field.
                            coroutineScope.launch { pasteFromClipboard()?.let { input.value = insertIntoInput(input.value, it) } }
                            true
                        }
                        else -> false
                    }
                },
        )
    }
}

/** The window settings panel; each control reports its change through its callback. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun WindowSettingsPanel(
    settings: WindowDisplaySettings,
    textColor: Color,
    onAlphaChange: (Float) -> Unit,
    onTextColorChange: (Int) -> Unit,
    onFontSizeChange: (Float) -> Unit,
    onFontChange: (String) -> Unit,
    onNickColorsToggle: (Boolean) -> Unit,
    onMentionHighlightColorChange: (Int) -> Unit,
    onShowImagePreviewsChange: (Boolean) -> Unit,
) {
    // Whether the mention colour swatches are shown.
    var pickingMention by remember { mutableStateOf(false) }
    @Composable
    fun Label(text: String) = Text(text, color = textColor, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
    @Composable
    fun Swatches(colorOf: (Color) -> Color, selected: Int?, onPick: (Int) -> Unit) = FlowRow {
        mircSwatches.forEach { (index, color) ->
            Box(
                Modifier.padding(2.dp).size(22.dp)
                    .border(if (index == selected) 2.dp else 1.dp, if (index == selected) textColor else Color.Gray)
                    .background(colorOf(color))
                    .clickable { onPick(index) }
            )
        }
    }
    @Composable
    fun Toggle(text: String, checked: Boolean, onChange: (Boolean) -> Unit) = Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = checked, onCheckedChange = onChange)
        Text(text, color = textColor, fontSize = 13.sp)
    }

    Column(Modifier.padding(12.dp)) {
        Label("Opacity")
        // The lower bound of 0.2 keeps the background from becoming fully transparent.
        Slider(value = settings.backgroundAlpha, onValueChange = onAlphaChange, valueRange = 0.2f..1f)
        Label("Text colour")
        Swatches(FlowSwatchIdentity, settings.textColorMircIndex, onTextColorChange)
        Label("Font size: " + settings.fontSize.toInt())
        Slider(
            value = settings.fontSize,
            onValueChange = onFontSizeChange,
            valueRange = MIN_FONT_SIZE.toFloat()..MAX_FONT_SIZE.toFloat(),
            steps = MAX_FONT_SIZE - MIN_FONT_SIZE - 1,
        )
        Label("Font")
        FontPickerList(settings.fontId, textColor, onFontChange)
        Toggle("Nick colours", settings.nickColorsEnabled, onNickColorsToggle)
        Toggle("Image previews", settings.showImagePreviews, onShowImagePreviewsChange)
        Label("Mention colour")
        Box(
            Modifier.padding(2.dp).size(width = 60.dp, height = 22.dp).border(1.dp, textColor)
                .background(Color(settings.mentionHighlightColorArgb)).clickable { pickingMention = !pickingMention }
        )
        if (pickingMention) {
            // No swatch is marked as selected here. The pick handler is also given a lambda that
            // hides the swatches again.
            Swatches(MentionColorDimmer, null, MentionColorPickHandler(onMentionHighlightColorChange) { pickingMention = false })
        }
    }
}
