/*
 * Composable that wraps the server edit dialog body in a Material 3 Surface. The focus manager,
 * each field's MutableState, the dismiss and save callbacks, and the optional existing config are
 * passed through unchanged.
 */
package ui

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import data.ServerConfig

@Composable
internal fun ServerEditSurface(
    focusManager: FocusManager,
    labelState: MutableState<String>,
    hostState: MutableState<String>,
    portState: MutableState<String>,
    useTlsState: MutableState<Boolean>,
    nickState: MutableState<String>,
    autoJoinState: MutableState<String>,
    onConnectCommandsState: MutableState<String>,
    onDismiss: () -> Unit,
    existing: ServerConfig?,
    onSave: (ServerConfig) -> Unit
) {
    // Surface supplies the theme's surface colour and matching content colour behind the form.
    Surface {
        // Arguments are positional, so their order must match ServerEditDialogBody's parameters.
        // Here label precedes host, unlike in ServerEditSaveAction.
        ServerEditDialogBody(
            focusManager,
            labelState,
            hostState,
            portState,
            useTlsState,
            nickState,
            autoJoinState,
            onConnectCommandsState,
            onDismiss,
            existing,
            onSave
        )
    }
}
