/*
 * Connects over TLS to a server whose self-signed certificate is trusted through JVM system
 * properties, then waits until the nick is alone and opped in the auto-joined channel.
 */
package irc

import data.BufferKey
import data.ChannelUser
import data.ServerConfig
import kotlin.test.Test
import testutil.TestIrcServer
import testutil.eventually

class TlsConnectTest {
    @Test
    fun `a TLS server is connected to and registered with the nick`() = TestIrcServer(tls = true).use { server ->
        System.setProperty("javax.net.ssl.trustStore", server.trustStore.absolutePath)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        val config = ServerConfig("tls-test", "tls", "127.0.0.1", server.tlsPort, true, "secure", listOf("#tls"), emptyList())
        ConnectionManager.connect(config)
        try {
            eventually(message = "not joined over TLS") {
                ConnectionManager.buffers.value[BufferKey(config.id, "#tls")]?.users == listOf(ChannelUser("secure", isOp = true))
            }
        } finally {
            // Disconnect runs even if the wait times out, so the connection does not outlive the
            // server.
            ConnectionManager.disconnect(config.id, emptyList())
        }
    }
}
