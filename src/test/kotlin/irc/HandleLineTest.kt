/*
 * Drives ConnectionManager.handleLine directly with parsed lines and checks the shared buffers and
 * flows. Each test uses a fresh random server id so its buffers do not clash with other tests in
 * the singleton. A test builds up state line by line, so each assertion depends on every line
 * before it.
 */
package irc

import data.BufferKey
import data.ChannelUser
import data.MAIN_BUFFER_KEY
import data.MessageKind
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** The rules of handleLine that the live-server tests do not reach, fed parsed lines directly. */
class HandleLineTest {
    /**
     * The random suffix keeps these buffers apart from those of other runs and tests sharing
     * ConnectionManager.
     */
    private val id = "rules-" + UUID.randomUUID()
    private val chan = BufferKey(id, "#c")

    /**
     * parseLine's result is forced non-null, so a line that fails to parse fails the test here.
     */
    private fun line(raw: String) = ConnectionManager.handleLine(id, parseLine(raw)!!)
    private fun users(key: BufferKey = chan) = ConnectionManager.buffers.value[key]?.users
    /**
     * Returns the newest line of a buffer, or null if the buffer does not exist yet.
     */
    private fun last(key: BufferKey = chan) = ConnectionManager.buffers.value[key]?.messages?.last()

    @Test
    fun `lines parse into prefix, command and params with the trailing one last`() {
        // Everything after " :" is one trailing param, and it keeps its own colons and spaces.
        assertEquals(ParsedLine("n!u@h", "PRIVMSG", listOf("#c", "hi: there :)")), parseLine(":n!u@h PRIVMSG #c :hi: there :)"))
        assertEquals(ParsedLine(null, "PING", listOf("abc")), parseLine("PING :abc"))
        // The trailing CRLF is dropped, and the middle params split on spaces.
        assertEquals(ParsedLine("srv", "MODE", listOf("#c", "+o", "bob")), parseLine(":srv MODE #c +o bob\r\n"))
        // A blank line parses to null.
        assertNull(parseLine("  "))
    }

    @Test
    fun `names, nick changes, modes, kicks and quits keep user lists in step`() {
        // The 001 welcome comes first, as from a real server, so the later NICK from "me" counts
        // as the user's own nick change.
        line(":srv 001 me :Welcome")
        // The '@' and '+' prefixes become isOp and isVoice, and the order of the names is kept.
        line(":srv 353 me = #c :@me +carol dave")
        assertEquals(listOf(ChannelUser("me", isOp = true), ChannelUser("carol", isVoice = true), ChannelUser("dave")), users())
        // A second NAMES reply adds erin without duplicating dave; single() would throw on a
        // duplicate.
        line(":srv 353 me = #c :dave @erin")
        assertEquals(ChannelUser("dave"), users()!!.single { it.nick == "dave" })

        line(":dave!u@h NICK :dan")
        // The renamed user keeps its place in the list, and a notice is posted in the channel.
        assertEquals(listOf("me", "carol", "dan", "erin"), users()!!.map { it.nick })
        assertEquals("dave is now known as dan", last()!!.text)
        line(":me!u@h NICK :me2")
        // Renaming from the own nick updates ownNicksFlow for this server id.
        assertEquals("me2", ConnectionManager.ownNicksFlow.value[id])

        line(":me2!u@h MODE #c -v carol")
        line(":me2!u@h MODE #c +ov dan dan")
        assertEquals(listOf(ChannelUser("carol"), ChannelUser("dan")), users()!!.filter { it.nick in setOf("carol", "dan") })
        assertEquals(MessageKind.MODE, last()!!.kind)

        // carol is only in #other, so the QUIT below must clear her from both channels of this
        // server and post the quit in each.
        val other = BufferKey(id, "#other")
        line(":srv 353 me2 = #other :carol")
        line(":carol!u@h QUIT :gone")
        assertTrue(users()!!.none { it.nick == "carol" } && users(other)!!.isEmpty())
        assertEquals("carol has quit (gone)", last(other)!!.text)

        line(":erin!u@h KICK #c dan :out")
        assertEquals("dan was kicked by erin (out)", last()!!.text)
        assertTrue(users()!!.none { it.nick == "dan" })
        // Kicking the own nick leaves the buffer in place with an empty user list rather than
        // removing it.
        line(":erin!u@h KICK #c me2 :you too")
        assertEquals(emptyList(), users())
    }

    @Test
    fun `private messages, actions, notices and CTCP land where they belong`() = runBlocking {
        line(":srv 001 me :Welcome")
        // UNDISPATCHED starts collecting before the next line is handled, so the private-message
        // emission cannot happen before first() subscribes.
        val opened = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(5_000) { ConnectionManager.privateMessages.first { it.serverId == id } } }
        line(":bob!u@h PRIVMSG me :psst")
        assertEquals(BufferKey(id, "bob"), opened.await())
        assertEquals("psst", last(BufferKey(id, "bob"))!!.text)

        line(":bob!u@h PRIVMSG #c :\u0001ACTION waves\u0001")
        assertEquals(MessageKind.ACTION to "waves", last()!!.kind to last()!!.text)
        // Other CTCP requests such as VERSION add no line, so the newest line is still "waves".
        line(":bob!u@h PRIVMSG #c :\u0001VERSION\u0001")
        assertEquals("waves", last()!!.text)

        line(":bob!u@h NOTICE #c :channel notice")
        assertEquals(MessageKind.NOTICE, last()!!.kind)
        // A notice from the server, not a user, goes to the main buffer with the server id in
        // brackets.
        line(":srv NOTICE me :server notice")
        // A WHOIS reply that no whois call asked for is not shown anywhere in the main buffer.
        line(":srv 311 me ghost u h * :not asked for")
        eventually { ConnectionManager.buffers.value[MAIN_BUFFER_KEY]?.messages?.any { it.text == "[$id] server notice" } == true }
        assertTrue(ConnectionManager.buffers.value[MAIN_BUFFER_KEY]!!.messages.none { "ghost" in it.text })
    }

    /**
     * Shortens the default wait to five seconds for this class.
     */
    private fun eventually(condition: () -> Boolean) = testutil.eventually(5_000, condition = condition)
}
