/*
 * Deferred action that records an outgoing action, e.g. target "#c", nick "me", action "waves"
 * gives "-> *#c* * me waves".
 */
package irc

import data.IrcMessage

internal class SendChannelActionTask(
    private val serverId: String,
    private val target: String,
    private val msg: IrcMessage,
    private val myNick: String,
    private val action: String,
) : () -> Unit {
    override fun invoke() {
        ConnectionManager.addOutgoing(serverId, target, msg, "-> *" + target + "* * " + myNick + " " + action)
    }
}
