/*
 * Renders one row of a channel user list inside a lazy list, taking the user at the given index
 * from items. The row shows the nick after a mode prefix, using the font and size from the display
 * settings. A tap requests focus on the input and replaces the shared input state with the result
 * of appendToInput. A long press or a secondary-button press invokes a ChannelScreenSelectUser
 * built from the user and contextMenuUser. The input and contextMenuUser states belong to the
 * caller, so any change made here shows wherever those states are read.
 */
package ui

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import data.ChannelUser

internal class ChannelUserItemContent(
    private val items: List<ChannelUser>,
    private val displaySettings: data.WindowDisplaySettings,
    private val textColor: Color,
    private val contextMenuUser: androidx.compose.runtime.MutableState<data.ChannelUser?>,
    private val inputFocusRequester: androidx.compose.ui.focus.FocusRequester,
    private val input: androidx.compose.runtime.MutableState<androidx.compose.ui.text.input.TextFieldValue>,
) {
    @OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class, androidx.compose.ui.ExperimentalComposeUiApi::class)
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // Throws IndexOutOfBoundsException if index falls outside items.
        val user = items[index]

        // Op is checked first, so a user who is both op and voiced shows "@".
        val prefix = when {
            user.isOp -> "@"
            user.isVoice -> "+"
            else -> ""
        }

        // Tapping focuses the input and appends a space plus the nick. A long press or a right
        // click stores the user for the context menu.
        Text(
            text = "$prefix${user.nick}",
            color = textColor,
            fontFamily = AppFonts.familyFor(displaySettings.fontId),
            fontSize = displaySettings.fontSize.sp,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 2.dp)
                .combinedClickable(
                    onClick = { inputFocusRequester.requestFocus(); input.value = appendToInput(input.value, " ${user.nick}") },
                    onLongClick = ChannelScreenSelectUser(user, contextMenuUser)
                )
                .onPointerEvent(PointerEventType.Press) { if (it.buttons.isSecondaryPressed) ChannelScreenSelectUser(user, contextMenuUser)() }
        )
    }
}
