/*
 * Checks rememberPersistentWindowState with a WindowPrefsRepository in a temp directory. Two
 * windows with no saved bounds must open at different positions. Moving and resizing one must be
 * stored under its id as WindowBounds, polled while the test clock is advanced.
 */
package ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import data.WindowBounds
import data.WindowPrefsRepository
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertNotEquals
import testutil.eventually

@OptIn(ExperimentalTestApi::class)
class WindowPlaceTest {
    @Test
    fun `new windows cascade and a moved, resized window's place is saved`() = runComposeUiTest {
        val repo = WindowPrefsRepository(Files.createTempDirectory("place").toFile())
        lateinit var first: WindowState
        lateinit var second: WindowState
        setContent {
            first = rememberPersistentWindowState(repo, "first", DpSize(400.dp, 300.dp))
            second = rememberPersistentWindowState(repo, "second", DpSize(400.dp, 300.dp))
        }
        // Neither id has stored bounds, so this checks the cascade offset between new windows.
        assertNotEquals(first.position, second.position)
        first.position = WindowPosition(500.dp, 200.dp)
        first.size = DpSize(640.dp, 480.dp)
        eventually(message = "place not saved") {
            // Each poll moves the test clock forward 600 ms before reading the stored bounds.
            mainClock.advanceTimeBy(600)
            // The stored bounds are in dp, as x, y, width and height.
            repo.boundsFor("first") == WindowBounds(500f, 200f, 640f, 480f)
        }
    }
}
