/*
 * Replaces a text file as a whole. The history and server repositories use it to store their JSON.
 */
package data

import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/** Replaces [file] with [text] through a temp file and an atomic move; a crash midway leaves no half-written file. */
internal fun writeAtomically(file: File, text: String) {
    // Missing parent directories are created first, so the first save into a new directory works.
    file.parentFile?.mkdirs()
    // The temp file sits in the same directory so the move stays within one file system.
    val tmp = File(file.parentFile, file.name + ".tmp")
    // A temp file left over from an earlier run is overwritten here.
    tmp.writeText(text)
    try {
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    } catch (e: AtomicMoveNotSupportedException) {
        // Without atomic move support the file is still replaced, but the replace is no longer
        // guaranteed atomic.
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }
}
