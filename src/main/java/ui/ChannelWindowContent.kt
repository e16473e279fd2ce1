/*
 * Builds the content of one channel window by wrapping ChannelScreen in a MaterialTheme and
 * passing it the current buffer, display settings and own nick from Compose State objects.
 * remember keeps the command and moderation handlers across recompositions. The display-setting
 * handlers all share one coroutine scope, preferences repository and buffer key. The object is
 * built once and then invoked as a composable.
 */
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
 * Holds every input a channel window needs, so the window body only has to call this object;
 * buffer, settings and nick arrive as State so that changes reach the screen through recomposition
 * rather than by rebuilding this object.
 */
internal class ChannelWindowContent(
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
        // The same colorScheme is applied to the theme and also passed on to ChannelScreen as a
        // parameter.
        MaterialTheme(colorScheme = colorScheme) {
            // Reading value on the three State fields here subscribes this composition to them, so
            // a new buffer or a changed nick recomposes the screen; the eight display-setting
            // handlers below are not wrapped in remember, so each recomposition builds a fresh
            // instance of every one.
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
                    // Rebuilt only when one of the five remember keys changes; the callback keys
                    // are compared by equality, so a caller passing a new lambda instance gets a
                    // new handler even for the same server and channel.
                    ChannelInputHandler(
                        serverId = serverId,
                        channelName = channelName,
                        onCloseSelf = onCloseSelf,
                        onDisconnectServer = onDisconnectServer,
                        onOpenBuffer = onOpenBuffer
                    )
                },
                onOp               = remember(serverId, channelName) {
                    // Keyed on server and channel only, so the op, deop, kick and ban handlers are
                    // reused until serverId or channelName differ between invocations.
                    OpNickHandler(
                        serverId = serverId,
                        channelName = channelName
                    )
                },
                onDeop             = remember(serverId, channelName) {
                    DeopNickHandler(
                        serverId = serverId,
                        channelName = channelName
                    )
                },
                onKick             = remember(serverId, channelName) {
                    KickNickHandler(
                        serverId = serverId,
                        channelName = channelName
                    )
                },
                onBan              = remember(serverId, channelName) {
                    BanNickHandler(
                        serverId = serverId,
                        channelName = channelName
                    )
                },
                onAlphaChange      = SetAlphaHandler(
                    scope = scope,
                    prefsRepo = prefsRepo,
                    bufferKey = bufferKey
                ),
                onTextColorChange  = SetTextColorMircIndexHandler(
                    scope = scope,
                    prefsRepo = prefsRepo,
                    bufferKey = bufferKey
                ),
                onFontSizeChange   = SetFontSizeHandler(
                    scope = scope,
                    prefsRepo = prefsRepo,
                    bufferKey = bufferKey
                ),
                onFontChange       = SetFontIdHandler(
                    scope = scope,
                    prefsRepo = prefsRepo,
                    bufferKey = bufferKey
                ),
                onShowUserListChange = ShowUserListToggle(
                    scope = scope,
                    prefsRepo = prefsRepo,
                    bufferKey = bufferKey
                ),
                onMentionHighlightColorChange = MentionColorPicker(
                    scope = scope,
                    prefsRepo = prefsRepo,
                    bufferKey = bufferKey
                ),
                onNickColorsToggle = NickColorsToggle(
                    scope = scope,
                    prefsRepo = prefsRepo,
                    bufferKey = bufferKey
                ),
                onShowImagePreviewsChange = ImagePreviewsToggle(
                    scope = scope,
                    prefsRepo = prefsRepo,
                    bufferKey = bufferKey
                )
            )
        }
    }
}
