/*
 * Shows one IRC buffer, either a channel or a private conversation, in its own undecorated,
 * transparent desktop window. ChannelWindow reads the buffer and the user's own nick from
 * ConnectionManager's shared flows, restores the window geometry from the prefs repository, and
 * wires up snapping and tray behaviour. It then passes everything to ChannelWindowContent.
 * withConnection lets callers act on the live connection, or post a notice when there is none.
 */
package ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import data.storageId

internal const val NOT_CONNECTED_TEXT = "Not connected - use Connect in wIRC main to reconnect"

/**
 * Runs action only when ConnectionManager has a connection for serverId; otherwise it adds
 * NOT_CONNECTED_TEXT as a system message to windowName, and the action is dropped rather than
 * queued.
 */
internal fun withConnection(serverId: String, windowName: String, action: (irc.IrcConnection) -> Unit) {
    val conn = irc.ConnectionManager.connectionFor(serverId)
    if (conn != null) {
        action(conn)
    } else {
        irc.ConnectionManager.addSystemMessage(serverId, windowName, NOT_CONNECTED_TEXT)
    }
}

@Composable
fun ChannelWindow(
    bufferKey: data.BufferKey,
    prefsRepo: data.WindowPrefsRepository,
    colorScheme: androidx.compose.material3.ColorScheme,
    visible: Boolean,
    onHide: () -> Unit,
    onOpenBuffer: (data.BufferKey) -> Unit,
    onCloseSelf: () -> Unit,
    onDisconnectServer: () -> Unit,
) {
    val serverId = bufferKey.serverId
    val channelName = bufferKey.name
    // Any name that isChannelName rejects is treated as a private conversation and gets a "PM: "
    // title prefix.
    val isPm = !data.isChannelName(channelName)
    val windowTitle = if (isPm) "PM: $channelName" else channelName
    val scope = rememberCoroutineScope()

    // Observe per-context settings
    val displaySettings = prefsRepo.settingsFor(bufferKey.storageId())
        .collectAsState()

    // Get buffer state (collectAsState auto-unwraps StateFlow; keyed per buffer)
    val allBuffers by irc.ConnectionManager.buffers.collectAsState()
    // Keying remember on bufferKey rebuilds the derived state when the key changes; the lookup
    // yields null while the buffer is missing from the map.
    val buffer = remember(bufferKey) { derivedStateOf { allBuffers[bufferKey] } }

    // Get own nick for this server
    val ownNicks by irc.ConnectionManager.ownNicksFlow.collectAsState()
    val ownNick = remember(serverId) { derivedStateOf { ownNicks[serverId] } }

    // Geometry is saved under the buffer's storageId and defaults to 800 by 600 dp.
    val windowState = rememberPersistentWindowState(prefsRepo, bufferKey.storageId(), DpSize(800.dp, 600.dp))
    val lineGap = rememberLineGap()
    WindowSnapping(windowState, lineGap = lineGap)

    Window(
        onCloseRequest = onCloseSelf,
        visible = visible,
        state = windowState,
        title = windowTitle,
        icon = painterResource("icon.png"),
        undecorated = true,
        transparent = true,
        resizable = true,
    ) {
        TrayWindowBehavior(windowState, onHide = onHide)
        // Content sees the same line gap that WindowSnapping uses.
        CompositionLocalProvider(LocalLineGap provides lineGap) {
        // The result of ChannelWindowContent is invoked immediately by the trailing parentheses,
        // inside the window scope passed as this.
        ChannelWindowContent(
            colorScheme = colorScheme,
            window = this,
            onHide = onHide,
            onCloseSelf = onCloseSelf,
            windowTitle = windowTitle,
            serverId = serverId,
            channelName = channelName,
            onDisconnectServer = onDisconnectServer,
            onOpenBuffer = onOpenBuffer,
            bufferState = buffer,
            displaySettingsState = displaySettings,
            ownNickState = ownNick,
            scope = scope,
            prefsRepo = prefsRepo,
            bufferKey = bufferKey,
        )()
        } // CompositionLocalProvider(LocalLineGap)
    }
}
