/*
 * Returns the clipboard contents as a String, or null when the data is not a string or reading
 * throws.
 */
package ui

suspend fun pasteFromClipboard(): String? {
    return try {
        kotlinx.coroutines.withTimeoutOrNull(2000) {
            java.awt.Toolkit.getDefaultToolkit()
                .systemClipboard
                .getData(java.awt.datatransfer.DataFlavor.stringFlavor) as? String
        }
    } catch (_: Exception) {
        null
    }
}
