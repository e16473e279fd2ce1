/*
 * Acts as a String callback that stores each chosen font id through the repository under the
 * buffer's storage id.
 */
package ui

import data.BufferKey
import data.WindowPrefsRepository
import data.storageId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Persists a font-ID change for [bufferKey] on the IO dispatcher. */
class SetFontIdHandler(
    private val scope:     CoroutineScope,
    private val prefsRepo: WindowPrefsRepository,
    private val bufferKey: BufferKey,
) : (String) -> Unit {
    override fun invoke(id: String) {
        // Separate launches on IO may finish out of order.
        scope.launch(Dispatchers.IO) {
            prefsRepo.setFontId(bufferKey.storageId(), id)
        }
    }
}
