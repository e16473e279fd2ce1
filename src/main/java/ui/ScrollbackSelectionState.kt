/*
 * Holds observable selection and drag flags; a selection is kept only when its start precedes its
 * end, and clearing also drops the anchor.
 */
package ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class ScrollbackSelectionState {
    var selection by mutableStateOf<TextSelection?>(null)
        private set
    var dragging by mutableStateOf(false)
        internal set
    internal var anchor: Pair<TextPos, TextPos>? = null

    val isActive: Boolean get() = dragging || selection != null

    fun select(start: TextPos, end: TextPos) {
        // Equal or reversed positions yield null rather than an empty selection.
        selection = if (start < end) TextSelection(start, end) else null
    }

    fun clear() { selection = null; anchor = null }
}
