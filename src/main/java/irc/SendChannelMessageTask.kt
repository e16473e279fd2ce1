/*
 * Deferred action that records an outgoing message, e.g. target "#c" and text "hi" give "-> *#c*
 * hi".
 */
package irc

import data.IrcMessage

internal class SendChannelMessageTask(
    private val serverId: String,
    private val target: String,
    private val msg: IrcMessage,
    private val text: String,
) : () -> Unit {
    override fun invoke() {
        ConnectionManager.addOutgoing(serverId, target, msg, "-> *" + target + "* " + text)
    }
}
