/*
 * Handles connection status text, but acts only while that connection is still the exact instance
 * registered for its server.
 */
package irc

import data.ServerConfig
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.update

internal class ConnectMessageHandler(
    private val config: ServerConfig,
    private val conn: AtomicReference<IrcConnection>,
) : (String) -> Unit {
    override fun invoke(msg: String) {
        if (ConnectionManager.connections[config.id] === conn.get()) {
            // The new text replaces any earlier status stored for this server id.
            ConnectionManager._statuses.update { it + (config.id to msg) }
            ConnectionManager.enqueue(ConnectStatusTask(config, msg))
        }
    }
}
