package ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Waits out the multi-click interval, then opens [url] in the browser.
 */
internal class UrlOpener(
	private val multiClickMillis: Int,
	private val url: String,
) : suspend (CoroutineScope) -> Unit {
	override suspend fun invoke(scope: CoroutineScope) {
		// Cancelling the coroutine during this delay skips opening the browser.
		delay(multiClickMillis.toLong())
		openUrlInBrowser(url)
	}
}
