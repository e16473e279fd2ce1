package ui

/** Position in the text layout: line sequence, part, and character offset. */
data class TextPos(val seq: Long, val part: Int, val offset: Int) : Comparable<TextPos> {
    /**
     * Ordered by seq, then part, then offset: (1,5,9) < (2,0,0).
     */
    override fun compareTo(other: TextPos): Int = compareValuesBy(this, other, { it.seq }, { it.part }, { it.offset })
}
