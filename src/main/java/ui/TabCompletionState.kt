package ui

/** Tracks an active Tab completion cycle: the word starting at [wordStart]
 *  and the current entry [index] into [matches]. */
internal data class TabCompletionState(
    val wordStart: Int,
    val matches: List<String>,
    val index: Int,
    val textAfter: String,   // text after the completed word
    val cursorAfter: Int,    // cursor position after the completed word
)
