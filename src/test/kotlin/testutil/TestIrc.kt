/*
 * Provides test helpers: a polling wait, an IRC server process on loopback ports, a raw socket
 * client, and a Compose text wait. TestIrcServer writes a config file and optionally a certificate
 * and trust store into a temporary directory, then starts the server and polls until its port
 * accepts connections. RawClient registers a nick and keeps every line it reads, for later
 * searches. All waiting goes through eventually.
 */
package testutil

import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.util.concurrent.TimeUnit

/** Polls [condition] until it holds, failing after [timeoutMs]. */
fun eventually(timeoutMs: Long = 10_000, message: String = "condition not met", condition: () -> Boolean) {
    // The condition is checked before the clock, so one that already holds returns at once even
    // with a timeout of 0.
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        if (System.currentTimeMillis() > end) throw AssertionError(message)
        Thread.sleep(50)
    }
}

/**
 * Debian's ngircd on a free loopback port, in the foreground, for one test class. With [tls] it
 * also serves TLS on [tlsPort] with a self-signed certificate that [trustStore] holds.
 */
class TestIrcServer(tls: Boolean = false) : AutoCloseable {
    val dir: File = Files.createTempDirectory("ngircd").toFile()
    /**
     * Binding port 0 lets the OS choose a free port; the socket is closed right away so the server
     * can bind the same number.
     */
    val port: Int = ServerSocket(0).use { it.localPort }
    val tlsPort: Int = ServerSocket(0).use { it.localPort }
    /**
     * Written only when tls is true; otherwise the file does not exist.
     */
    val trustStore = File(dir, "trust.p12")
    private val process: Process

    init {
        val conf = File(dir, "ngircd.conf")
        val ssl = if (!tls) "" else {
            run(dir, "openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "key.pem", "-out", "cert.pem",
                "-days", "1", "-subj", "/CN=127.0.0.1", "-addext", "subjectAltName=IP:127.0.0.1")
            // Uses the keytool of the running JVM, so the trust store format suits the same JVM
            // that loads it.
            run(dir, System.getProperty("java.home") + "/bin/keytool", "-importcert", "-noprompt", "-alias", "irc",
                "-file", "cert.pem", "-keystore", trustStore.name, "-storetype", "PKCS12", "-storepass", "changeit")
            "\n[SSL]\nCertFile = ${dir.absolutePath}/cert.pem\nKeyFile = ${dir.absolutePath}/key.pem\nPorts = $tlsPort"
        }
        // The optional [SSL] section is appended after trimIndent, so it is not indented.
        conf.writeText(
            """
            [Global]
            Name = irc.test.local
            Info = test
            Listen = 127.0.0.1
            Ports = $port
            PidFile = ${dir.absolutePath}/ngircd.pid
            [Options]
            PAM = no
            Ident = no
            DNS = no
            """.trimIndent() + ssl
        )
        // -n keeps the server in the foreground, so destroy() stops the process that was started.
        process = ProcessBuilder("ngircd", "-n", "-f", conf.absolutePath)
            .redirectErrorStream(true).redirectOutput(File(dir, "log")).start()
        // Waits until the plain port accepts a connection; the TLS port is not checked.
        eventually(10_000, "ngircd did not start") { runCatching { Socket("127.0.0.1", port).close() }.isSuccess }
    }

    private fun run(dir: File, vararg command: String) {
        val p = ProcessBuilder(*command).directory(dir).redirectErrorStream(true).redirectOutput(File(dir, "tools.log")).start()
        // A tool that exits non-zero fails construction, with its combined output in the message.
        check(p.waitFor() == 0) { command[0] + " failed: " + File(dir, "tools.log").readText() }
    }

    override fun close() {
        process.destroy()
        // Waits at most five seconds for the process to exit, and then returns anyway.
        process.waitFor(5, TimeUnit.SECONDS)
    }
}

/** A second, plain-socket IRC client that records every line it reads. */
class RawClient(port: Int, val nick: String) : AutoCloseable {
    private val socket = Socket("127.0.0.1", port)
    private val out = socket.getOutputStream().bufferedWriter()
    private val seen = java.util.concurrent.CopyOnWriteArrayList<String>()

    init {
        // A daemon reader thread answers PING with PONG, so the server keeps the client connected.
        // It records every line, and any read error ends the thread quietly.
        Thread {
            runCatching {
                socket.getInputStream().bufferedReader().forEachLine { line ->
                    if (line.startsWith("PING")) send("PONG " + line.substringAfter(' '))
                    seen += line
                }
            }
        }.apply { isDaemon = true }.start()
        send("NICK $nick")
        send("USER $nick 0 * :$nick")
        // The constructor returns only after the 001 welcome, so callers can send channel commands
        // at once.
        eventually(message = "$nick not registered") { seen.any { it.contains(" 001 ") } }
    }

    /**
     * Locked because the reader thread also writes when it sends PONG.
     */
    fun send(line: String) = synchronized(out) { out.write(line + "\r\n"); out.flush() }

    /** Waits for a line read so far or later that contains [text]. */
    fun awaitLine(text: String) = eventually(message = "$nick never read '$text'") { seen.any { text in it } }

    override fun close() = socket.close()
}

/** Waits, letting the UI recompose, until a node shows [text]. */
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
fun androidx.compose.ui.test.ComposeUiTest.awaitText(text: String) = eventually(message = "'$text' not shown") {
    // Lets pending recomposition finish before each look, since eventually only polls.
    waitForIdle()
    onAllNodes(androidx.compose.ui.test.hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
}
