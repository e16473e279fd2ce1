/*
 * Starts the desktop client: it makes a data directory under the user's home, hands the
 * repositories to ConnectionManager and AliasRepository, and then runs one Compose application
 * with a tray icon, the main window and one window per open buffer. Two state lists drive the
 * buffer windows: openKeys decides which windows exist and hiddenKeys decides which of them are
 * invisible, so hiding a window never disposes it. Exit first disconnects every server, then waits
 * on a latch for a queued save flush before it closes the application.
 */
package ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import data.AliasRepository
import data.BufferKey
import data.HistoryRepository
import data.MAIN_BUFFER_KEY
import data.ServerRepository
import data.WindowPrefsRepository
import data.storageId
import irc.ConnectionManager
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

fun main() {
    // The directory is created if it is missing, and every repository below reads and writes
    // inside it.
    val dataDir = File(System.getProperty("user.home"), ".wirc").apply { mkdirs() }
    val prefsRepo = WindowPrefsRepository(dataDir)
    val serverRepo = ServerRepository(dataDir)
    // The history repository is assigned before the application block runs, so it is in place
    // before any window can enqueue work.
    ConnectionManager.historyRepo = HistoryRepository(dataDir)
    AliasRepository.load(File(dataDir, "aliases.txt"))

    application {
        val colorScheme = remember { darkColorScheme() }
        var mainShown by remember { mutableStateOf(true) }
        // Insertion order here is the order in which the windows are composed. A key appears at
        // most once, because both openBuffer and the private-message collector check before
        // adding.
        val openKeys = remember { mutableStateListOf<BufferKey>() }
        // These are keys whose windows stay composed but are not visible. A key is added only for
        // an open buffer and is removed again when that buffer closes.
        val hiddenKeys = remember { mutableStateListOf<BufferKey>() }
        // Calling this again for a key that is already open adds no second window; it only unhides
        // the existing one.
        val openBuffer: (BufferKey) -> Unit = { key ->
            // Loads the buffer's saved lines, so a window opened while disconnected shows them.
            ConnectionManager.enqueue { ConnectionManager.ensureBuffer(key) }
            if (key !in openKeys) openKeys += key
            hiddenKeys -= key
        }
        val showAll = { mainShown = true; hiddenKeys.clear() }
        // The clear comes first, so copying every open key leaves each key in the list exactly
        // once.
        val hideAll = { mainShown = false; hiddenKeys.clear(); hiddenKeys += openKeys }
        // Each disconnect gets a snapshot of openKeys. The latch wait blocks for at most five
        // seconds, and the application exits whether or not the flush has finished.
        val exit = {
            ConnectionManager.connections.keys.toList().forEach { ConnectionManager.disconnect(it, openKeys.toList()) }
            val saved = CountDownLatch(1)
            ConnectionManager.enqueue { ConnectionManager.flushAllSaves(); saved.countDown() }
            saved.await(5, TimeUnit.SECONDS)
            exitApplication()
        }
        // A new private conversation gets a window. If that conversation's window is hidden, it
        // stays hidden.
        LaunchedEffect(Unit) {
            ConnectionManager.privateMessages.collect { key -> if (key !in openKeys) openKeys += key }
        }

        AppTray(
            tooltip = "wIRC",
            onToggle = { if (mainShown || openKeys.any { it !in hiddenKeys }) hideAll() else showAll() },
            onShow = showAll,
            onShowMain = { mainShown = true },
            onHide = hideAll,
            onExit = exit,
        )

        // The main window's size and position are stored under the main buffer's storage id, with
        // a default of 520 by 720 dp.
        val mainState = rememberPersistentWindowState(prefsRepo, MAIN_BUFFER_KEY.storageId(), DpSize(520.dp, 720.dp))
        Window(
            onCloseRequest = exit,
            visible = mainShown,
            state = mainState,
            title = "wIRC main",
            icon = painterResource("icon.png"),
        ) {
            TrayWindowBehavior(mainState, onHide = { mainShown = false })
            MaterialTheme(colorScheme = colorScheme) {
                MainWindowContent(serverRepo) { serverId, channel -> openBuffer(BufferKey(serverId, channel)) }
            }
        }

        // The loop iterates over a snapshot, so changes to openKeys during composition do not
        // disturb it. key() binds each window's remembered state to its buffer rather than to its
        // position, so closing one window leaves the others' state in place.
        openKeys.toList().forEach { bufferKey ->
            key(bufferKey) {
                ChannelWindow(
                    bufferKey = bufferKey,
                    prefsRepo = prefsRepo,
                    colorScheme = colorScheme,
                    visible = bufferKey !in hiddenKeys,
                    onHide = { hiddenKeys += bufferKey },
                    onOpenBuffer = openBuffer,
                    onCloseSelf = { openKeys -= bufferKey; hiddenKeys -= bufferKey },
                    onDisconnectServer = { ConnectionManager.disconnect(bufferKey.serverId, openKeys.toList()) },
                )
            }
        }
    }
}
