/*
 * This is the main window's server management. It shows a list of server cards with connect, edit,
 * delete and channel-open controls, a dialog that builds a ServerConfig from text fields, and the
 * main buffer's lines with the newest at the bottom. MainWindowContent owns all state as
 * remembered MutableStates: the loaded servers, per-server channel input, the channels opened per
 * server, and the server being edited. It passes these states down to plain functions such as
 * connectServer and serverEditDialogSave, which read and write them. A save writes through the
 * repository and then reloads the whole server list from it, so the cards always show what was
 * stored.
 */
package ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.rememberDialogState
import data.MAIN_BUFFER_KEY
import data.ServerConfig
import data.ServerRepository
import irc.ConnectionManager
import java.text.SimpleDateFormat
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Connects [server] off the UI thread, and records and opens each of its auto-join channels. */
internal fun connectServer(
    coroutineScope: CoroutineScope,
    onOpenChannel: (String, String) -> Unit,
    openedChannels: MutableState<Map<String, List<String>>>,
    server: ServerConfig,
) {
    // The connect call runs on the IO dispatcher in the caller's scope, and nothing below waits
    // for it. Channel windows therefore open at once, even before the connection is up.
    coroutineScope.launch(Dispatchers.IO) { ConnectionManager.connect(server) }
    val cur = openedChannels.value[server.id] ?: emptyList()
    // The map is replaced rather than mutated, so Compose sees the change. distinct keeps each
    // channel once: if [#a] is already recorded and autoJoin is [#a, #b], the result is [#a, #b].
    openedChannels.value = openedChannels.value + (server.id to (cur + server.autoJoin).distinct())
    // Every auto-join channel is passed on, including channels that were already recorded.
    server.autoJoin.forEach { onOpenChannel(server.id, it) }
}

/** Turns the dialog's fields into a ServerConfig (an edit keeps its id) and hands it to [onSave]. */
internal fun serverEditDialogSave(
    existing: ServerConfig?,
    onSave: (ServerConfig) -> Unit,
    hostState: MutableState<String>,
    labelState: MutableState<String>,
    portState: MutableState<String>,
    useTlsState: MutableState<Boolean>,
    nickState: MutableState<String>,
    autoJoinState: MutableState<String>,
    onConnectCommandsState: MutableState<String>,
) {
    // The trimmed host is also the label when the label field is left blank.
    val host = hostState.value.trim()
    // A new server gets a fresh random id; an edit keeps the existing id, so saving replaces that
    // server's entry. If the port is blank or not a number, it falls back to 6697 with TLS and
    // 6667 without, so "abc" with TLS gives 6697. Auto-join is split on commas and spaces with
    // empty pieces dropped, so "#a, #b" gives [#a, #b]. Commands are taken one per line, and blank
    // lines are dropped.
    onSave(ServerConfig(
        id = existing?.id ?: UUID.randomUUID().toString(),
        label = labelState.value.trim().ifEmpty { host },
        host = host,
        port = portState.value.trim().toIntOrNull() ?: if (useTlsState.value) 6697 else 6667,
        useTls = useTlsState.value,
        nick = nickState.value.trim(),
        autoJoin = autoJoinState.value.split(',', ' ').map { it.trim() }.filter { it.isNotEmpty() },
        onConnectCommands = onConnectCommandsState.value.lines().map { it.trim() }.filter { it.isNotEmpty() },
    ))
}

/**
 * The dialog's form is bound directly to the caller's states, so every keystroke updates the state
 * that the save step reads.
 */
@Composable
internal fun ServerEditDialogBody(
    focusManager: FocusManager,
    labelState: MutableState<String>,
    hostState: MutableState<String>,
    portState: MutableState<String>,
    useTlsState: MutableState<Boolean>,
    nickState: MutableState<String>,
    autoJoinState: MutableState<String>,
    onConnectCommandsState: MutableState<String>,
    onDismiss: () -> Unit,
    existing: ServerConfig?,
    onSave: (ServerConfig) -> Unit,
) {
    // A multi-line field shows at least three lines; single-line fields show one.
    @Composable
    fun Field(label: String, state: MutableState<String>, singleLine: Boolean = true) = OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        singleLine = singleLine,
        minLines = if (singleLine) 1 else 3,
        modifier = Modifier.fillMaxWidth(),
    )
    // The column scrolls, so a long command list still fits inside the dialog's fixed size.
    Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Field("Label", labelState)
        Field("Host", hostState)
        Field("Port", portState)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = useTlsState.value, onCheckedChange = { useTlsState.value = it })
            Text("TLS")
        }
        Field("Nick", nickState)
        Field("Auto-join channels", autoJoinState)
        Field("On-connect commands (one a line)", onConnectCommandsState, singleLine = false)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = {
                focusManager.clearFocus()
                ServerEditSaveAction(existing, onSave, hostState, labelState, portState, useTlsState, nickState, autoJoinState, onConnectCommandsState)()
            }) { Text("Save") }
            TextButton(onClick = onDismiss) { Text("Cancel") }
        }
    }
}

/**
 * The card is stateless: every value and every action comes from the caller, which keeps the
 * per-server input and channel lists.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ServerCard(
    server: ServerConfig,
    isConnected: Boolean,
    channelInput: String,
    channels: List<String>,
    onChannelInputChange: (String) -> Unit,
    onConnect: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onOpenChannel: (String) -> Unit,
    onSelectChannel: (String) -> Unit,
) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(server.label, fontWeight = FontWeight.Bold)
            Text(server.host + ":" + server.port + if (server.useTls) " (TLS)" else "")
            Text(if (isConnected) "Connected" else "Not connected", color = if (isConnected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Connect is disabled while the server counts as connected.
                Button(onClick = onConnect, enabled = !isConnected) { Text("Connect") }
                TextButton(onClick = onEdit) { Text("Edit") }
                TextButton(onClick = onDelete) { Text("Delete") }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = channelInput,
                    onValueChange = onChannelInputChange,
                    label = { Text("Channel") },
                    singleLine = true,
                    modifier = Modifier.weight(1f).onPreviewKeyEvent {
                        // Only the key-down of Enter opens the channel, and returning true
                        // consumes the event so the single-line field never sees it. Key-up and
                        // other keys pass through to the field.
                        if (it.key == Key.Enter && it.type == KeyEventType.KeyDown) { onOpenChannel(channelInput); true } else false
                    },
                )
                Button(onClick = { onOpenChannel(channelInput) }) { Text("Open") }
            }
            // The channel buttons wrap onto further rows when they do not fit on one.
            if (channels.isNotEmpty()) FlowRow {
                channels.forEach { ch -> TextButton(onClick = { onSelectChannel(ch) }) { Text(ch) } }
            }
        }
    }
}

/** The "wIRC main" window's content: the server list, the server dialog and the main buffer's lines. */
@Composable
fun MainWindowContent(repo: ServerRepository, onOpenChannel: (String, String) -> Unit) {
    // The server list is loaded once, on first composition. It is loaded again only when a save
    // replaces the state's value.
    val servers = remember { mutableStateOf(repo.loadAll()) }
    val statuses by ConnectionManager.statuses.collectAsState()
    // Only a status string equal to "Connected" counts. The set is recomputed whenever statuses
    // emits.
    val connectedIds = remember { derivedStateOf { statuses.filterValues { it == "Connected" }.keys } }
    val channelInputs = remember { mutableStateOf(mapOf<String, String>()) }
    val openedChannels = remember { mutableStateOf(mapOf<String, List<String>>()) }
    val editingServer = remember { mutableStateOf<ServerConfig?>(null) }
    val showAddDialog = remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()
    val buffers by ConnectionManager.buffers.collectAsState()
    // The formatter is remembered, so one instance serves every main-buffer line.
    val timeFormat = remember { SimpleDateFormat("HH:mm") }

    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Servers", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                // editingServer is cleared first, so the shared dialog opens empty in add mode.
                Button(onClick = { editingServer.value = null; showAddDialog.value = true }) { Text("Add server") }
            }
            LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
                // Each row is keyed by its server's id, so a row's state follows its server when
                // the list changes.
                val items = servers.value
                val itemContent = ServerItemContent(
                    items, connectedIds, channelInputs, openedChannels, coroutineScope, onOpenChannel,
                    editingServer, showAddDialog, repo, servers,
                )
                // Called through the class itself: its composable invoke has no bridge for the function type.
                items(
                    count = items.size,
                    key = ItemKeyAt({ (it as ServerConfig).id }, items),
                    contentType = ItemContentTypeAt(NullContentType, items),
                ) { index -> itemContent.invoke(this, index) }
            }
            HorizontalDivider()
            // Until the main buffer exists, no lines are shown.
            val lines = buffers[MAIN_BUFFER_KEY]?.messages ?: emptyList()
            SelectionContainer(Modifier.weight(1f).fillMaxWidth()) {
                // In reverse layout, item 0 sits at the bottom, and the index is mirrored so that
                // it is the newest message. With three lines, index 0 shows lines[2] and index 2
                // shows lines[0].
                LazyColumn(reverseLayout = true) {
                    items(lines.size) { index ->
                        val msg = lines[lines.size - 1 - index]
                        Text("[" + timeFormat.format(msg.timestamp) + "] " + msg.text, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }

    // One dialog serves both add and edit. editingServer decides the title and whether the fields
    // start filled, and close resets both flags.
    if (showAddDialog.value) {
        val existing = editingServer.value
        val close = { showAddDialog.value = false; editingServer.value = null }
        DialogWindow(
            onCloseRequest = close,
            title = if (existing == null) "Add server" else "Edit server",
            state = rememberDialogState(size = DpSize(440.dp, 680.dp)),
        ) {
            Surface(Modifier.fillMaxSize()) {
                // A save stores the config, reloads the list from the repository, and closes the
                // dialog, in that order.
                ServerEditDialog(existing, close) { config ->
                    repo.save(config)
                    servers.value = repo.loadAll()
                    close()
                }
            }
        }
    }
}

/** The server dialog's fields, filled from [existing] when editing. */
@Composable
internal fun ServerEditDialog(existing: ServerConfig?, onDismiss: () -> Unit, onSave: (ServerConfig) -> Unit) {
    fun <T> field(value: T) = mutableStateOf(value)
    // The states are recreated whenever the edited server changes, so opening a different server
    // never shows the previous one's text. A new server's port field starts at "6667".
    val states = remember(existing) {
        // The order is label, host, port, nick, auto-join, commands, and the indexes passed below
        // depend on it.
        listOf(
            field(existing?.label ?: ""), field(existing?.host ?: ""), field(existing?.port?.toString() ?: "6667"),
            field(existing?.nick ?: ""), field(existing?.autoJoin?.joinToString(", ") ?: ""),
            field(existing?.onConnectCommands?.joinToString("\n") ?: ""),
        )
    }
    // TLS is kept apart from the list because it is a Boolean rather than text.
    val useTlsState = remember(existing) { mutableStateOf(existing?.useTls ?: false) }
    ServerEditSurface(
        LocalFocusManager.current, states[0], states[1], states[2], useTlsState, states[3], states[4], states[5],
        onDismiss, existing, onSave,
    )
}
