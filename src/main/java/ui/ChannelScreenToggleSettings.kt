/*
 * A no-argument callback. Each call inverts the shared flag, so two calls in a row restore its
 * value.
 */
package ui

import androidx.compose.runtime.MutableState

/** Toggles the [showSettings] flag. */
internal class ChannelScreenToggleSettings(
    val showSettings: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showSettings.value = !showSettings.value
    }
}
