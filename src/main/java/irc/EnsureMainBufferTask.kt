/*
 * Singleton deferred action that makes sure the main buffer exists.
 */
package irc

import data.MAIN_BUFFER_KEY

internal object EnsureMainBufferTask : () -> Unit {
    override fun invoke() {
        ConnectionManager.ensureBuffer(MAIN_BUFFER_KEY)
    }
}
