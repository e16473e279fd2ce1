/*
 * Runs ConnectionManager and the UI handlers against a real IRC server process, with RawClient
 * acting as a second user. Before each test, the client connects and waits until it alone holds op
 * in its channel; bob then joins as a plain socket client. After each test, bob is closed and the
 * server disconnected. Assertions poll the shared buffers, because replies arrive on other
 * threads.
 */
package irc

import data.BufferKey
import data.ChannelUser
import data.HistoryRepository
import data.MAIN_BUFFER_KEY
import data.MessageKind
import data.ServerConfig
import java.nio.file.Files
import kotlin.random.Random
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import testutil.RawClient
import testutil.TestIrcServer
import testutil.eventually
import ui.BanNickHandler
import ui.ChannelInputHandler
import ui.DeopNickHandler
import ui.KickNickHandler
import ui.OpNickHandler

/** Against a real ngircd: connecting, channel traffic, the user menu, the input, WHOIS and disconnect. */
class LiveServerTest {
    /**
     * A single server process serves every test in the class; it is started once and closed once.
     */
    companion object {
        lateinit var server: TestIrcServer

        @JvmStatic @BeforeAll
        fun start() { server = TestIrcServer() }

        @JvmStatic @AfterAll
        fun stop() = server.close()
    }

    /**
     * A random suffix makes the server id, nicks and channels differ between tests. The server and
     * the ConnectionManager singleton live on between them, so without it one test's channel state
     * could leak into the next.
     */
    private val n = Random.nextInt(1000, 9999)
    /**
     * The last list holds raw commands sent after connecting; here the command joins #auto, in
     * addition to the listed channel #k.
     */
    private val config = ServerConfig("live-$n", "test$n", "127.0.0.1", server.port, false, "al$n", listOf("#k$n"), listOf("JOIN #auto$n"))
    private val chan = BufferKey(config.id, "#k$n")
    private lateinit var bob: RawClient

    private fun buffer(key: BufferKey = chan) = ConnectionManager.buffers.value[key]
    private fun users() = buffer()?.users ?: emptyList()
    private fun has(key: BufferKey, text: String) = buffer(key)?.messages?.any { text in it.text } == true
    private fun await(key: BufferKey, text: String) = eventually(message = "no line '$text' in $key") { has(key, text) }

    @BeforeTest
    fun connect() {
        ConnectionManager.connect(config)
        // Being the only user and holding op shows the join completed on a fresh channel, where
        // the first joiner gets op.
        eventually(message = "not joined") { users() == listOf(ChannelUser(config.nick, isOp = true)) }
        bob = RawClient(server.port, "bo$n")
    }

    @AfterTest
    fun close() {
        bob.close()
        // An empty list means no extra buffers get the disconnect notice.
        ConnectionManager.disconnect(config.id, emptyList())
    }

    @Test
    fun `connect runs on-connect commands and auto-join, traffic and the user menu show in buffer and user list`() {
        await(MAIN_BUFFER_KEY, "[${config.label}] Connected")
        await(BufferKey(config.id, "#auto$n"), "${config.nick} has joined #auto$n")

        bob.send("JOIN ${chan.name}")
        eventually { users().any { it.nick == bob.nick } }
        bob.send("PRIVMSG ${chan.name} :hello ${config.nick}")
        eventually { buffer()!!.messages.any { it.kind == MessageKind.MESSAGE && it.nick == bob.nick && it.text == "hello ${config.nick}" } }

        // Each menu handler is bound to a server and channel and then invoked with the target
        // nick.
        OpNickHandler(config.id, chan.name)(bob.nick)
        eventually { users().single { it.nick == bob.nick }.isOp }
        await(chan, "${config.nick} sets mode +o ${bob.nick}")
        DeopNickHandler(config.id, chan.name)(bob.nick)
        eventually { !users().single { it.nick == bob.nick }.isOp }
        KickNickHandler(config.id, chan.name)(bob.nick)
        await(chan, "${bob.nick} was kicked by ${config.nick}")
        assertTrue(users().none { it.nick == bob.nick })

        bob.send("JOIN ${chan.name}")
        eventually { users().any { it.nick == bob.nick } }
        bob.send("PART ${chan.name} :later")
        await(chan, "${bob.nick} has left ${chan.name} (later)")
        assertTrue(users().none { it.nick == bob.nick })
        // bob has already left, yet the ban is still sent, with the mask nick!*@*.
        BanNickHandler(config.id, chan.name)(bob.nick)
        await(chan, "+b ${bob.nick}!*@*")
    }

    @Test
    fun `channel input sends text, actions, messages, joins, nick changes, parts and quits`() {
        // The three callbacks are counted so the test can show which commands close the buffer,
        // disconnect, or open a new buffer.
        val opened = mutableListOf<BufferKey>()
        var closed = 0
        var disconnects = 0
        val input = ChannelInputHandler(config.id, chan.name, { closed++ }, { disconnects++ }, { opened += it })
        bob.send("JOIN ${chan.name}")
        eventually { users().any { it.nick == bob.nick } }

        input("plain words")
        // Plain input goes to the channel as a PRIVMSG and is echoed into the local buffer.
        bob.awaitLine("PRIVMSG ${chan.name} :plain words")
        await(chan, "plain words")
        input("/me waves")
        bob.awaitLine("\u0001ACTION waves\u0001")
        eventually { buffer()!!.messages.any { it.kind == MessageKind.ACTION && it.text == "waves" } }
        input("/msg ${bob.nick} psst there")
        bob.awaitLine("PRIVMSG ${bob.nick} :psst there")
        // /msg sends to the nick and notes it in the main buffer as "-> *nick* text".
        await(MAIN_BUFFER_KEY, "-> *${bob.nick}* psst there")
        input("/quit see you")
        bob.awaitLine("PRIVMSG ${chan.name} :see you")

        input("/join #j$n")
        // The open callback has already fired when input returns, before the server has answered
        // the JOIN.
        assertEquals(listOf(BufferKey(config.id, "#j$n")), opened)
        await(BufferKey(config.id, "#j$n"), "has joined #j$n")
        input("/nick ni$n")
        eventually { ConnectionManager.ownNicksFlow.value[config.id] == "ni$n" }
        // An unknown command is sent to the server as a raw line with its slash removed.
        input("/topic ${chan.name} :raw line")
        bob.awaitLine("TOPIC ${chan.name} :raw line")
        // /part with no channel leaves the current one and fires the close callback once.
        input("/part")
        await(chan, "ni$n has left ${chan.name}")
        assertEquals(1, closed)
        // /quit with no text fires the disconnect callback.
        input("/quit")
        assertEquals(1, disconnects)
    }

    @Test
    fun `whois shows a header and the replies in the main buffer`() {
        ConnectionManager.whois(config.id, bob.nick)
        await(MAIN_BUFFER_KEY, "[${config.label}] WHOIS ${bob.nick}")
        await(MAIN_BUFFER_KEY, "${bob.nick} is ~")
        await(MAIN_BUFFER_KEY, "${bob.nick}: End of WHOIS")
    }

    @Test
    fun `disconnect leaves the notice in each buffer and empty user lists`() {
        val pm = BufferKey(config.id, bob.nick)
        bob.send("PRIVMSG ${config.nick} :before")
        await(pm, "before")
        val unopened = BufferKey(config.id, "never-opened")
        // The listed buffers get the notice even if they were never opened, such as
        // "never-opened". The private buffer gets it because it already exists.
        ConnectionManager.disconnect(config.id, listOf(chan, unopened))
        for (key in listOf(chan, pm, unopened)) await(key, "Disconnected from ${config.label}")
        await(MAIN_BUFFER_KEY, "[${config.label}] Disconnected")
        assertEquals(emptyList(), users())
        // Disconnecting keeps the earlier lines of a buffer.
        assertTrue(has(pm, "before"))

        val input = ChannelInputHandler(config.id, chan.name, {}, {}, {})
        input("/nick x")
        // Once disconnected, input does not send and instead adds a hint line to the channel.
        await(chan, "Not connected - use Connect in wIRC main to reconnect")
        OpNickHandler(config.id, chan.name)(bob.nick)
        // A menu action while disconnected adds a second hint line, so there are two.
        eventually { buffer()!!.messages.count { it.text.startsWith("Not connected") } == 2 }
    }

    @Test
    fun `a buffer's lines are saved after a change and load back`() {
        val dir = Files.createTempDirectory("history").toFile()
        // Saving history is enabled only for this test and switched off in finally, so other tests
        // do not write to this directory.
        ConnectionManager.historyRepo = HistoryRepository(dir)
        try {
            bob.send("JOIN ${chan.name}")
            bob.send("PRIVMSG ${chan.name} :keep me")
            await(chan, "keep me")
            // A fresh repository reads from disk, so this passes only once the buffer change has
            // been written.
            eventually(message = "not saved") { HistoryRepository(dir).loadMessages(chan).any { it.text == "keep me" } }
        } finally {
            ConnectionManager.historyRepo = null
        }
    }
}
