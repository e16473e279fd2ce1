package ui

/** Kicks [nick] from the channel identified by [channelName] on the server identified by [serverId]. */
class KickNickHandler(
    private val serverId:    String,
    private val channelName: String,
) : (String) -> Unit {
    /**
     * Nick is passed unchanged; the action also receives this channelName.
     */
    override fun invoke(nick: String) =
        withConnection(serverId, channelName, KickUserAction(channelName, nick))
}
