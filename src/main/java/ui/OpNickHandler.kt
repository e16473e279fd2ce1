package ui

/** Grants @op to [nick] in the channel identified by [channelName] on the server identified by [serverId]. */
class OpNickHandler(
    private val serverId:    String,
    private val channelName: String,
) : (String) -> Unit {
    /**
     * Sends channel mode "+o" with nick as its argument, unchecked here.
     */
    override fun invoke(nick: String) = withConnection(serverId, channelName) { conn ->
        conn.setMode(channelName, "+o", nick)
    }
}
