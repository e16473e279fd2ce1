/*
 * Compose UI tests for the main window, each using a ServerRepository in a temp directory. The
 * first test composes ServerEditDialog above MainWindowContent, fills its fields by label and
 * saves; the save callback bumps a counter that rebuilds the list. The second saves a config
 * pointing at an in-process TestIrcServer, clicks Connect, waits for the status line and
 * disconnects. That disconnect matters because ConnectionManager is shared across tests.
 */
package ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.foundation.layout.Column
import data.ServerConfig
import data.ServerRepository
import irc.ConnectionManager
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import testutil.TestIrcServer
import testutil.awaitText

@OptIn(ExperimentalTestApi::class)
class MainWindowTest {
    private val repo = ServerRepository(Files.createTempDirectory("servers").toFile())

    @Test
    fun `a server added through the dialog gets its card`() = runComposeUiTest {
        // Used as the key for MainWindowContent, so each save rebuilds the list from the
        // repository.
        var saves by mutableIntStateOf(0)
        setContent {
            Column {
                // The dialog's content and the main window's list, joined as the main window joins them.
                ServerEditDialog(null, {}) { repo.save(it); saves++ }
                key(saves) { MainWindowContent(repo) { _, _ -> } }
            }
        }
        // Each field is found by its label text combined with the set-text action, so it is the
        // editable field that gets matched.
        onNode(hasSetTextAction() and hasText("Label")).performTextInput("home")
        onNode(hasSetTextAction() and hasText("Host")).performTextInput("irc.example.org")
        onNode(hasSetTextAction() and hasText("Nick")).performTextInput("me")
        // A comma-separated entry; the assertion below expects it split into "#a" and "#b".
        onNode(hasSetTextAction() and hasText("Auto-join channels")).performTextInput("#a, #b")
        onNodeWithText("Save").performClick()
        waitForIdle()
        // No port was typed, yet the card shows 6667, which the dialog supplied on its own.
        onNodeWithText("irc.example.org:6667").assertExists()
        // single() fails unless exactly one config was saved.
        val saved = repo.loadAll().single()
        assertEquals(listOf("home", "me", "#a", "#b"), listOf(saved.label, saved.nick) + saved.autoJoin)
    }

    @Test
    fun `Connect on a card connects and shows the status line and the connected card`() = TestIrcServer().use { server ->
        runComposeUiTest {
            // The port comes from the local test server, so Connect reaches it on 127.0.0.1.
            repo.save(ServerConfig("main-ui", "uitest", "127.0.0.1", server.port, false, "uitester", emptyList(), emptyList()))
            setContent { MainWindowContent(repo) { _, _ -> } }
            onNodeWithText("Not connected").assertExists()
            onNodeWithText("Connect").performClick()
            // The status line is prefixed with the server label in brackets.
            awaitText("[uitest] Connected")
            onNodeWithText("Connected").assertExists()
            // Disconnecting here keeps the shared ConnectionManager from holding a live connection
            // after use() closes the server.
            ConnectionManager.disconnect("main-ui", emptyList())
        }
    }
}
