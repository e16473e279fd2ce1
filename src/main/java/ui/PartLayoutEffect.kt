/*
 * Registers a message's prefix and body layouts in a shared map when the effect runs, and removes
 * them when it is disposed. Keys are pairs of the message seq and a part index, so one message
 * takes two slots. Readers of the map therefore see layouts only for messages whose effect is
 * currently active.
 */
package ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import data.IrcMessage

internal class PartLayoutEffect(
    private val partLayouts: HashMap<Pair<Long, Int>, PartLayout>,
    private val msg: IrcMessage,
    private val prefixLayout: PartLayout,
    private val bodyLayout: PartLayout,
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(disposableEffectScope: DisposableEffectScope): DisposableEffectResult {
        // Part index 0 is the prefix, 1 is the body
        partLayouts[msg.seq to 0] = prefixLayout
        partLayouts[msg.seq to 1] = bodyLayout
        return object : DisposableEffectResult {
            /**
             * Compose calls this when the effect leaves composition or restarts, so stale layouts
             * drop out of the shared map.
             */
            override fun dispose() {
                partLayouts.remove(msg.seq to 0)
                partLayouts.remove(msg.seq to 1)
            }
        }
    }
}
