package ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.window.FrameWindowScope

import data.BufferKey
import data.ChannelBuffer
import data.WindowDisplaySettings
import data.WindowPrefsRepository

import kotlinx.coroutines.CoroutineScope

/**
 * Holds everything one channel window needs, so its composable body can be written as a plain
 * invoke() with no parameters.
 */
private class ChannelWindowContent(
    private val window: FrameWindowScope,
    private val onHide: () -> Unit,
    private val onCloseSelf: () -> Unit,
    private val windowTitle: String,
    private val serverId: String,
    private val channelName: String,
    private val onDisconnectServer: () -> Unit,
    private val onOpenBuffer: (BufferKey) -> Unit,
    private val bufferState: State<ChannelBuffer?>,
    private val displaySettingsState: State<WindowDisplaySettings>,
    private val ownNickState: State<String?>,
    private val colorScheme: ColorScheme,
    private val scope: CoroutineScope,
    private val prefsRepo: WindowPrefsRepository,
    private val bufferKey: BufferKey
) {
    @Composable
    operator fun invoke() {
        // The window's own color scheme wraps the whole screen, and the same scheme is also passed
        // down to ChannelScreen.
        MaterialTheme(colorScheme = colorScheme) {
            // Reading each State's value here subscribes this composition, so a change to the
            // buffer, the display settings or the own nick recomposes the screen.
            ChannelScreen(
                serverWindowScope  = window,
                onHide             = onHide,
                onCloseSelf        = onCloseSelf,
                windowTitle        = windowTitle,
                buffer             = bufferState.value,
                displaySettings    = displaySettingsState.value,
                colorScheme        = colorScheme,
                ownNick            = ownNickState.value,
                onCommand          = remember(serverId, channelName, onCloseSelf, onDisconnectServer, onOpenBuffer) {
                    channelWindowAction1(
                        serverId = serverId,
                        channelName = channelName,
                        onCloseSelf = onCloseSelf,
                        onDisconnectServer = onDisconnectServer,
                        onOpenBuffer = onOpenBuffer
                    )
                },
                onMessageCommand   = remember(serverId, channelName) {
                    channelWindowAction2(
                        serverId = serverId,
                        channelName = channelName
                    )
                },
                onNicknameContext  = remember(serverId, channelName) {
                    channelWindowAction3(
                        serverId = serverId,
                        channelName = channelName
                    )
                },
                onKick             = remember(serverId, channelName) {
                    channelWindowAction4(
                        serverId = serverId,
                        channelName = channelName
                    )
                },
                onBan              = remember(serverId, channelName) {
                    channelWindowAction5(
                        serverId = serverId,
                        channelName = channelName
                    )
                },
                onPositionChange   = channelWindowAction6(
                    scope = scope,
                    repo = prefsRepo,
                    key = bufferKey
                ),
                onSizeChange       = channelWindowAction7(
                    scope = scope,
                    repo = prefsRepo,
                    key = bufferKey
                ),
                onUserListWidthChange = channelWindowAction8(
                    scope = scope,
                    repo = prefsRepo,
                    key = bufferKey
                ),
                onAddLog           = channelWindowAction9(
                    scope = scope,
                    repo = prefsRepo,
                    key = bufferKey
                ),
                onRemoveLog        = channelWindowAction10(
                    scope = scope,
                    repo = prefsRepo,
                    key = bufferKey
                ),
                onSetLogLevel      = channelWindowAction11(
                    scope = scope,
                    repo = prefsRepo,
                    key = bufferKey
                ),
                onSetLogFile       = channelWindowAction12(
                    scope = scope,
                    repo = prefsRepo,
                    key = bufferKey
                ),
                onMaximise         = channelWindowAction13(
                    scope = scope,
                    repo = prefsRepo,
                    key = bufferKey
                )
            )
        }
    }
}
