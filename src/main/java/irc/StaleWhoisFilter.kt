/*
 * Predicate that is true for pending WHOIS entries sent strictly before the cutoff time.
 */
package irc

internal class StaleWhoisFilter(
    private val cutoff: Long,
) : (ConnectionManager.PendingWhois) -> Boolean {
    override fun invoke(pending: ConnectionManager.PendingWhois): Boolean =
        pending.sentAtMillis < cutoff
}
