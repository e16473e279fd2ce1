package ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

import data.ChannelUser

/**
 * [invoke] puts `/msg <nick> ` into [input] with the cursor at the end
 * and focuses the input field.
 */
internal class ChannelScreenPrefillWhisper(
    val user: ChannelUser,
    val inputFocusRequester: FocusRequester,
    val input: MutableState<TextFieldValue>,
) : () -> Unit {
    override fun invoke() {
        val prefill = "/msg ${user.nick} "
        // Replaces the whole draft. For nick "bob" the prefill is "/msg bob ", 9 characters, so
        // the cursor sits after the trailing space.
        input.value = TextFieldValue(prefill, TextRange(prefill.length))
        // Runs after the text is set.
        inputFocusRequester.requestFocus()
    }
}
