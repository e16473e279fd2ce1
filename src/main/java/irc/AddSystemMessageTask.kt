/*
 * Deferred action that appends one given message to one buffer through ConnectionManager when
 * invoked.
 */
package irc

import data.BufferKey
import data.IrcMessage

internal class AddSystemMessageTask(
    private val key: BufferKey,
    private val msg: IrcMessage,
) : () -> Unit {
    override fun invoke() {
        ConnectionManager.addMessage(key, msg)
    }
}
