/*
 * Wraps the server edit dialog's save step as a no-argument function object. It holds the optional
 * existing config, the save callback and each field's MutableState, and forwards them all to
 * serverEditDialogSave on every invocation.
 */
package ui

import androidx.compose.runtime.MutableState
import data.ServerConfig

/**
 * Implementing () -> Unit lets an instance be passed anywhere a plain click callback is expected.
 */
internal class ServerEditSaveAction(
    private val existing: ServerConfig?,
    private val onSave: (ServerConfig) -> Unit,
    private val hostState: MutableState<String>,
    private val labelState: MutableState<String>,
    private val portState: MutableState<String>,
    private val useTlsState: MutableState<Boolean>,
    private val nickState: MutableState<String>,
    private val autoJoinState: MutableState<String>,
    private val onConnectCommandsState: MutableState<String>
) : () -> Unit {
    /**
     * The state holders are passed, not their current values, so edits made after construction
     * still reach the save call.
     */
    override fun invoke() = serverEditDialogSave(
        existing, onSave, hostState, labelState, portState,
        useTlsState, nickState, autoJoinState, onConnectCommandsState
    )
}
