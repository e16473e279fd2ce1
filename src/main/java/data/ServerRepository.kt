/*
 * Stores the configured servers as an indented JSON array and reads them back. Every change reads
 * the whole file with loadAll, edits the list and writes it back through writeAtomically. The
 * methods are synchronized on the repository, so two read-modify-write cycles never interleave.
 */
package data

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** The server list, kept in `<rootDir>/servers.json`. A bad file reads as an empty list. */
class ServerRepository(rootDir: File) {
    private val file = File(rootDir, "servers.json")

    @Synchronized
    fun loadAll(): List<ServerConfig> = try {
        // An entry without an id throws, and the catch then makes the whole list empty. Other
        // missing fields get defaults: empty strings, port 6667 and no TLS.
        if (!file.exists()) emptyList() else JSONArray(file.readText()).map { item ->
            val o = item as JSONObject
            ServerConfig(
                id = o.getString("id"),
                label = o.optString("label"),
                host = o.optString("host"),
                port = o.optInt("port", 6667),
                useTls = o.optBoolean("useTls", false),
                nick = o.optString("nick"),
                autoJoin = o.optJSONArray("autoJoin")?.map { it.toString() } ?: emptyList(),
                onConnectCommands = o.optJSONArray("onConnectCommands")?.map { it.toString() } ?: emptyList(),
            )
        }
    } catch (e: Exception) {
        emptyList()
    }

    /** Adds [config], or replaces the server with the same id in place. */
    @Synchronized
    fun save(config: ServerConfig) {
        val all = loadAll()
        // A replaced server keeps its position in the list; a new id is appended at the end.
        write(if (all.any { it.id == config.id }) all.map { if (it.id == config.id) config else it } else all + config)
    }

    @Synchronized
    fun remove(id: String) = write(loadAll().filterNot { it.id == id })

    private fun write(servers: List<ServerConfig>) {
        val arr = JSONArray()
        servers.forEach { s ->
            arr.put(JSONObject()
                .put("id", s.id).put("label", s.label).put("host", s.host).put("port", s.port)
                .put("useTls", s.useTls).put("nick", s.nick)
                .put("autoJoin", JSONArray(s.autoJoin))
                .put("onConnectCommands", JSONArray(s.onConnectCommands)))
        }
        // Written with an indent of two, so the file stays readable by hand.
        writeAtomically(file, arr.toString(2))
    }
}
