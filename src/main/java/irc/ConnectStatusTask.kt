/*
 * Deferred action posting status text to the main buffer with the bracketed server label in front,
 * e.g. "[net] text".
 */
package irc

import data.MessageKind
import data.ServerConfig

internal class ConnectStatusTask(
    private val config: ServerConfig,
    private val msg: String,
) : () -> Unit {
    override fun invoke() {
        ConnectionManager.addMainLine(MessageKind.SYSTEM, null, "[" + config.label + "] " + msg)
    }
}
