package ui

/** Item strategy that ignores its argument and always returns `null`. */
object ChannelScreenNullContentType : (Any?) -> Any? {
    /**
     * Every argument gets the same null, so no item is told apart.
     */
    override fun invoke(item: Any?): Any? = null
}
