/*
 * Merges parsed users into a list; when a nick repeats, the existing entry is kept.
 */
package irc

import data.ChannelUser

internal class HandleLineMergeUsers(
    private val parsedUsers: List<ChannelUser>,
) : (List<ChannelUser>) -> List<ChannelUser> {
    override fun invoke(existing: List<ChannelUser>): List<ChannelUser> =
        (existing + parsedUsers).distinctBy { it.nick }
}
