package irc

/**
 * Represents a single parsed IRC line as received from the server.
 *
 * IRC wire format:
 *   [:<prefix>] <command> [<params> ...] [:<trailing>]
 */
data class ParsedLine(
    /** Prefix of the line, e.g. "nick!user@host" or "server.name". Null if absent. */
    val prefix: String?,
    /** Command or numeric code, e.g. "PRIVMSG", "353", "PING". */
    val command: String,
    /** All parameters of the line. */
    val params: List<String>
)
