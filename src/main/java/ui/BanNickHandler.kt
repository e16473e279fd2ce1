package ui

/** Bans [nick] from the channel identified by [channelName] on the server identified by [serverId]. */
class BanNickHandler(
    private val serverId:    String,
    private val channelName: String,
) : (String) -> Unit {
    /**
     * Mask matches any user and host, e.g. "bob" becomes "bob!*@*".
     */
    override fun invoke(nick: String) = withConnection(serverId, channelName) { conn ->
        conn.ban(channelName, "$nick!*@*")
    }
}
