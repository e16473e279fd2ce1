package ui

/** Removes @op from [nick] in the channel identified by [channelName] on the server identified by [serverId]. */
class DeopNickHandler(
    private val serverId:    String,
    private val channelName: String,
) : (String) -> Unit {
    /**
     * Same form as op, but "-o" removes the mode from nick.
     */
    override fun invoke(nick: String) = withConnection(serverId, channelName) { conn ->
        conn.setMode(channelName, "-o", nick)
    }
}
