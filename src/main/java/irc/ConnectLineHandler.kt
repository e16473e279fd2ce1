package irc

import data.ServerConfig
import java.util.concurrent.atomic.AtomicReference

/**
 * Reads conn on each call, so the reference can be set after this handler is built.
 */
internal class ConnectLineHandler(
    private val config: ServerConfig,
    private val conn: AtomicReference<IrcConnection>,
) : (ParsedLine) -> Unit {
    override fun invoke(line: ParsedLine) {
        // Only handle lines from the connection that is still registered for this server
        if (ConnectionManager.connections[config.id] === conn.get()) ConnectionManager.enqueue(ConnectLineTask(config, line))
    }
}
