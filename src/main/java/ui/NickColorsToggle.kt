/*
 * Stores whether nick colours are enabled for one buffer, keyed by the buffer's storage id.
 */
package ui

import data.BufferKey
import data.WindowPrefsRepository
import data.storageId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class NickColorsToggle(
    private val scope: CoroutineScope,
    private val prefsRepo: WindowPrefsRepository,
    private val bufferKey: BufferKey,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        // The write runs on Dispatchers.IO in the given scope, so invoke returns before it
        // finishes.
        scope.launch(Dispatchers.IO) {
            prefsRepo.setNickColorsEnabled(bufferKey.storageId(), enabled)
        }
    }
}
