/*
 * Deferred action that records pending WHOIS entries for a server, keyed by lowercased nick, then
 * shows the header for the first nick.
 */
package irc

internal class WhoisPendingTask(
    private val serverId: String,
    private val nicks: List<String>,
) : () -> Unit {
    override fun invoke() {
        val now = System.currentTimeMillis()
        val pending = ConnectionManager.pendingWhois.getOrPut(serverId) { HashMap() }

        nicks.forEach { nick ->
            val key = nick.lowercase()
            pending[key] = ConnectionManager.PendingWhois(nick = nick, sentAtMillis = now, headerShown = false)
        }

        // nicks must be non-empty, since first() throws on an empty list.
        val first = nicks.first().lowercase()
        val p = pending.getValue(first)
        ConnectionManager.showWhoisHeader(serverId, p)
    }
}
