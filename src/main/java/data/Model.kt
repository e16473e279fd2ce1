/*
 * Shared data types: buffer keys, message lines numbered by a run-wide counter, channel users,
 * buffers and server settings. It also holds the channel-name test that both the IRC code and the
 * UI code use.
 */
package data

import java.util.concurrent.atomic.AtomicLong

/** Identifies one buffer: a channel or private conversation ([name]) on one server ([serverId]). */
data class BufferKey(val serverId: String, val name: String)

/** The main buffer: status lines, WHOIS output and echoes of messages sent to targets with no window. */
val MAIN_BUFFER_KEY = BufferKey("", "*main*")

enum class MessageKind { SYSTEM, MESSAGE, OWN_MESSAGE, ACTION, NOTICE, JOIN, PART, QUIT, KICK, NICK, MODE }

/**
 * Shared by every IrcMessage. It starts at 1 and counts up with each message created, including
 * messages rebuilt from saved history.
 */
private val nextSeq = AtomicLong(1)

/** One buffer line; [seq] is unique to each message made in this run and orders them. */
data class IrcMessage(
    val timestamp: Long,
    val kind: MessageKind,
    val nick: String?,
    val text: String,
    val seq: Long = nextSeq.getAndIncrement(),
)

/**
 * isOp and isVoice come from the @ and + prefixes in a NAMES reply.
 */
data class ChannelUser(val nick: String, val isOp: Boolean = false, val isVoice: Boolean = false)

data class ChannelBuffer(
    val messages: List<IrcMessage> = emptyList(),
    val users: List<ChannelUser> = emptyList(),
)

data class ServerConfig(
    val id: String,
    val label: String,
    val host: String,
    val port: Int,
    val useTls: Boolean,
    val nick: String,
    val autoJoin: List<String>,
    val onConnectCommands: List<String>,
)

/** Window position and size; any field may be missing. */
data class WindowBounds(val x: Float?, val y: Float?, val width: Float?, val height: Float?)

/**
 * A channel name starts with #, &, + or !: "#kotlin" is a channel, "alice" is not, and an empty
 * name is not.
 */
fun isChannelName(name: String): Boolean = name.isNotEmpty() && name[0] in "#&+!"
