/*
 * User-list transform that appends one user with the given nick, even when that nick is already
 * listed.
 */
package irc

import data.ChannelUser

internal class HandleLineAddUser(
    private val nick: String,
) : (List<ChannelUser>) -> List<ChannelUser> {
    override fun invoke(users: List<ChannelUser>): List<ChannelUser> {
        return users + ChannelUser(nick)
    }
}
