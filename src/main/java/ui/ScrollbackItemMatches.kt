package ui

internal class ScrollbackItemMatches(
    private val reversedMessages: List<data.IrcMessage>,
) : (androidx.compose.foundation.lazy.LazyListItemInfo?) -> Boolean {
    override fun invoke(item: androidx.compose.foundation.lazy.LazyListItemInfo?): Boolean {
        // A null item counts as a match. Otherwise its index must fit reversedMessages and its
        // key must equal that message's seq.
        return item == null ||
            (item.index < reversedMessages.size &&
                item.key == reversedMessages[item.index].seq)
    }
}
