/*
 * Kicks the fixed nick from the fixed channel on whichever IrcConnection it is given.
 */
package ui

import irc.IrcConnection

class KickUserAction(
    private val channelName: String,
    private val nick: String,
) : (IrcConnection) -> Unit {
    override fun invoke(conn: IrcConnection) {
        conn.kick(channelName, nick)
    }
}
