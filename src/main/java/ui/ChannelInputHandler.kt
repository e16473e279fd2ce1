/*
 * Turns one line of typed channel input into IRC actions. Slash commands are uppercased and sent
 * to the reload step, an alias, a built-in case or a raw IRC line; plain text goes to the channel
 * as a message. While the server is disconnected, only RELOAD, PART/EXIT/CLOSE and alias names get
 * through, and anything else adds a system notice. The class is itself a (String) -> Unit, so it
 * can be passed anywhere a text callback is expected.
 */
package ui

import data.AliasRepository
import data.BufferKey
import irc.ConnectionManager
import java.util.Locale

class ChannelInputHandler(
    private val serverId: String,
    private val channelName: String,
    private val onCloseSelf: () -> Unit,
    private val onDisconnectServer: () -> Unit,
    private val onOpenBuffer: (BufferKey) -> Unit,
) : (String) -> Unit {
    override fun invoke(text: String) {
        // This first parse only finds the command name to decide whether the connection check can
        // be skipped; for example, "/part #x" gives "PART".
        val command = if (text.startsWith("/")) {
            val (cmd, _) = text.substring(1).let {
                val idx = it.indexOf(' ')
                if (idx >= 0) it.substring(0, idx) to it.substring(idx + 1)
                else it to ""
            }
            cmd.uppercase(Locale.ROOT)
        } else null

        // Allow management commands when disconnected
        val allowWithoutConnection = command == "RELOAD"
            || command in setOf("PART", "EXIT", "CLOSE")
            || (command != null && AliasRepository.hasAlias(command))

        // Plain text is never allowed through without a connection, because its command is null.
        if (allowWithoutConnection || ConnectionManager.isConnected(serverId)) {
            if (text.startsWith("/")) {
                val withoutSlash = text.substring(1)
                // Find first space
                val spaceIdx = withoutSlash.indexOf(' ')
                // Uppercasing with Locale.ROOT makes matching case-insensitive in any locale, so
                // "/Me waves" becomes "ME".
                val command = if (spaceIdx >= 0) withoutSlash.substring(0, spaceIdx).uppercase(Locale.ROOT)
                              else withoutSlash.uppercase(Locale.ROOT)
                // rawArgs keeps the user's spacing for aliases and QUIT, while args is trimmed for
                // the other commands.
                val rawArgs = if (spaceIdx >= 0) withoutSlash.substring(spaceIdx + 1) else ""
                val args = rawArgs.trim()
                if (command == "RELOAD") {
                    val count = AliasRepository.reload()
                    ConnectionManager.addSystemMessage(
                        serverId, channelName,
                        "Aliases reloaded (${count} aliases loaded)")
                    return
                }
                // Aliases are checked before the built-in cases, so an alias with a name such as
                // ME runs instead of the built-in command.
                if (AliasRepository.tryRunAlias(command, rawArgs)) return
                when (command) {
                    "ME" -> ConnectionManager.sendChannelAction(serverId, channelName, args)
                    "MSG" -> {
                        // Parse target and message
                        val msgSpaceIdx = args.indexOf(' ')
                        // Without a message after the target, as in "/msg bob", nothing is sent;
                        // "/msg bob hi there" sends "hi there" to bob.
                        if (msgSpaceIdx >= 0) {
                            val target = args.substring(0, msgSpaceIdx)
                            val message = args.substring(msgSpaceIdx + 1)
                            ConnectionManager.sendChannelMessage(serverId, target, message)
                        }
                    }
                    "JOIN" -> {
                        // One window for each channel in "#a,#b"; a bare "/join" opens none.
                        ConnectionManager.joinChannels(serverId, args).forEach { onOpenBuffer(BufferKey(serverId, it)) }
                    }
                    "NICK" -> ConnectionManager.sendRaw(serverId, "NICK $args")
                    "QUIT" -> {
                        // Only an empty or whitespace-only argument disconnects the server.
                        if (rawArgs.isBlank()) {
                            onDisconnectServer()
                        } else {
                            ConnectionManager.sendChannelMessage(serverId, channelName, rawArgs)
                        }
                    }
                    "PART", "EXIT", "CLOSE" -> {
                        // Parse channel from args, or use current channel
                        val target = if (args.isBlank()) channelName else args
                        ConnectionManager.partChannel(serverId, target, "leaving")
                        // Only close popout if we were parting the current channel
                        if (args.isBlank() || target == channelName) {
                            onCloseSelf()
                        }
                    }
                    "WHOIS" -> ConnectionManager.whois(serverId, args)
                    else -> ConnectionManager.sendRaw(serverId, "$command $args".trim())
                }
            } else {
                ConnectionManager.sendChannelMessage(serverId, channelName, text)
            }
        } else {
            ConnectionManager.addSystemMessage(
                serverId, channelName,
                NOT_CONNECTED_TEXT
            )
        }
    }
}
