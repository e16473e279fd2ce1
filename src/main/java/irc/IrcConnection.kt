/*
 * Runs one socket connection to an IRC server on its own daemon thread. It registers with NICK and
 * USER, then reads lines until the socket ends, parsing each with parseLine. Commands go out
 * through send from any thread and are serialised on the writer. quit, or a failed write, closes
 * the socket; that ends the read loop and reports Disconnected. ParsedLine carries the prefix, the
 * uppercased command and the params, with the trailing text last.
 */
package irc

import data.ServerConfig
import java.io.BufferedWriter
import java.io.OutputStreamWriter
import java.net.InetSocketAddress
import java.net.Socket
import javax.net.ssl.SSLSocketFactory

/**
 * One connection to an IRC server. [start] connects and reads on its own thread: each line is
 * parsed and handed to [onLine]; "Connecting…", "Connected", an error and "Disconnected" go to
 * [onStatus].
 */
class IrcConnection(
    private val config: ServerConfig,
    private val onLine: (ParsedLine) -> Unit,
    private val onStatus: (String) -> Unit,
) {
    @Volatile private var socket: Socket? = null
    @Volatile private var writer: BufferedWriter? = null

    /**
     * False before the socket exists and after it is closed.
     */
    val isConnected: Boolean get() = socket?.let { it.isConnected && !it.isClosed } == true

    fun start() {
        Thread({ run() }, "wIRC " + config.label).apply { isDaemon = true }.start()
    }

    private fun run() {
        onStatus("Connecting…")
        try {
            // The socket is created unconnected so that the connect timeout below applies, with
            // TLS sockets too.
            val s = if (config.useTls) SSLSocketFactory.getDefault().createSocket() else Socket()
            // Gives up after 15 seconds without a connection.
            s.connect(InetSocketAddress(config.host, config.port), 15_000)
            socket = s
            writer = BufferedWriter(OutputStreamWriter(s.getOutputStream(), Charsets.UTF_8))
            send("NICK " + config.nick)
            send("USER " + config.nick + " 0 * :" + config.nick)
            // Reported once the registration lines are sent, not once the server accepts them.
            onStatus("Connected")
            s.getInputStream().bufferedReader(Charsets.UTF_8).forEachLine { raw ->
                val line = parseLine(raw) ?: return@forEachLine
                // PING is answered here on the reader thread, echoing its last parameter, before
                // the line is handed on.
                if (line.command == "PING") send("PONG :" + line.params.lastOrNull().orEmpty())
                onLine(line)
            }
        } catch (e: Exception) {
            // A closed socket means quit or close ended the read, so no error is shown. A failure
            // before the socket was stored is still reported.
            if (socket?.isClosed != true) onStatus("Error: " + (e.message ?: e.javaClass.simpleName))
        } finally {
            close()
            // Reached on every exit path, errors included.
            onStatus("Disconnected")
        }
    }

    /** Sends one raw line; does nothing when not connected. */
    fun send(line: String) {
        val w = writer ?: return
        try {
            // CR is removed and LF becomes a space, so one call always sends exactly one line.
            // Locking on the writer keeps lines from different threads from mixing.
            synchronized(w) { w.write(line.replace("\r", "").replace("\n", " ") + "\r\n"); w.flush() }
        } catch (_: Exception) {
            // A failed write closes the socket, which ends the reader loop.
            close()
        }
    }

    fun joinChannel(channel: String) = send("JOIN $channel")
    fun partChannel(channel: String, reason: String) = send("PART $channel :$reason")
    fun sendMessage(target: String, text: String) = send("PRIVMSG $target :$text")
    fun sendAction(target: String, action: String) = send("PRIVMSG $target :\u0001ACTION $action\u0001")
    fun setNick(nick: String) = send("NICK $nick")
    fun whois(nicks: String) = send("WHOIS $nicks")
    fun kick(channel: String, nick: String) = send("KICK $channel $nick")
    fun ban(channel: String, mask: String) = send("MODE $channel +b $mask")
    fun setMode(channel: String, mode: String, nick: String) = send("MODE $channel $mode $nick")

    fun quit(message: String) {
        send("QUIT :$message")
        close()
    }

    fun close() {
        try { socket?.close() } catch (_: Exception) {}
    }
}

/** `[:prefix] command params… [:trailing]`; the trailing parameter comes last. Null for a blank line. */
fun parseLine(raw: String): ParsedLine? {
    var rest = raw.trimEnd('\r', '\n')
    if (rest.isBlank()) return null
    var prefix: String? = null
    // For ":alice!u@h PRIVMSG #chan :hi there" the prefix is "alice!u@h", the command is PRIVMSG
    // and the params are ["#chan", "hi there"].
    if (rest.startsWith(":")) {
        prefix = rest.substring(1).substringBefore(' ')
        rest = rest.substringAfter(' ', "")
    }
    // When the rest starts with ':', all of it is trailing text; otherwise the trailing text
    // starts at the first " :".
    val trailingIdx = rest.indexOf(" :").let { if (rest.startsWith(":")) 0 else it }
    val head = if (trailingIdx >= 0) rest.substring(0, trailingIdx) else rest
    val words = head.split(' ').filter { it.isNotEmpty() }
    // A line holding only a prefix has no command and gives null.
    if (words.isEmpty()) return null
    val params = words.drop(1).toMutableList()
    // Skips the colon at index 0, or both the space and the colon.
    if (trailingIdx >= 0) params += rest.substring(trailingIdx + if (trailingIdx == 0) 1 else 2)
    return ParsedLine(prefix, words[0].uppercase(), params)
}
