/*
 * Compose UI tests for the channel window's content, wired to the process-wide ConnectionManager
 * and to a WindowPrefsRepository in a temp directory. Window() assembles buffer, settings and a
 * fixed own nick "me" into ChannelWindowContent, and the close callback counts into closed. The
 * first test drives the input box with text and key events and waits for system lines with
 * awaitText. The second changes settings in the panel and polls a freshly loaded repository until
 * the change appears.
 */
package ui

import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.window.FrameWindowScope
import data.BufferKey
import data.WindowPrefsRepository
import data.storageId
import irc.ConnectionManager
import irc.parseLine
import java.nio.file.Files
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import testutil.awaitText

/** The header drags the window only when dragged; no test drags it. */
private object NoWindow : FrameWindowScope {
    /**
     * Any code path that reads the window fails the test at once.
     */
    override val window: ComposeWindow get() = error("no window in tests")
}

@OptIn(ExperimentalTestApi::class)
class ChannelScreenTest {
    private val dir = Files.createTempDirectory("prefs").toFile()
    private val prefs = WindowPrefsRepository(dir)
    /**
     * A random server id keeps this key apart from other tests' entries in the shared
     * ConnectionManager.buffers map.
     */
    private val key = BufferKey("screen-" + UUID.randomUUID(), "#s")
    /**
     * Raised by the close callback, so /close can be checked by count.
     */
    private var closed = 0

    /** The channel window's content, built as ChannelWindow builds it. */
    @Composable
    private fun Window() {
        val buffers by ConnectionManager.buffers.collectAsState()
        // derivedStateOf reads only this key's entry from the whole buffers map.
        val buffer = remember { derivedStateOf { buffers[key] } }
        val settings = prefs.settingsFor(key.storageId()).collectAsState()
        val ownNick = remember { mutableStateOf<String?>("me") }
        // ChannelWindowContent returns a composable, which the trailing () invokes right here.
        ChannelWindowContent(
            NoWindow, {}, { closed++ }, key.name, key.serverId, key.name, {}, {}, buffer, settings, ownNick,
            darkColorScheme(), rememberCoroutineScope(), prefs, key,
        )()
    }

    @Test
    fun `typed lines and commands go through the input, user list clicks fill it`() = runComposeUiTest {
        // A 353 names reply is fed straight into ConnectionManager without any socket, so the
        // buffer already lists "@carol" and "dave" when the content is composed.
        ConnectionManager.handleLine(key.serverId, parseLine(":srv 353 me = #s :@carol dave")!!)
        setContent { Window() }
        onNodeWithText("@carol").assertExists()
        onNodeWithText("dave").performClick()
        val input = onNode(hasSetTextAction())
        // Clicking a user writes " dave", leading space included, into the input.
        input.assertTextEquals(" dave")

        input.performTextClearance()
        input.performTextInput("hello there")
        input.performKeyInput { pressKey(Key.Enter) }
        // No connection exists for this random server id, so sending plain text yields this system
        // line, and the input is still cleared.
        awaitText("Not connected - use Connect in wIRC main to reconnect")
        input.assertTextEquals("")

        input.performTextInput("/reload")
        input.performKeyInput { pressKey(Key.Enter) }
        // Only the prefix is checked, since the rest of this line varies.
        awaitText("Aliases reloaded (")
        input.performTextInput("/close")
        input.performKeyInput { pressKey(Key.Enter) }
        // Recomposition has to settle before the close callback's count can be read.
        waitForIdle()
        assertEquals(1, closed)
    }

    @Test
    fun `a setting changed in the panel is kept by WindowPrefsRepository`() = runComposeUiTest {
        setContent { Window() }
        onNodeWithContentDescription("Window settings").performClick()
        listOf("Monospace", "Nunito (rounded)", "Quicksand (rounded)", "Varela Round (rounded)").forEach { onNodeWithText(it).assertExists() }
        // Several nodes carry this text, and the first one is clicked.
        onAllNodesWithText("Nunito (rounded)")[0].performClick()
        // The check below needs showImagePreviews to be true, so this test relies on the second
        // toggle being the one for image previews.
        onAllNodes(isToggleable())[1].performClick()
        testutil.eventually(message = "not kept") {
            // A new repository on the same dir reads from disk, which proves the settings were
            // stored and not only held in memory.
            val reloaded = WindowPrefsRepository(dir).settingsFor(key.storageId()).value
            reloaded.showImagePreviews && reloaded.fontId == "nunito"
        }
    }
}
