/*
 * Click callback that records a chosen channel user in shared state.
 */
package ui

import androidx.compose.runtime.MutableState

import data.ChannelUser

/** [invoke] writes [user] into [contextMenuUser]. */
internal class ChannelScreenSelectUser(
    val user: ChannelUser,
    val contextMenuUser: MutableState<ChannelUser?>,
) : () -> Unit {
    override fun invoke() {
        contextMenuUser.value = user
    }
}
