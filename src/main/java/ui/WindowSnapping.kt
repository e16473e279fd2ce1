package ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import java.awt.AWTEvent
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import java.awt.Toolkit
import java.awt.event.AWTEventListener
import java.awt.event.MouseEvent
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlin.math.floor
import kotlin.math.roundToInt

/** The window-wide [LineGap]; null when none is provided. */
val LocalLineGap: ProvidableCompositionLocal<LineGap?> = staticCompositionLocalOf<LineGap?> { null }

/** Creates the window-wide basic guide-line spacing — see [WindowSnapping]. */
@Composable
fun rememberLineGap(): LineGap = remember { LineGap() }

/**
 * Snaps a window once a move or resize **ends**; in between, the window follows the pointer
 * freely.
 *
 * Two behaviours, told apart from the gesture itself:
 * - **move** (size unchanged, position changed): the position snaps to the [DesktopGrid]
 *   spacing, counted from the work area of the monitor under the window.
 * - **resize** (size changed): when the [lineGap] is above 0.5 dp and the height minus the
 *   gap is still at least 120 dp, the height shrinks by one gap. If the top edge was dragged
 *   (the bottom edge stayed), the window also moves down by the gap so the bottom stays put.
 *
 * Two detection regimes:
 * - **[osFrame] = false**: a global AWT mouse listener records position and size on the
 *   left-button press and runs the snap on its release.
 * - **[osFrame] = true**: the snap runs once position and size have stayed unchanged for
 *   [OS_FRAME_SETTLE_MS], measured against the state of the previous settle.
 *
 * @param lineGap the window's basic guide-line spacing ([LocalLineGap]).
 */
@Composable
fun WindowSnapping(
    state: WindowState,
    lineGap: LineGap,
    osFrame: Boolean = false,
) {
    if (osFrame) {
        LaunchedEffect(state, lineGap) {
            // State as of the last settle; the next settle is compared against it.
            var settledPos = state.position
            var settledSize = state.size
            // collectLatest cancels the pending delay whenever position or size changes again, so
            // the snap runs only after 400 ms of quiet.
            snapshotFlow { state.position to state.size }.collectLatest {
                delay(OS_FRAME_SETTLE_MS)
                afterMoveOrResize(state, lineGap, settledPos, settledSize)
                // Recording the state after the snap means the snap's own change reads as
                // unchanged on the next settle, so it does not snap again.
                settledPos = state.position
                settledSize = state.size
            }
        }
        // The two regimes are exclusive: with an OS frame no AWT listener is installed.
        return
    }
    DisposableEffect(state, lineGap) {
        // Position/size snapshots at the left press; non-null until the release.
        var startPos: WindowPosition? = null
        var startSize: DpSize? = null
        val listener = AWTEventListener { event ->
            val e = event as? MouseEvent ?: return@AWTEventListener
            if (e.button != MouseEvent.BUTTON1) return@AWTEventListener
            when (e.id) {
                MouseEvent.MOUSE_PRESSED -> {
                    startPos = state.position
                    startSize = state.size
                }
                MouseEvent.MOUSE_RELEASED -> {
                    // The release ends the gesture: snap against the press snapshot.
                    val p0 = startPos
                    val s0 = startSize
                    // Cleared before snapping, so a release without a matching left press does
                    // nothing.
                    startPos = null
                    startSize = null
                    if (p0 != null && s0 != null) afterMoveOrResize(state, lineGap, p0, s0)
                }
            }
        }
        Toolkit.getDefaultToolkit()
            .addAWTEventListener(listener, AWTEvent.MOUSE_EVENT_MASK)
        // The listener is registered toolkit-wide, so it must be removed when this leaves the
        // composition or the keys change.
        onDispose { Toolkit.getDefaultToolkit().removeAWTEventListener(listener) }
    }
}

private fun afterMoveOrResize(state: WindowState, lineGap: LineGap, p0: WindowPosition, s0: DpSize) {
    // Only floating, non-minimised windows snap.
    if (state.isMinimized) return
    if (state.placement != WindowPlacement.Floating) return
    // Non-absolute positions and unspecified sizes aren't snapped.
    val pos = state.position as? WindowPosition.Absolute ?: return
    val size = state.size
    if (size == DpSize.Unspecified) return
    if (s0 == DpSize.Unspecified) return
    val eps = 0.5f.dp
    val start = p0 as? WindowPosition.Absolute
    // Any width or height change beyond 0.5 dp counts as a resize, even if the position also
    // moved.
    val resized = (size.width - s0.width) > eps || (size.width - s0.width) < -eps ||
        (size.height - s0.height) > eps || (size.height - s0.height) < -eps
    if (resized) {
        val gap = lineGap.gap
        if (gap > eps) {
            val adjH = size.height - gap
            // The height never drops below 120 dp through this adjustment.
            if (adjH >= MIN_WINDOW_HEIGHT_DP.dp) {
                // Top edge dragged: the top moved while the bottom stayed where it was.
                // For example, start y=100, h=400 and now y=150, h=350: the bottom stays at 500.
                // With gap 20 the result is h=330, y=170, and the bottom is still 500.
                val topEdgeMoved = start != null &&
                    (pos.y - start.y).let { it > eps || it < -eps } &&
                    ((pos.y + size.height) - (start.y + s0.height)).let { it < eps && it > -eps }
                // Drop one line gap from the height; keep the bottom edge in place when the
                // top edge was the one dragged.
                state.size = DpSize(size.width, size.height - gap)
                if (topEdgeMoved) {
                    state.position = WindowPosition.Absolute(pos.x, pos.y + gap)
                }
            }
        }
    } else {
        // Move-only drag (no resize): snap the position ONLY.
        if (start == null) return
        // A press and release without movement leaves the position untouched.
        if (start.x == pos.x && start.y == pos.y) return
        val sz = DesktopGrid.spacing() ?: return
        val (sx, sy) = sz
        val ws = workAreaAt(pos.x.value, pos.y.value)
        // Rounds to the nearest grid step from the work-area origin. For example, ws.x=0, sx=50,
        // x=137 gives 2.74, which rounds to 3, so x=150.
        val nx = ws.x + ((pos.x.value - ws.x) / sx).roundToInt() * sx
        val ny = ws.y + ((pos.y.value - ws.y) / sy).roundToInt() * sy
        // Writes only on change, which avoids a needless state update.
        if (nx != pos.x.value || ny != pos.y.value) {
            state.position = WindowPosition.Absolute(nx.dp, ny.dp)
        }
    }
}

/**
 * The work area (bounds minus screen insets) of the monitor containing [x]/[y], else of the
 * default monitor; 1280×720 at the origin if the lookup fails.
 */
private fun workAreaAt(x: Float, y: Float): Rectangle {
    return try {
        val env = GraphicsEnvironment.getLocalGraphicsEnvironment()
        val cfg = env.screenDevices.map { it.defaultConfiguration }
            .firstOrNull { it.bounds.contains(x.toInt(), y.toInt()) }
            ?: env.defaultScreenDevice.defaultConfiguration
        val b = cfg.bounds
        val ins = Toolkit.getDefaultToolkit().getScreenInsets(cfg)
        Rectangle(b.x + ins.left, b.y + ins.top, b.width - ins.left - ins.right, b.height - ins.top - ins.bottom)
    } catch (e: Exception) {
        Rectangle(0, 0, 1280, 720)
    }
}

/**
 * How many whole [lineHeight] steps fit in [height], allowing 0.5 of slack — at least one.
 */
fun wholeLines(height: Dp, lineHeight: Dp): Int =
    floor((height.value + 0.5f) / lineHeight.value).toInt().coerceAtLeast(1)

/** Quiet time the OS-framed snap waits after a move/resize before snapping. */
private const val OS_FRAME_SETTLE_MS = 400L
