/*
 * A string predicate that rejects every key by returning false.
 */
package ui

internal object NeverMatches : (String) -> Boolean {
    override fun invoke(key: String): Boolean = false
}
