/*
 * Loads name-to-command aliases from a text file into an in-memory map and starts the matching
 * command in a system shell. load remembers the file and calls reload, which builds a new map and
 * swaps it in. hasAlias and tryRunAlias only read that map, so they find nothing until load has
 * run.
 */
package data

import java.io.File
import java.util.Locale

/**
 * Local command aliases from a plain text file, one `name=command line` a line (blank lines and
 * lines starting with # are skipped). `/name args` starts that command line with the args appended.
 */
object AliasRepository {
    @Volatile private var file: File? = null
    /**
     * Keys are uppercased names, so lookups ignore case. reload replaces the whole map and never
     * edits it in place.
     */
    @Volatile private var aliases: Map<String, String> = emptyMap()

    /** Points the repository at [aliasFile] and reads it; returns the count loaded. */
    fun load(aliasFile: File): Int {
        file = aliasFile
        return reload()
    }

    /** Reads the file again; returns the count loaded (0 when there is no file). */
    fun reload(): Int {
        val f = file
        // Splits at the first '=': "ll = ls -la" gives LL with "ls -la". A later line with the
        // same name replaces an earlier one, and a missing file gives an empty map.
        aliases = if (f == null || !f.isFile) emptyMap() else f.readLines()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") && '=' in it }
            .associate { line ->
                line.substringBefore('=').trim().uppercase(Locale.ROOT) to line.substringAfter('=').trim()
            }
            .filter { (name, command) -> name.isNotEmpty() && command.isNotEmpty() }
        return aliases.size
    }

    fun hasAlias(name: String): Boolean = name.uppercase(Locale.ROOT) in aliases

    /** Starts the alias [name] with [rawArgs] appended; false when there is no such alias. */
    fun tryRunAlias(name: String, rawArgs: String): Boolean {
        val command = aliases[name.uppercase(Locale.ROOT)] ?: return false
        val line = if (rawArgs.isBlank()) command else "$command $rawArgs"
        // Runs the line through cmd /c on Windows or sh -c elsewhere. It starts in the alias
        // file's directory, shares this process's console and does not wait for the command to
        // finish.
        val shell = if (System.getProperty("os.name").startsWith("Windows")) listOf("cmd", "/c") else listOf("sh", "-c")
        ProcessBuilder(shell + line).directory(file?.parentFile).inheritIO().start()
        return true
    }
}
