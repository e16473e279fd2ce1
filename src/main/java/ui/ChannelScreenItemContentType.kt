package ui

/** `items(contentType = …)` strategy: the [contentType] of the item at the given index. */
class ChannelScreenItemContentType(
    val contentType: (Any?) -> Any?,
    val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws when index is outside items; a null content type is allowed.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
