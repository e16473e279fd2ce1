package ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.rememberWindowState
import data.WindowBounds
import data.WindowPrefsRepository
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import java.awt.Toolkit
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.withContext

/** How often a resize/move burst is collapsed into a single disk write. */
private const val BOUNDS_SAVE_DEBOUNCE_MS = 500L

/** How far down-right from the usable area's top-left a cascaded window starts. */
private const val CASCADE_MARGIN_DP = 40

/** Each successive new window steps further down-right (N * this). */
private const val CASCADE_STEP_DP = 32

/** Height of the title strip that a saved rect must still put on some screen
 *  to count as "connected". */
private const val TITLE_STRIP_HEIGHT_DP = 32

/** Minimum visible width of that title strip for the same check. */
private const val MIN_VISIBLE_TITLE_WIDTH_DP = 80

/** A saved size below this is treated as corrupt/garbage rather than a real
 *  preference, returning the caller's default size instead. */
private const val MIN_WINDOW_WIDTH_DP = 200

internal const val MIN_WINDOW_HEIGHT_DP = 120

/**
 * The primary monitor's work area (bounds minus insets — taskbars/docks).
 * Falls back to a conventional 1280x720 rect when the platform can't be
 * queried (e.g. some headless test JVMs); callers only ever cascade a *fresh*
 * window relative to this, so a wrong guess is still fully on-screen.
 */
internal fun primaryUsableArea(): Rectangle = try {
    val config = GraphicsEnvironment.getLocalGraphicsEnvironment()
        .defaultScreenDevice.defaultConfiguration
    val bounds = config.bounds
    val insets = Toolkit.getDefaultToolkit().getScreenInsets(config)
    // 1920x1080 bounds with a 40-high bottom inset give 1920x1040 at the same origin.
    Rectangle(
        bounds.x + insets.left, bounds.y + insets.top,
        bounds.width - insets.left - insets.right,
        bounds.height - insets.top - insets.bottom
    )
} catch (e: Exception) {
    Rectangle(0, 0, 1280, 720)
}

private fun screenBounds(): List<Rectangle> = try {
    GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices
        .map { it.defaultConfiguration.bounds }
} catch (e: Exception) {
    // Empty makes every saved position cascade and leaves saved sizes unclamped.
    emptyList()
}

/**
 * True when a window saved at ([x], [y]) of width [width] would still have a
 * visible piece of its [TITLE_STRIP_HEIGHT_DP]-high title strip, at least 16
 * high and [MIN_VISIBLE_TITLE_WIDTH_DP] wide (or the whole strip width if
 * narrower), inside some connected screen's bounds. Unlike
 * [primaryUsableArea] this deliberately checks the *full* screen bounds, not
 * insets — a window parked over a taskbar area is still on a real, reachable
 * monitor.
 */
private fun isOnConnectedScreen(x: Float, y: Float, width: Float): Boolean {
    // The width floor of 1 keeps the strip non-empty.
    val strip = Rectangle(x.toInt(), y.toInt(), width.toInt().coerceAtLeast(1), TITLE_STRIP_HEIGHT_DP)
    // A 60-wide strip must be fully visible; a 300-wide one needs 80.
    val requiredWidth = minOf(MIN_VISIBLE_TITLE_WIDTH_DP, strip.width)
    return screenBounds().any { screen ->
        val visible = screen.intersection(strip)
        // 16 is half the strip height.
        !visible.isEmpty && visible.width >= requiredWidth && visible.height >= 16
    }
}

private fun resolveInitialPlacement(saved: WindowBounds?, defaultSize: DpSize): Pair<WindowPosition, DpSize> {
    val width = saved?.width
    val height = saved?.height
    // Either dimension missing or too small drops both axes to defaultSize.
    val size = if (width != null && height != null &&
        width >= MIN_WINDOW_WIDTH_DP && height >= MIN_WINDOW_HEIGHT_DP
    ) {
        // Clamp to the largest connected screen's dimensions rather than
        // relaxing the rect's own size into something entirely different.
        val screens = screenBounds()
        val maxWidth = screens.maxOfOrNull { it.width }?.toFloat() ?: width
        val maxHeight = screens.maxOfOrNull { it.height }?.toFloat() ?: height
        // Axes clamp separately, possibly against different screens: a 1920x1080 plus a 1080x1920
        // monitor allow 1920x1920.
        DpSize(min(width, maxWidth).dp, min(height, maxHeight).dp)
    } else {
        defaultSize
    }
    val sx = saved?.x
    val sy = saved?.y
    // Checked against the resolved width, so a saved position survives even when its size was
    // replaced by defaultSize.
    val position = if (sx != null && sy != null && isOnConnectedScreen(sx, sy, size.width.value)) {
        WindowPosition.Absolute(sx.dp, sy.dp)
    } else {
        WindowCascade.nextPosition(size)
    }
    return position to size
}

internal fun saveBoundsIfFloating(state: WindowState, prefsRepo: WindowPrefsRepository, storageId: String) {
    // Maximized and fullscreen are not Floating, so both are skipped, as are minimized windows.
    if (state.isMinimized || state.placement != WindowPlacement.Floating) return
    val pos = state.position
    val size = state.size
    if (pos is WindowPosition.Absolute && size != DpSize.Unspecified) {
        prefsRepo.setWindowBounds(storageId, WindowBounds(
            x = pos.x.value, y = pos.y.value,
            width = size.width.value, height = size.height.value
        ))
    }
}

/**
 * A [WindowState] whose position/size start from [prefsRepo]'s saved bounds
 * for [storageId] (falling back to [defaultSize] if nothing — or garbage —
 * is saved), and whose subsequent move/resize is debounced-persisted back to
 * that repository.
 *
 * Only floating (non-maximized) bounds are ever persisted: a maximized
 * window's position/size reports the maximized geometry, not the actual
 * floating bounds it returns to once un-maximized, so persisting it would
 * corrupt the next fresh placement. When the user has left the window
 * maximized at the moment it closes, the bounds captured at the end of the
 * last floating (debounced) save are left untouched rather than overwritten.
 */
@Composable
fun rememberPersistentWindowState(
    prefsRepo: WindowPrefsRepository,
    storageId: String,
    defaultSize: DpSize
): WindowState {
    // Keyed on storageId only: new prefsRepo or defaultSize values don't re-resolve, and each run
    // may advance the shared cascade counter.
    val (initialPosition, initialSize) = remember(storageId) {
        resolveInitialPlacement(prefsRepo.boundsFor(storageId), defaultSize)
    }
    val state = rememberWindowState(position = initialPosition, size = initialSize)

    // Bursty resize/move can fire many change events per second; debounce so
    // we wait for a pause before doing the actual (IO) disk write.
    LaunchedEffect(state, storageId) {
        // Placement and minimized state are watched so restoring a window restarts the debounce
        // and saves its floating bounds.
        snapshotFlow { listOf(state.position, state.size, state.placement, state.isMinimized) }
            .collectLatest {
                // collectLatest cancels this delay on each new emission, so the write runs only
                // after 500 ms without change.
                delay(BOUNDS_SAVE_DEBOUNCE_MS)
                // Do the file write off the UI thread.
                withContext(Dispatchers.IO) { saveBoundsIfFloating(state, prefsRepo, storageId) }
            }
    }

    // Best-effort flush of the latest bounds when the window is actually
    // disposed. The debounced save above covers normal resizing; this just
    // closes the small window of changes that landed after the last debounce
    // tick.
    DisposableEffect(state, storageId) {
        // The debounce coroutine is cancelled when leaving composition, so this write runs in the
        // dispose callback, not on Dispatchers.IO.
        onDispose { saveBoundsIfFloating(state, prefsRepo, storageId) }
    }

    return state
}
