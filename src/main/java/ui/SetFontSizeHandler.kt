/*
 * Acts as a Float callback that stores each font size through the repository under the buffer's
 * storage id, passing the value unchanged.
 */
package ui

import data.BufferKey
import data.WindowPrefsRepository
import data.storageId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Persists a font-size change for [bufferKey] on the IO dispatcher. */
class SetFontSizeHandler(
    private val scope:     CoroutineScope,
    private val prefsRepo: WindowPrefsRepository,
    private val bufferKey: BufferKey,
) : (Float) -> Unit {
    override fun invoke(size: Float) {
        // invoke returns before this write happens.
        scope.launch(Dispatchers.IO) {
            prefsRepo.setFontSize(bufferKey.storageId(), size)
        }
    }
}
