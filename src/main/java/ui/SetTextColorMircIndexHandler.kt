package ui

import data.BufferKey
import data.WindowPrefsRepository
import data.storageId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Persists the mIRC text color index for [bufferKey] on the IO dispatcher. */
class SetTextColorMircIndexHandler(
    private val scope:     CoroutineScope,
    private val prefsRepo: WindowPrefsRepository,
    private val bufferKey: BufferKey,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        // Returns immediately; a cancelled scope drops the write.
        scope.launch(Dispatchers.IO) {
            // Index is passed through without a range check.
            prefsRepo.setTextColorMircIndex(bufferKey.storageId(), index)
        }
    }
}
