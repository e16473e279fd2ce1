package ui

/** `items(key = …)` strategy: the [key] of the item at the given index. */
class ChannelScreenItemKey(
    val key: (Any?) -> Any,
    val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Throws when index is outside items; keys must be unique within items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
