/*
 * Persists each buffer's lines as a JSON array in a file of its own and reads them back.
 * saveMessages writes timestamp, kind, nick and text through writeAtomically. loadMessages
 * rebuilds IrcMessage values from that array.
 */
package data

import java.io.File
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/** Each buffer's lines, one JSON file per buffer under `<rootDir>/history/`. */
class HistoryRepository(rootDir: File) {
    private val dir = File(rootDir, "history")

    /**
     * URL-encoding the storage id makes any character in it usable in a file name.
     */
    private fun fileFor(key: BufferKey) = File(dir, URLEncoder.encode(key.storageId(), Charsets.UTF_8) + ".json")

    fun saveMessages(key: BufferKey, messages: List<IrcMessage>) {
        val arr = JSONArray()
        messages.forEach { m ->
            arr.put(JSONObject().put("timestamp", m.timestamp).put("kind", m.kind.name)
                .put("nick", m.nick ?: JSONObject.NULL).put("text", m.text))
        }
        // Only one save runs at a time through this repository, so two saves of one buffer never
        // write its temp file at once.
        synchronized(this) { writeAtomically(fileFor(key), arr.toString()) }
    }

    /** The saved lines of [key], with fresh seqs; none when nothing (or nothing readable) is saved. */
    fun loadMessages(key: BufferKey): List<IrcMessage> = try {
        val file = fileFor(key)
        if (!file.exists()) emptyList() else JSONArray(file.readText()).map { item ->
            val o = item as JSONObject
            // The seq is not stored, so each loaded line gets a new one, in file order.
            IrcMessage(
                timestamp = o.getLong("timestamp"),
                kind = MessageKind.valueOf(o.getString("kind")),
                nick = if (o.isNull("nick")) null else o.getString("nick"),
                text = o.getString("text"),
            )
        }
    } catch (e: Exception) {
        emptyList()
    }
}
