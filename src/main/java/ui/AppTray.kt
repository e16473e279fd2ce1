/*
 * Lets a Compose desktop window live in the system tray. TrayWindowBehavior keeps the window off
 * the taskbar and turns a minimize into a hide: it runs the caller's hide callback, makes the
 * window invisible and clears the minimized flag. AppTray builds the tray icon and its menu once
 * and adds it to the system tray while it is in composition. It removes the icon on dispose, and
 * menu items and left clicks call the latest callbacks.
 */
package ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState

import com.sun.jna.Pointer
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinUser

import java.awt.MenuItem
import java.awt.PopupMenu
import java.awt.SystemTray
import java.awt.TrayIcon
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.imageio.ImageIO

/**
 * Index that SetWindowLongPtr uses to set a window's owner handle.
 */
private const val GWLP_HWNDPARENT = -8
/**
 * Extended style bit that forces a taskbar button; hideFromTaskbar clears it.
 */
private const val WS_EX_APPWINDOW = 0x00040000

@Composable
fun FrameWindowScope.TrayWindowBehavior(
    state: WindowState,
    onHide: () -> Unit
) {
    // Keyed on window so the Win32 changes run once per native window, not on every recomposition.
    remember(window) {
        hideFromTaskbar(window)
    }

    // Lets the long-running collector below call the newest onHide without restarting.
    val currentHide by rememberUpdatedState(onHide)

    LaunchedEffect(state) {
        snapshotFlow { state.isMinimized }
            .collect { minimized ->
                if (minimized) {
                    currentHide()
                    window.isVisible = false
                    // snapshotFlow emits only changed values, so resetting to false lets the next
                    // minimize emit true again and hide again.
                    state.isMinimized = false
                }
            }
    }
}

// Gives the window a hidden owner and drops WS_EX_APPWINDOW so it gets no taskbar button.
fun hideFromTaskbar(window: ComposeWindow) {
    // Errors are swallowed, and the window keeps whatever changes were made before the failure.
    try {
        val hwnd = WinDef.HWND(Pointer(window.windowHandle))
        val user32 = User32.INSTANCE
        user32.SetWindowLongPtr(hwnd, GWLP_HWNDPARENT, TaskbarOwner.hwnd.pointer)
        val styleLong = user32.GetWindowLong(hwnd, WinUser.GWL_EXSTYLE)
        // Rewrites only when the bit is set; for example, style 0x00040100 becomes 0x00000100.
        if (styleLong and WS_EX_APPWINDOW != 0) {
            user32.SetWindowLong(hwnd, WinUser.GWL_EXSTYLE, styleLong and WS_EX_APPWINDOW.inv())
        }
    } catch (_: Throwable) {
    }
}

@Composable
fun AppTray(
    tooltip: String,
    onToggle: () -> Unit,
    onShow: () -> Unit,
    onShowMain: () -> Unit,
    onHide: () -> Unit,
    onExit: () -> Unit
) {
    val currentToggle by rememberUpdatedState(onToggle)
    val currentShow by rememberUpdatedState(onShow)
    val currentShowMain by rememberUpdatedState(onShowMain)
    val currentHide by rememberUpdatedState(onHide)
    val currentExit by rememberUpdatedState(onExit)

    // Built once with no keys: it is null when the tray is unsupported or icon.png is not on the
    // classpath, and then nothing is shown.
    val icon = remember {
        if (!SystemTray.isSupported()) return@remember null
        val image = Thread.currentThread()
            .contextClassLoader
            .getResourceAsStream("icon.png")
            ?.use(ImageIO::read)
            ?: return@remember null

        val popup = PopupMenu().apply {
            MenuItem("Show wIRC").apply {
                addActionListener { currentShow() }
            }.also(::add)
            MenuItem("Show wIRC main").apply {
                addActionListener { currentShowMain() }
            }.also(::add)
            MenuItem("Hide wIRC").apply {
                addActionListener { currentHide() }
            }.also(::add)
            addSeparator()
            MenuItem("Exit").apply {
                addActionListener { currentExit() }
            }.also(::add)
        }

        TrayIcon(image, tooltip, popup).apply {
            isImageAutoSize = true
            addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(event: MouseEvent) {
                    // Only a left click toggles; other buttons are left to the popup menu.
                    if (event.button == MouseEvent.BUTTON1) currentToggle()
                }
            })
        }
    }

    DisposableEffect(icon) {
        if (icon != null) {
            // A failed add is ignored, so the icon may simply not appear.
            runCatching { SystemTray.getSystemTray().add(icon) }
        }
        onDispose {
            if (icon != null) {
                SystemTray.getSystemTray().remove(icon)
            }
        }
    }

    LaunchedEffect(icon, tooltip) {
        // Pushes tooltip changes to the existing icon, because the remember block above only saw
        // the first tooltip.
        icon?.toolTip = tooltip
    }
}
