/*
 * User-list transform that removes every entry whose nick equals the given one, compared
 * case-sensitively.
 */
package irc

import data.ChannelUser

internal class HandleLineRemoveNick(
    private val nick: String,
) : (List<ChannelUser>) -> List<ChannelUser> {
    override fun invoke(users: List<ChannelUser>): List<ChannelUser> {
        return users.filterNot { it.nick == nick }
    }
}
