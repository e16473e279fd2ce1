/*
 * Unit tests for three channel-window rules, each called directly with no UI composed: Tab nick
 * completion, own-nick mention detection and the scroll-stick collector. completeNick returns the
 * new text together with a state value, and the test passes that state back into the next call to
 * cycle through matches. The mention and scroll tests check a returned predicate and a shared
 * MutableState after each input.
 */
package ui

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class ChannelRulesTest {
    @Test
    fun `Tab completes the word before the cursor and cycles through the matching nicks`() {
        val nicks = listOf("Bob", "alice", "bobby", "carol")
        // Cursor offset 5 sits right after "bo" in "hi bo, there", so "bo" is the word that gets
        // completed.
        val start = TextFieldValue("hi bo, there", TextRange(5))
        val (first, state) = completeNick(start, nicks, null)!!
        // Matching ignores case, since both "Bob" and "bobby" match "bo" and "Bob" comes first.
        // Replacing "bo" with "Bob" moves the cursor from 5 to 6, the end of the inserted nick.
        assertEquals(TextFieldValue("hi Bob, there", TextRange(6)), first)
        val (second, state2) = completeNick(first, nicks, state)!!
        // Passing the returned state back gives the next match; the cursor lands at 3 + 5 = 8.
        assertEquals(TextFieldValue("hi bobby, there", TextRange(8)), second)
        // A third Tab wraps around to the first match.
        assertEquals(first, completeNick(second, nicks, state2)!!.first)
        assertNull(completeNick(TextFieldValue("zz", TextRange(2)), nicks, null))
        // With the cursor right after a space the word is empty, and this yields null just like a
        // word with no match.
        assertNull(completeNick(TextFieldValue("hi ", TextRange(3)), nicks, null))
    }

    @Test
    fun `a mention is the own nick as a whole word, in any case`() {
        val isMention = mentionMatcher("al")
        assertTrue(isMention("hey AL, look"))
        assertTrue(isMention("al: hi"))
        assertFalse(isMention("always"))
        // Even though "al" is bracketed here, it is not counted as a mention.
        assertFalse(isMention("[al]x"))
        // With no own nick, the matcher matches nothing.
        assertFalse(mentionMatcher(null)("al"))
    }

    @Test
    fun `the scrollback sticks to the bottom unless scrolled up`() = runBlocking {
        val stick = mutableStateOf(true)
        // After each Triple is emitted, stick is read. A true first flag with 4 clears it; with 0
        // and 8 (below 10f) it returns to true; a third value of 30 clears it again.
        val collector = ScrollStateCollector(10f, stick)
        collector.emit(Triple(false, 4, 0))
        assertTrue(stick.value)
        collector.emit(Triple(true, 4, 0))
        assertFalse(stick.value)
        collector.emit(Triple(true, 0, 8))
        collector.emit(Triple(false, 0, 8))
        assertTrue(stick.value)
        collector.emit(Triple(true, 0, 30))
        assertFalse(stick.value)
    }
}
