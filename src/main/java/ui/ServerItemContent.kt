/*
 * Draws one server row in a lazy list as a ServerCard followed by 12 dp of space, reading
 * per-server state keyed by server id. The card's callbacks write back into shared mutable state:
 * the channel input text, the opened channel lists, the editing target and dialog flag, and the
 * server list, which is reloaded from the repository after a delete. Opening or selecting a
 * channel joins it on the server's live connection when one exists, then passes the server id and
 * channel to onOpenChannel.
 */
package ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import data.ServerConfig
import data.ServerRepository
import irc.ConnectionManager
import kotlinx.coroutines.CoroutineScope

internal class ServerItemContent(
    private val items: List<ServerConfig>,
    private val connectedIds: State<Set<String>>,
    private val channelInputs: MutableState<Map<String, String>>,
    private val openedChannels: MutableState<Map<String, List<String>>>,
    private val coroutineScope: CoroutineScope,
    private val onOpenChannel: (String, String) -> Unit,
    private val editingServer: MutableState<ServerConfig?>,
    private val showAddDialog: MutableState<Boolean>,
    private val repo: ServerRepository,
    private val servers: MutableState<List<ServerConfig>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val server = items[index]
        val isConnected = server.id in connectedIds.value
        // A server with no saved input starts with "#" in the field.
        val channelInput = channelInputs.value[server.id] ?: "#"
        val channels = openedChannels.value[server.id] ?: emptyList()
        
        // Blank names are ignored when opening a channel. Selecting a channel joins it again but
        // leaves openedChannels unchanged.
        ServerCard(
            server = server,
            isConnected = isConnected,
            channelInput = channelInput,
            channels = channels,
            onChannelInputChange = { channelInputs.value = channelInputs.value + (server.id to it) },
            onConnect = { connectServer(coroutineScope, onOpenChannel, openedChannels, server) },
            onEdit = { editingServer.value = server; showAddDialog.value = true },
            onDelete = { repo.remove(server.id); servers.value = repo.loadAll() },
            onOpenChannel = { ch ->
                if (ch.isBlank()) return@ServerCard
                val conn = ConnectionManager.connectionFor(server.id)
                if (conn != null) conn.joinChannel(ch)
                // Only record the channel for this server if it is not listed yet
                val cur = openedChannels.value[server.id] ?: emptyList()
                if (ch !in cur) {
                    // A new map is assigned instead of changing the old one, so the state sees the
                    // update. For example, if cur is [#a], opening #b stores [#a, #b].
                    openedChannels.value = openedChannels.value + (server.id to cur + ch)
                }
                onOpenChannel(server.id, ch)
            },
            onSelectChannel = { ch ->
                val conn = ConnectionManager.connectionFor(server.id)
                if (conn != null) conn.joinChannel(ch)
                onOpenChannel(server.id, ch)
            }
        )
        Spacer(Modifier.height(12.dp))
    }
}
