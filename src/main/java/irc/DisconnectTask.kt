/*
 * Deferred cleanup for a disconnected server: drops its pending WHOIS entries, posts one
 * timestamped notice to each of its buffers, empties their user lists, logs to the main buffer and
 * flushes saves.
 */
package irc

import data.BufferKey
import data.IrcMessage
import data.MessageKind
import kotlinx.coroutines.flow.update

internal class DisconnectTask(
    private val serverId: String,
    private val openKeys: Collection<BufferKey>,
    private val label: String,
) : () -> Unit {
    override fun invoke() {
        ConnectionManager.pendingWhois.remove(serverId)
        val now = System.currentTimeMillis()
        // Keys come from existing buffers and from the given open keys, with duplicates removed so
        // each buffer gets only one notice.
        val keys = (ConnectionManager._buffers.value.keys.filter { it.serverId == serverId } +
            openKeys.filter { it.serverId == serverId }).distinct()
        keys.forEach { key ->
            ConnectionManager.addMessage(key, IrcMessage(now, MessageKind.SYSTEM, null, "Disconnected from " + label))
        }
        // The server is gone, so its channels keep no users; other servers' buffers are kept as they are.
        ConnectionManager._buffers.update { map ->
            map.mapValues { (key, buf) ->
                if (key.serverId == serverId) buf.copy(users = emptyList()) else buf
            }
        }
        ConnectionManager.addMainLine(MessageKind.SYSTEM, null, "[" + label + "] Disconnected")
        ConnectionManager.flushAllSaves()
    }
}
