/*
 * Deferred action that hands one parsed line to ConnectionManager.handleLine under the config's
 * server id.
 */
package irc

import data.ServerConfig

internal class ConnectLineTask(
    private val config: ServerConfig,
    private val line: ParsedLine,
) : () -> Unit {
    override fun invoke() {
        ConnectionManager.handleLine(config.id, line)
    }
}
