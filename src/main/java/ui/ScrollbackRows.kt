/*
 * This file renders the scrollback rows of a buffer window and handles pointer and keyboard
 * interaction with them. Each message row has two text parts, the prefix (part 0) and the body
 * (part 1). Each part stores its text layout and coordinates in a PartLayout inside the shared
 * partLayouts map, keyed by seq and part. DragHandler uses that map through hitTest to turn
 * pointer positions into TextPos values and stores the selection in ScrollbackSelectionState; the
 * rows then paint that selection with drawSelection. The copy functions rebuild each part's plain
 * text with the same prefixText and bodyText used for display, so selection offsets match what was
 * drawn. Links are found by regex, underlined, opened in the browser on click, and optionally
 * previewed as images.
 */
package ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import data.IrcMessage
import data.MessageKind
import data.WindowDisplaySettings
import java.awt.Desktop
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.net.URI
import java.net.URL
import java.text.SimpleDateFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val URL_REGEX = Regex("""https?://[^\s<>"]+""")
/**
 * The match is case-insensitive and allows an optional query string after the extension.
 * "pic.JPG?w=1" matches, but "pic.png#x" does not.
 */
private val IMAGE_URL = Regex("""(?i)\.(png|jpe?g|gif|bmp|webp)(\?.*)?$""")
private const val URL_TAG = "URL"
private val SELECTION_COLOR = Color(0x663399FF)

/** The rows' key: the message's seq. */
internal object MessageKey : (IrcMessage) -> Any {
    // The seq stays the same for a message across list updates, so each row keeps its remembered
    // state.
    override fun invoke(msg: IrcMessage): Any = msg.seq
}

/** A nick's colour when nick colours are on: one of the mIRC colours that read on a dark background. */
internal fun nickColor(nick: String): Color {
    // The same nick always gets the same colour. floorMod keeps the index non-negative for
    // negative hash codes: a hash of -3 gives 7, which picks palette entry 11.
    val palette = listOf(3, 4, 6, 7, 8, 9, 10, 11, 12, 13)
    val index = palette[Math.floorMod(nick.hashCode(), palette.size)]
    return mircSwatches.first { it.first == index }.second
}

/** Part 0 of a row as shown: the time and, for what someone said, the nick. */
internal fun prefixText(msg: IrcMessage, timeFormat: SimpleDateFormat, textColor: Color, nickColors: Boolean = false) =
    buildAnnotatedString {
        // The time is always appended. The nick follows only for the kinds below. For example, a
        // MESSAGE from bob at 09:05 gives "[09:05] <bob> " and an ACTION gives "[09:05] * bob ". A
        // row with no nick, or of any other kind, stops after the time.
        withStyle(SpanStyle(color = textColor)) { append("[" + timeFormat.format(msg.timestamp) + "] ") }
        val nick = msg.nick ?: return@buildAnnotatedString
        val (open, close) = when (msg.kind) {
            MessageKind.MESSAGE, MessageKind.OWN_MESSAGE -> "<" to "> "
            MessageKind.ACTION -> "* " to " "
            MessageKind.NOTICE -> "-" to "- "
            else -> return@buildAnnotatedString
        }
        append(open)
        withStyle(SpanStyle(color = if (nickColors) nickColor(nick) else textColor)) { append(nick) }
        append(close)
    }

/** Part 1 of a row: the text, with its links underlined and tagged with their URL. */
internal fun bodyText(msg: IrcMessage, textColor: Color) = buildAnnotatedString {
    // Style and annotation ranges use an exclusive end, hence last + 1. The annotation carries the
    // exact matched URL that the click handler later reads.
    append(msg.text)
    URL_REGEX.findAll(msg.text).forEach { m ->
        addStyle(SpanStyle(color = textColor, textDecoration = TextDecoration.Underline), m.range.first, m.range.last + 1)
        addStringAnnotation(URL_TAG, m.value, m.range.first, m.range.last + 1)
    }
}

/** The characters of part [part] of row [seq] that [selection] covers, or null. */
internal fun selectedRange(selection: TextSelection?, seq: Long, part: Int, length: Int): IntRange? {
    val sel = selection ?: return null
    val partStart = TextPos(seq, part, 0)
    val partEnd = TextPos(seq, part, length)
    // A part wholly before or after the selection returns null. For a selection from (5,1,3) to
    // (7,0,4): row 6's body of length 10 gives 0 until 10, row 5's body of length 8 gives 3 until
    // 8, and row 7's prefix gives 0 until 4.
    if (sel.end <= partStart || sel.start >= partEnd) return null
    val from = if (sel.start > partStart) sel.start.offset else 0
    val to = if (sel.end < partEnd) sel.end.offset else length
    // An empty overlap, where from equals to, returns null, so nothing is painted for it.
    return if (from < to) from until to else null
}

/** The TextPos under [position] (in the container's coordinates), or null when no part is there. */
internal fun hitTest(
    containerCoords: Array<LayoutCoordinates?>,
    partLayouts: HashMap<Pair<Long, Int>, PartLayout>,
    position: Offset,
): TextPos? {
    // The container's coordinates sit in a one-slot array so they can be updated after the handler
    // exists. If the container is not yet attached, no hit is reported.
    val container = containerCoords[0]?.takeIf { it.isAttached } ?: return null
    // Parts are scanned in map order, and the first part whose box contains the point wins. The
    // right edge counts as inside, but the bottom edge belongs to the row below.
    for ((key, part) in partLayouts) {
        val coords = part.coords?.takeIf { it.isAttached } ?: continue
        val layout = part.layout ?: continue
        val local = coords.localPositionOf(container, position)
        if (local.x >= 0f && local.y >= 0f && local.x <= coords.size.width && local.y < coords.size.height) {
            // The offset is the nearest character position inside that part's text layout.
            return TextPos(key.first, key.second, layout.getOffsetForPosition(local))
        }
    }
    return null
}

/**
 * With no selection the whole line is returned. Otherwise only the covered slice of each part is
 * used. Colours do not change the text, so the prefix built here without nick colours has the same
 * offsets as the displayed one.
 */
private fun lineText(msg: IrcMessage, timeFormat: SimpleDateFormat, textColor: Color, selection: TextSelection?): String {
    val parts = listOf(prefixText(msg, timeFormat, textColor).text, bodyText(msg, textColor).text)
    if (selection == null) return parts.joinToString("")
    return parts.mapIndexed { i, text ->
        selectedRange(selection, msg.seq, i, text.length)?.let { text.substring(it) } ?: ""
    }.joinToString("")
}

/**
 * The clipboard is written off the UI thread, and any failure is dropped without a message.
 */
private fun toClipboard(coroutineScope: CoroutineScope, text: String) {
    coroutineScope.launch(Dispatchers.IO) {
        try {
            Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
        } catch (_: Exception) {
        }
    }
}

/** Copies the selected text, each line as shown; returns what was copied. */
internal fun copySelection(
    selectionState: ScrollbackSelectionState,
    coroutineScope: CoroutineScope,
    currentMessagesState: State<List<IrcMessage>>,
    timeFormat: SimpleDateFormat,
    textColor: Color,
): String {
    val sel = selectionState.selection ?: return ""
    // Rows are kept by seq between the selection's first and last row inclusive, in list order,
    // and joined with newlines. Partial rows at either end contribute only their selected slices.
    val text = currentMessagesState.value
        .filter { it.seq >= sel.start.seq && it.seq <= sel.end.seq }
        .joinToString("\n") { lineText(it, timeFormat, textColor, sel) }
    toClipboard(coroutineScope, text)
    return text
}

/** Copies the whole line of row [rowSeq]; returns what was copied. */
internal fun copyRow(
    coroutineScope: CoroutineScope,
    currentMessagesState: State<List<IrcMessage>>,
    timeFormat: SimpleDateFormat,
    textColor: Color,
    rowSeq: Long,
): String {
    // If no row has this seq, the result is "" and the clipboard is left untouched.
    val msg = currentMessagesState.value.firstOrNull { it.seq == rowSeq } ?: return ""
    return lineText(msg, timeFormat, textColor, null).also { toClipboard(coroutineScope, it) }
}

/** Selects from the start of the first line to the end of the last. */
internal fun selectAll(selectionState: ScrollbackSelectionState, currentMessagesState: State<List<IrcMessage>>, textColor: Color) {
    val messages = currentMessagesState.value
    // An empty scrollback leaves the current selection unchanged.
    if (messages.isEmpty()) return
    val last = messages.last()
    // The selection ends at the full length of the last row's body, which is part 1.
    val end = bodyText(last, textColor).length
    selectionState.select(TextPos(messages.first().seq, 0, 0), TextPos(last.seq, 1, end))
}

fun openUrlInBrowser(url: String) {
    // The daemon thread does not keep the JVM alive. When the Desktop browse action is
    // unavailable, xdg-open is started instead, and errors from either path are ignored.
    Thread {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI(url))
            } else {
                ProcessBuilder("xdg-open", url).start()
            }
        } catch (_: Exception) {
        }
    }.apply { isDaemon = true }.start()
}

/**
 * The scrollback's pointer handling: a press focuses the scrollback and a drag selects through
 * [hitTest]; a click without a drag opens the link under it (after the double-click interval) or
 * hands focus back to the input.
 */
internal class DragHandler(
    private val scrollbackFocus: FocusRequester,
    private val selectionState: ScrollbackSelectionState,
    private val coroutineScope: CoroutineScope,
    private val containerCoords: Array<LayoutCoordinates?>,
    private val partLayouts: HashMap<Pair<Long, Int>, PartLayout>,
    private val currentOnFocusInput: State<() -> Unit>,
) : suspend (PointerInputScope) -> Unit {
    /**
     * This holds the delayed link-open from the previous click. While it is still active, a new
     * click counts as the second half of a double-click.
     */
    private var pendingOpen: Job? = null

    override suspend fun invoke(scope: PointerInputScope) = scope.awaitEachGesture {
        // requireUnconsumed = false lets the handler see the press even if a child has already
        // consumed it.
        val down = awaitFirstDown(requireUnconsumed = false)
        // A press without the primary button ends the gesture before any focus change or selection
        // change.
        if (!currentEvent.buttons.isPrimaryPressed) return@awaitEachGesture
        scrollbackFocus.requestFocus()
        val anchor = hitTest(containerCoords, partLayouts, down.position)
        // The old selection is cleared on every primary press, so a plain click deselects. The
        // anchor is the hit position, or null when the press lands outside any text.
        selectionState.clear()
        selectionState.anchor = anchor?.let { it to it }
        selectionState.dragging = true
        var moved = false
        while (true) {
            val change = awaitPointerEvent().changes.firstOrNull() ?: break
            if (!change.pressed) break
            // Once the pointer has moved beyond touch slop, the gesture counts as a drag until
            // release, even if the pointer comes back.
            if ((change.position - down.position).getDistance() > viewConfiguration.touchSlop) moved = true
            if (moved && anchor != null) {
                // A position over no text keeps the last selection rather than clearing it.
                val pos = hitTest(containerCoords, partLayouts, change.position) ?: continue
                // minOf and maxOf order the two ends, so dragging upward or backward selects the
                // same way as dragging forward.
                selectionState.select(minOf(anchor, pos), maxOf(anchor, pos))
                change.consume()
            }
        }
        selectionState.dragging = false
        // A drag never opens a link and never moves focus.
        if (moved) return@awaitEachGesture
        // The URL comes from the annotation at the clicked offset in the part the press landed on.
        val url = anchor?.let { pos ->
            partLayouts[pos.seq to pos.part]?.layout?.layoutInput?.text
                ?.getStringAnnotations(URL_TAG, pos.offset, pos.offset)?.firstOrNull()?.item
        }
        val previous = pendingOpen
        // If a pending open is still waiting, this click cancels it and does nothing more.
        // Otherwise a click on a link schedules its opening after the double-tap timeout, and any
        // other click hands focus back to the input.
        when {
            // A second click within the interval is a double-click: the link is not opened.
            previous != null && previous.isActive -> previous.cancel()
            url != null -> pendingOpen = coroutineScope.launch(block = UrlOpener(viewConfiguration.doubleTapTimeoutMillis.toInt(), url))
            else -> currentOnFocusInput.value()
        }
    }
}

/** The scrollback's keys: Ctrl+C copies the selection, Ctrl+A selects all, other typing goes to the input. */
internal class KeyboardHandler(
    private val selectionState: ScrollbackSelectionState,
    private val coroutineScope: CoroutineScope,
    private val currentMessages: State<List<IrcMessage>>,
    private val timeFormat: SimpleDateFormat,
    private val textColor: Color,
    private val currentOnFocusInput: State<() -> Unit>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down events are handled; returning true consumes the event.
        if (event.type != KeyEventType.KeyDown) return false
        // Meta counts as Ctrl, so Cmd+C and Cmd+A work too.
        val ctrl = event.isCtrlPressed || event.isMetaPressed
        return when {
            ctrl && event.key == Key.C -> { copySelection(selectionState, coroutineScope, currentMessages, timeFormat, textColor); true }
            ctrl && event.key == Key.A -> { selectAll(selectionState, currentMessages, textColor); true }
            // Other shortcuts and bare modifier presses are neither consumed nor moved to the
            // input, so pressing Shift alone keeps focus here. Any other key moves focus to the
            // input and returns false, leaving the event unconsumed.
            ctrl || event.key in MODIFIER_KEYS -> false
            else -> { currentOnFocusInput.value(); false }
        }
    }

    private companion object {
        val MODIFIER_KEYS = setOf(Key.ShiftLeft, Key.ShiftRight, Key.AltLeft, Key.AltRight, Key.CtrlLeft, Key.CtrlRight, Key.MetaLeft, Key.MetaRight)
    }
}

/**
 * The scrollback rows' itemContent. Each row has a prefix part and a body part, each laid out into
 * a PartLayout; an image preview goes under an image link when previews are on.
 */
internal fun MessageItemContent(
    messages: List<IrcMessage>,
    timeFormat: SimpleDateFormat,
    textColor: Color,
    isMention: (String) -> Boolean,
    displaySettings: WindowDisplaySettings,
    lineHeightPx: Int,
    partLayouts: HashMap<Pair<Long, Int>, PartLayout>,
    textStyle: TextStyle,
    selection: TextSelection?,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val msg = messages[index]
    val prefix = prefixText(msg, timeFormat, textColor, displaySettings.nickColorsEnabled)
    val body = bodyText(msg, textColor)
    val prefixLayout = remember(msg.seq) { PartLayout() }
    val bodyLayout = remember(msg.seq) { PartLayout() }
    DisposableEffect(msg.seq, effect = PartLayoutEffect(partLayouts, msg, prefixLayout, bodyLayout))
    val mentioned = msg.kind in setOf(MessageKind.MESSAGE, MessageKind.ACTION, MessageKind.NOTICE) && isMention(msg.text)
    Column(Modifier.fillMaxWidth().background(if (mentioned) Color(displaySettings.mentionHighlightColorArgb) else Color.Transparent)) {
        // The prefix takes its natural width and the body fills the remaining width. The part
        // index 0 or 1 is the same index that hitTest and selectedRange use as part.
        Row(Modifier.fillMaxWidth()) {
            listOf(prefix to prefixLayout, body to bodyLayout).forEachIndexed { part, (text, partLayout) ->
                Text(
                    text = text,
                    style = textStyle,
                    onTextLayout = { partLayout.layout = it },
                    modifier = (if (part == 1) Modifier.weight(1f) else Modifier)
                        .onGloballyPositioned { partLayout.coords = it }
                        .drawBehind { drawSelection(partLayout, selectedRange(selection, msg.seq, part, text.length)) },
                )
            }
        }
        // Only the first image-looking URL in a message is previewed, with its height capped at
        // six line heights.
        if (displaySettings.showImagePreviews) {
            URL_REGEX.findAll(msg.text).map { it.value }.firstOrNull { IMAGE_URL.containsMatchIn(it) }?.let { url ->
                ImagePreview(url, lineHeightPx * 6)
            }
        }
    }
}

private fun DrawScope.drawSelection(partLayout: PartLayout, range: IntRange?) {
    // Nothing is painted until the part has a layout or while its range is null. The path's end is
    // exclusive, hence last + 1.
    val layout = partLayout.layout ?: return
    if (range == null) return
    drawPath(layout.getPathForRange(range.first, range.last + 1), SELECTION_COLOR)
}

/** The picture behind an image link, loaded off the UI thread and kept in [ImageCache]; a click opens the link. */
@Composable
private fun ImagePreview(url: String, maxHeightPx: Int) {
    // The initial value comes from the cache, so a cached image appears immediately, and a
    // download starts only for an uncached URL. A failed load is stored as null as well.
    val image by produceState(ImageCache.get(url), url) {
        if (!ImageCache.contains(url)) {
            val loaded: ImageBitmap? = withContext(Dispatchers.IO) {
                try {
                    org.jetbrains.skia.Image.makeFromEncoded(URL(url).openStream().use { it.readBytes() }).toComposeImageBitmap()
                } catch (_: Exception) {
                    null
                }
            }
            ImageCache.put(url, loaded)
            value = loaded
        }
    }
    // While there is no bitmap, the preview takes no space.
    val bitmap = image ?: return
    Image(
        bitmap = bitmap,
        contentDescription = url,
        contentScale = ContentScale.Fit,
        modifier = Modifier.heightIn(max = with(LocalDensity.current) { maxHeightPx.toDp() }).clickable(onClick = OpenUrlAction(url)),
    )
}
