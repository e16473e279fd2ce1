package irc

import data.ServerConfig
import kotlin.jvm.internal.Ref

/**
 * Reads conn.element on each call, so the reference can be set after this handler is built.
 */
internal class ConnectLineHandler(
    private val config: ServerConfig,
    private val conn: Ref.ObjectRef<IrcConnection>,
) : (ParsedLine) -> Unit {
    override fun invoke(line: ParsedLine) {
        // Only handle lines from the connection that is still registered for this server
        if (ConnectionManager.connections[config.id] === conn.element) ConnectionManager.enqueue(ConnectLineTask(config, line))
    }
}
