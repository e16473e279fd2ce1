/*
 * User-list transform that drops every entry whose nick equals the kicked nick, compared
 * case-sensitively.
 */
package irc

import data.ChannelUser

internal class HandleLineRemoveKicked(
    private val kicked: String,
) : (List<ChannelUser>) -> List<ChannelUser> {
    override fun invoke(users: List<ChannelUser>): List<ChannelUser> {
        return users.filterNot { it.nick == kicked }
    }
}
