/*
 * Connects the IRC connections to the buffer state the UI shows. Each IrcConnection delivers
 * parsed lines and status words through the handlers built in connect. handleLine turns each line
 * into buffer messages, user-list changes, own-nick updates and WHOIS output. addMessage then
 * schedules a save of the changed buffer through historyRepo. Buffers are immutable maps swapped
 * inside StateFlows, so readers always see a whole snapshot. pendingWhois is a plain map that only
 * worker tasks touch.
 */
package irc

import data.BufferKey
import data.ChannelBuffer
import data.ChannelUser
import data.HistoryRepository
import data.IrcMessage
import data.MAIN_BUFFER_KEY
import data.MessageKind
import data.ServerConfig
import data.isChannelName
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Holds every connection and every buffer. Changes to buffers run as tasks on one ordered worker
 * ([enqueue]); the UI reads [buffers], [ownNicksFlow] and [statuses].
 */
object ConnectionManager {
    /**
     * One open WHOIS: the nick as asked, when the request was sent, and whether its header line is
     * already in the main buffer.
     */
    data class PendingWhois(val nick: String, val sentAtMillis: Long, val headerShown: Boolean)

    /** A WHOIS with no reply for this long is dropped. */
    private const val WHOIS_TIMEOUT_MS = 60_000L

    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * One thread runs every queued task in order, so buffer changes made through enqueue never
     * race each other. Being a daemon thread, it does not keep the process alive.
     */
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "wIRC worker").apply { isDaemon = true } }

    /**
     * Keyed by server id. It holds a connection from the moment it is created, while connectionFor
     * returns only connected ones.
     */
    val connections = ConcurrentHashMap<String, IrcConnection>()
    private val configs = ConcurrentHashMap<String, ServerConfig>()

    /**
     * Each change swaps in a new map instead of mutating the old one.
     */
    internal val _buffers = MutableStateFlow<Map<BufferKey, ChannelBuffer>>(emptyMap())
    val buffers: StateFlow<Map<BufferKey, ChannelBuffer>> = _buffers.asStateFlow()

    /**
     * The current nick per server id: the configured nick after connect, then the nick confirmed
     * by 001 or changed by NICK.
     */
    private val _ownNicks = MutableStateFlow<Map<String, String>>(emptyMap())
    val ownNicksFlow: StateFlow<Map<String, String>> = _ownNicks.asStateFlow()

    /** Latest status word per server id: "Connecting…", "Connected", an error or "Disconnected". */
    internal val _statuses = MutableStateFlow<Map<String, String>>(emptyMap())
    val statuses: StateFlow<Map<String, String>> = _statuses.asStateFlow()

    /**
     * tryEmit never suspends the worker. When the 64 extra slots are full it returns false and
     * that key is not emitted.
     */
    private val _privateMessages = MutableSharedFlow<BufferKey>(extraBufferCapacity = 64)
    /** The buffer of each incoming private message, so its window can open. */
    val privateMessages: SharedFlow<BufferKey> = _privateMessages.asSharedFlow()

    /** Per server id, the WHOIS requests waiting for replies, keyed by lowercase nick. Worker only. */
    internal val pendingWhois = HashMap<String, HashMap<String, PendingWhois>>()

    /**
     * Holds at most one job per buffer. While a buffer has an entry here, further changes do not
     * schedule another save.
     */
    internal val pendingSaveJobs = ConcurrentHashMap<BufferKey, Job>()

    /** Where buffers are saved; setting it loads the main buffer's history. */
    @Volatile var historyRepo: HistoryRepository? = null
        set(value) {
            field = value
            // Runs on the worker, so the main buffer is created from the new repository's history
            // in order with other buffer changes.
            enqueue(EnsureMainBufferTask)
        }

    /**
     * A task that throws is printed and dropped, so later tasks still run.
     */
    fun enqueue(task: () -> Unit) {
        worker.execute {
            try {
                task()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Hides connections that exist but are not connected yet, or no longer are.
     */
    fun connectionFor(serverId: String): IrcConnection? = connections[serverId]?.takeIf { it.isConnected }

    fun isConnected(serverId: String): Boolean = connectionFor(serverId) != null

    fun connect(config: ServerConfig) {
        // Kept so that 001 handling, label and ownNick can find the settings later.
        configs[config.id] = config
        connections.remove(config.id)?.quit("Reconnecting")
        // The handlers are built before the connection exists, so they get this reference; it is
        // filled in before start.
        val ref = AtomicReference<IrcConnection>()
        val conn = IrcConnection(config, ConnectLineHandler(config, ref), ConnectMessageHandler(config, ref))
        ref.set(conn)
        connections[config.id] = conn
        // Until the server answers 001, the configured nick counts as the own nick.
        _ownNicks.update { it + (config.id to config.nick) }
        conn.start()
    }

    /** Quits the server and tells every buffer of it, the open windows' [openKeys] included. */
    fun disconnect(serverId: String, openKeys: Collection<BufferKey>) {
        connections.remove(serverId)?.quit("Leaving")
        // The status entry goes at once. The buffer notices run later on the worker, using the
        // label read now.
        _statuses.update { it - serverId }
        enqueue(DisconnectTask(serverId, openKeys, label(serverId)))
    }

    fun ensureBuffer(key: BufferKey) {
        // Fast path. The history read happens outside update because update may run its lambda
        // more than once.
        if (key in _buffers.value) return
        val history = historyRepo?.loadMessages(key) ?: emptyList()
        // Checked again inside update, so a buffer added in the meantime is kept and not replaced
        // by history.
        _buffers.update { if (key in it) it else it + (key to ChannelBuffer(messages = history)) }
    }

    fun addMessage(key: BufferKey, msg: IrcMessage) {
        ensureBuffer(key)
        _buffers.update { map ->
            val buf = map.getValue(key)
            map + (key to buf.copy(messages = buf.messages + msg))
        }
        scheduleSave(key)
    }

    private fun scheduleSave(key: BufferKey) {
        // computeIfAbsent makes a job only when none is pending, so a burst of lines for one
        // buffer yields one save.
        pendingSaveJobs.computeIfAbsent(key) { ScheduleSaveTask(key)(it) }
    }

    /** Saves every buffer with a pending save now, instead of after the debounce. */
    fun flushAllSaves() {
        // The keys are copied first because entries are removed inside the loop. Each pending job
        // is cancelled and the buffer's current lines are written on the calling thread.
        pendingSaveJobs.keys.toList().forEach { key ->
            pendingSaveJobs.remove(key)?.cancel()
            historyRepo?.saveMessages(key, _buffers.value[key]?.messages ?: emptyList())
        }
    }

    fun addMainLine(kind: MessageKind, nick: String?, text: String) =
        addMessage(MAIN_BUFFER_KEY, IrcMessage(System.currentTimeMillis(), kind, nick, text))

    fun addSystemMessage(serverId: String, channelName: String, text: String) = enqueue(
        AddSystemMessageTask(BufferKey(serverId, channelName), IrcMessage(System.currentTimeMillis(), MessageKind.SYSTEM, null, text))
    )

    /** Puts [msg] in the target's buffer when it has one, else [echo] in the main buffer. */
    fun addOutgoing(serverId: String, target: String, msg: IrcMessage, echo: String) {
        val key = BufferKey(serverId, target)
        // Only an existing buffer gets the line; this never creates one, so sending to a target
        // with no window leaves no new buffer behind.
        if (key in _buffers.value) addMessage(key, msg) else addMainLine(MessageKind.SYSTEM, null, echo)
    }

    /**
     * Falls back to the configured nick, then to an empty string.
     */
    private fun ownNick(serverId: String) = _ownNicks.value[serverId] ?: configs[serverId]?.nick ?: ""

    fun sendChannelMessage(serverId: String, target: String, text: String) {
        val conn = connectionFor(serverId) ?: return
        // The line goes to the server first; the echo is then queued so the worker changes the
        // buffers.
        conn.sendMessage(target, text)
        val msg = IrcMessage(System.currentTimeMillis(), MessageKind.OWN_MESSAGE, ownNick(serverId), text)
        enqueue(SendChannelMessageTask(serverId, target, msg, text))
    }

    fun sendChannelAction(serverId: String, target: String, action: String) {
        val conn = connectionFor(serverId) ?: return
        conn.sendAction(target, action)
        val nick = ownNick(serverId)
        val msg = IrcMessage(System.currentTimeMillis(), MessageKind.ACTION, nick, action)
        enqueue(SendChannelActionTask(serverId, target, msg, nick, action))
    }

    fun sendRaw(serverId: String, line: String) {
        connectionFor(serverId)?.send(line)
    }

    /** Joins each channel of "#a,#b" and returns their names. */
    fun joinChannels(serverId: String, channels: String): List<String> {
        // "#a, #b,," gives [#a, #b]. The names are returned even when not connected, and then
        // nothing is sent.
        val names = channels.split(',').map { it.trim() }.filter { it.isNotEmpty() }
        connectionFor(serverId)?.let { conn -> names.forEach { conn.joinChannel(it) } }
        return names
    }

    fun partChannel(serverId: String, channel: String, reason: String) {
        connectionFor(serverId)?.partChannel(channel, reason)
    }

    fun whois(serverId: String, nicks: String) {
        val conn = connectionFor(serverId) ?: return
        // Queued before the request goes out, so no reply can be handled before it is pending.
        enqueue(WhoisPendingTask(serverId, nicks.split(',', ' ').filter { it.isNotBlank() }))
        conn.whois(nicks)
    }

    /** Shows the header of [p] in the main buffer, once. */
    fun showWhoisHeader(serverId: String, p: PendingWhois) {
        addMainLine(MessageKind.SYSTEM, null, "[" + label(serverId) + "] WHOIS " + p.nick)
        // Stored under the lowercase nick, the same key that reply handling looks up.
        pendingWhois[serverId]?.put(p.nick.lowercase(), p.copy(headerShown = true))
    }

    private fun label(serverId: String) = configs[serverId]?.label ?: serverId

    private fun updateUsers(key: BufferKey, transform: (List<ChannelUser>) -> List<ChannelUser>) {
        ensureBuffer(key)
        _buffers.update { map ->
            val buf = map.getValue(key)
            map + (key to buf.copy(users = transform(buf.users)))
        }
    }

    /** The server's buffers whose user list holds [nick]. */
    private fun buffersWith(serverId: String, nick: String) =
        _buffers.value.filter { (key, buf) -> key.serverId == serverId && buf.users.any { it.nick == nick } }.keys

    /** Handles one line from [serverId]'s connection; runs on the worker. */
    fun handleLine(serverId: String, line: ParsedLine) {
        val now = System.currentTimeMillis()
        // "alice!u@host" gives alice. A prefix without '!' is kept whole, and a line with no
        // prefix gives an empty string.
        val from = line.prefix?.substringBefore('!') ?: ""
        val p = line.params
        // Every message made from one server line shares this timestamp.
        fun add(key: BufferKey, kind: MessageKind, nick: String?, text: String) = addMessage(key, IrcMessage(now, kind, nick, text))
        when (line.command) {
            "001" -> {
                // The first 001 parameter is the nick the server actually registered.
                p.firstOrNull()?.let { nick -> _ownNicks.update { it + (serverId to nick) } }
                val config = configs[serverId] ?: return
                val conn = connections[serverId] ?: return
                // Each on-connect command is trimmed and loses one leading slash, then is sent
                // raw: "/away busy" becomes "away busy". Blank commands are skipped.
                config.onConnectCommands.filter { it.isNotBlank() }.forEach { conn.send(it.trim().removePrefix("/")) }
                // Auto-joins are sent after the on-connect commands.
                config.autoJoin.forEach { conn.joinChannel(it) }
            }
            "PING" -> Unit // answered by IrcConnection as soon as it is read
            "PRIVMSG", "NOTICE" -> {
                if (p.size < 2) return
                val toChannel = isChannelName(p[0])
                var text = p[1]
                var kind = if (line.command == "NOTICE") MessageKind.NOTICE else MessageKind.MESSAGE
                // A body starting with the 0x01 marker is CTCP. Only ACTION is shown, with its
                // prefix and closing marker removed; any other CTCP request is dropped.
                if (text.startsWith("\u0001")) {
                    if (!text.startsWith("\u0001ACTION ")) return
                    text = text.removePrefix("\u0001ACTION ").removeSuffix("\u0001")
                    kind = MessageKind.ACTION
                }
                when {
                    toChannel -> add(BufferKey(serverId, p[0]), kind, from, text)
                    // A notice not sent to a channel goes to the main buffer, tagged with the
                    // server label, instead of opening a private buffer.
                    kind == MessageKind.NOTICE -> add(MAIN_BUFFER_KEY, kind, from, "[" + label(serverId) + "] " + text)
                    else -> {
                        // A private message is filed under the sender's nick, and its key is
                        // announced so that its window can open.
                        val key = BufferKey(serverId, from)
                        add(key, kind, from, text)
                        _privateMessages.tryEmit(key)
                    }
                }
            }
            "JOIN" -> {
                val key = BufferKey(serverId, p.firstOrNull() ?: return)
                // The own JOIN starts the channel with an empty user list. Another nick is passed
                // to HandleLineAddUser.
                if (from == ownNick(serverId)) updateUsers(key) { emptyList() } else updateUsers(key, HandleLineAddUser(from))
                add(key, MessageKind.JOIN, from, "$from has joined ${key.name}")
            }
            "PART" -> {
                val key = BufferKey(serverId, p.firstOrNull() ?: return)
                add(key, MessageKind.PART, from, "$from has left ${key.name}" + (p.getOrNull(1)?.let { " ($it)" } ?: ""))
                // When the own nick leaves, the list is emptied; another nick is passed to
                // HandleLineRemoveNick.
                if (from == ownNick(serverId)) updateUsers(key) { emptyList() } else updateUsers(key, HandleLineRemoveNick(from))
            }
            "QUIT" -> buffersWith(serverId, from).forEach { key ->
                add(key, MessageKind.QUIT, from, "$from has quit" + (p.firstOrNull()?.let { " ($it)" } ?: ""))
                // A quit names no channel, so only buffers whose user list holds the nick get the
                // quit line. The nick is then removed from each of them.
                updateUsers(key, HandleLineRemoveNick(from))
            }
            "NICK" -> {
                val newNick = p.firstOrNull() ?: return
                // Compared with the old nick before the own nick is updated.
                if (from == ownNick(serverId)) _ownNicks.update { it + (serverId to newNick) }
                // Looked up by the old nick, so only channels that list it get the line and the
                // renamed entry.
                buffersWith(serverId, from).forEach { key ->
                    add(key, MessageKind.NICK, from, "$from is now known as $newNick")
                    updateUsers(key) { users -> users.map { if (it.nick == from) it.copy(nick = newNick) else it } }
                }
            }
            "KICK" -> {
                if (p.size < 2) return
                // KICK parameters are the channel, the kicked nick and an optional reason.
                val key = BufferKey(serverId, p[0])
                add(key, MessageKind.KICK, from, "${p[1]} was kicked by $from" + (p.getOrNull(2)?.let { " ($it)" } ?: ""))
                if (p[1] == ownNick(serverId)) updateUsers(key) { emptyList() } else updateUsers(key, HandleLineRemoveKicked(p[1]))
            }
            "MODE" -> {
                // Modes whose target is not a channel are ignored.
                if (p.size < 2 || !isChannelName(p[0])) return
                val key = BufferKey(serverId, p[0])
                add(key, MessageKind.MODE, from, "$from sets mode " + p.drop(1).joinToString(" "))
                // The user list changes only when a third parameter exists; that nick is passed
                // with the mode string p[1]. For example, "MODE #c +o bob" passes bob and +o.
                p.getOrNull(2)?.let { updateUsers(key, HandleLineModeUsers(it, p[1])) }
            }
            "353" -> {
                // The 353 parameters are the own nick, a channel-type symbol, the channel and the
                // space-separated names.
                if (p.size < 4) return
                val parsed = p[3].split(' ').filter { it.isNotEmpty() }.map { name ->
                    val flags = name.takeWhile { it in "~&@%+" }
                    ChannelUser(name.drop(flags.length), isOp = '@' in flags, isVoice = '+' in flags)
                }
                updateUsers(BufferKey(serverId, p[2]), HandleLineMergeUsers(parsed))
            }
            "366" -> Unit // end of NAMES: the list is complete
            "311", "312", "313", "317", "318", "319", "401" -> {
                // In these replies p[0] is the own nick and p[1] is the nick asked about.
                val nick = p.getOrNull(1) ?: return
                val pending = pendingWhois[serverId] ?: return
                // The WHOIS_TIMEOUT_MS cutoff is applied before the lookup, so a reply whose
                // request has expired finds no entry.
                pending.values.removeIf(StaleWhoisFilter(now - WHOIS_TIMEOUT_MS))
                // Replies about a nick no request is open for are ignored.
                val entry = pending[nick.lowercase()] ?: return
                if (!entry.headerShown) showWhoisHeader(serverId, entry)
                // For every reply kind, the last parameter holds the trailing text.
                val text = when (line.command) {
                    "311" -> "$nick is ${p.getOrNull(2)}@${p.getOrNull(3)} (${p.lastOrNull()})"
                    "312" -> "$nick is on ${p.getOrNull(2)} (${p.lastOrNull()})"
                    "317" -> "$nick has been idle ${p.getOrNull(2)}s"
                    "319" -> "$nick is in ${p.lastOrNull()}"
                    else -> "$nick: ${p.lastOrNull()}"
                }
                // Queued instead of added directly, so this line runs as its own task after the
                // current one.
                enqueue(WhoisTextTask("  $text"))
                // 318 (end of WHOIS) and 401 (no such nick) close the request; other replies leave
                // it open.
                if (line.command == "318" || line.command == "401") pending.remove(nick.lowercase())
            }
            "ERROR" -> addMainLine(MessageKind.SYSTEM, null, "[" + label(serverId) + "] " + p.lastOrNull().orEmpty())
            else -> if (line.command.length == 3 && line.command[0] in "45") {
                // Error replies (nick in use, not a channel operator, …) go to the main buffer.
                addMainLine(MessageKind.SYSTEM, null, "[" + label(serverId) + "] " + p.drop(1).joinToString(" "))
            }
        }
    }
}
