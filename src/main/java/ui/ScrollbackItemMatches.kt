package ui

internal class ScrollbackItemMatches(
    private val capturedList: List<data.IrcMessage>,
) : (androidx.compose.foundation.lazy.LazyListItemInfo?) -> Boolean {
    override fun invoke(item: androidx.compose.foundation.lazy.LazyListItemInfo?): Boolean {
        // A null item counts as a match. Otherwise its index must fit the captured list and its
        // key must equal that message's seq.
        return item == null ||
            (item.index < capturedList.size &&
                item.key == capturedList[item.index].seq)
    }
}
