/*
 * Acts as a Float callback that stores each alpha value through the repository under the buffer's
 * storage id.
 */
package ui

import data.BufferKey
import data.WindowPrefsRepository
import data.storageId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Persists a window alpha change for [bufferKey] on the IO dispatcher. */
class SetAlphaHandler(
    private val scope:     CoroutineScope,
    private val prefsRepo: WindowPrefsRepository,
    private val bufferKey: BufferKey,
) : (Float) -> Unit {
    override fun invoke(alpha: Float) {
        // Returns before the write runs; cancelling scope can drop writes not yet done.
        scope.launch(Dispatchers.IO) {
            prefsRepo.setAlpha(bufferKey.storageId(), alpha)
        }
    }
}
