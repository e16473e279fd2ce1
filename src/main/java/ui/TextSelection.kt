package ui

/** Character-level text selection range */
data class TextSelection(val start: TextPos, val end: TextPos)
