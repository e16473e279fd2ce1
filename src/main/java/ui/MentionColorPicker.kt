/*
 * Stores the mention highlight colour, as an ARGB Int, for one buffer under its storage id.
 */
package ui

import data.BufferKey
import data.WindowPrefsRepository
import data.storageId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MentionColorPicker(
    private val scope: CoroutineScope,
    private val prefsRepo: WindowPrefsRepository,
    private val bufferKey: BufferKey,
) : (Int) -> Unit {
    override fun invoke(colorArgb: Int) {
        // The write runs on Dispatchers.IO in the given scope, so invoke returns before it
        // finishes.
        scope.launch(Dispatchers.IO) {
            prefsRepo.setMentionHighlightColor(bufferKey.storageId(), colorArgb)
        }
    }
}
