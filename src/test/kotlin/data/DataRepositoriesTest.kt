/*
 * Exercises the persistence repositories against a temporary directory. Each repository is built
 * fresh for every step, so the assertions show that state lives in the files and not in an
 * instance. The one exception is AliasRepository, which is used through its companion and reloads
 * its file in place.
 */
package data

import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import testutil.eventually

class DataRepositoriesTest {
    /**
     * One temporary directory is shared by all four tests; each repository uses its own file name
     * inside it, so they do not collide.
     */
    private val dir: File = Files.createTempDirectory("wirc").toFile()

    /**
     * Builds a fixed config where only id and label vary, so saved and loaded configs can be
     * compared with data-class equality.
     */
    private fun server(id: String, label: String) =
        ServerConfig(id, label, "127.0.0.1", 6667, false, "me", listOf("#a", "#b"), listOf("PRIVMSG x :hi"))

    @Test
    fun `servers are saved, edited in place and removed across instances`() {
        ServerRepository(dir).save(server("1", "one"))
        ServerRepository(dir).save(server("2", "two"))
        // Saving id "1" again replaces the earlier entry rather than adding one, and it keeps its
        // first position: loadAll yields uno before two.
        ServerRepository(dir).save(server("1", "uno"))
        assertEquals(listOf(server("1", "uno"), server("2", "two")), ServerRepository(dir).loadAll())
        ServerRepository(dir).remove("1")
        assertEquals(listOf(server("2", "two")), ServerRepository(dir).loadAll())
    }

    @Test
    fun `history is saved and loaded back with fresh seqs`() {
        val key = BufferKey("s", "#chan/x")
        val lines = listOf(
            IrcMessage(1000, MessageKind.MESSAGE, "bob", "hi"),
            IrcMessage(2000, MessageKind.SYSTEM, null, "Disconnected"),
        )
        HistoryRepository(dir).saveMessages(key, lines)
        val loaded = HistoryRepository(dir).loadMessages(key)
        // Seqs are zeroed on both sides so that only the time, kind, nick and text are compared.
        assertEquals(lines.map { it.copy(seq = 0) }, loaded.map { it.copy(seq = 0) })
        // None of the loaded seqs equals a saved one, so lines loaded back never reuse the seqs of
        // the list that was saved.
        assertTrue(loaded.map { it.seq }.none { it in lines.map { l -> l.seq } })
        // An unknown buffer loads as an empty list rather than failing.
        assertEquals(emptyList(), HistoryRepository(dir).loadMessages(BufferKey("s", "#none")))
    }

    @Test
    fun `aliases load, run as local commands and reload`() {
        val marker = File(dir, "marker")
        val file = File(dir, "aliases.txt")
        // The comment line, the blank line and the line without '=' are all skipped, so only
        // mark=touch is counted as an alias.
        file.writeText("# comment\nmark=touch\n\nbroken line\n")
        assertEquals(1, AliasRepository.load(file))
        assertTrue(AliasRepository.hasAlias("MARK"))
        assertFalse(AliasRepository.tryRunAlias("NOPE", ""))
        // The alias runs `touch` with the argument string, which is the marker path. It returns
        // true at once, and the marker file appears later.
        assertTrue(AliasRepository.tryRunAlias("MARK", marker.absolutePath))
        eventually(message = "alias did not run") { marker.exists() }
        file.writeText("mark=touch\nother=true\nthird=true\n")
        // reload rereads the same file that load was given and returns the new count, here 3.
        assertEquals(3, AliasRepository.reload())
    }

    @Test
    fun `window settings and bounds survive a new instance, font size clamped on set and load`() {
        val repo = WindowPrefsRepository(dir)
        repo.setTextColorMircIndex("a", 8)
        repo.setFontSize("a", 25f)
        // A font size of 25 is stored as 18, the upper bound enforced by setFontSize.
        assertEquals(18f, repo.settingsFor("a").value.fontSize)
        repo.setWindowBounds("a", WindowBounds(10f, 20f, 300f, 400f))
        repo.setShowImagePreviews("b", true)

        val again = WindowPrefsRepository(dir)
        assertEquals(8, again.settingsFor("a").value.textColorMircIndex)
        assertEquals(WindowBounds(10f, 20f, 300f, 400f), again.boundsFor("a"))
        assertTrue(again.settingsFor("b").value.showImagePreviews)
        assertNull(again.boundsFor("b"))

        val file = File(dir, "window_prefs.json")
        // Rewrites every stored fontSize to 7.2 behind the repository's back. Loading it yields
        // 10, the lower bound applied when the file is read.
        file.writeText(file.readText().replace(Regex("\"fontSize\":[0-9.]+"), "\"fontSize\":7.2"))
        assertEquals(10f, WindowPrefsRepository(dir).settingsFor("a").value.fontSize)

        file.writeText("{not json")
        val fresh = WindowPrefsRepository(dir)
        // A file that cannot be parsed falls back to default settings and no bounds, rather than
        // throwing.
        assertEquals(WindowDisplaySettings(), fresh.settingsFor("a").value)
        assertNull(fresh.boundsFor("a"))
    }
}
