/*
 * User-list transform that applies one mode change to the user whose nick exactly matches target.
 */
package irc

import data.ChannelUser

internal class HandleLineModeUsers(
    private val target: String,
    private val modeStr: String,
) : (List<ChannelUser>) -> List<ChannelUser> {
    override fun invoke(users: List<ChannelUser>): List<ChannelUser> {
        // Only the exact strings +o, -o, +v and -v change a flag; any other mode string, such as
        // "+ov", leaves the user as it was.
        return users.map { u ->
            if (u.nick != target) u else when (modeStr) {
                "+o" -> u.copy(isOp = true)
                "-o" -> u.copy(isOp = false)
                "+v" -> u.copy(isVoice = true)
                "-v" -> u.copy(isVoice = false)
                else -> u
            }
        }
    }
}
