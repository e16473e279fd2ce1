/*
 * Immutable per-window display preferences in which every field has a default, so any constructor
 * argument left out falls back to it.
 */
package data

/**
 * The mention highlight default puts alpha 0x40 (64 of 255, about a quarter opaque) in the top
 * byte of the ARGB int.
 */
data class WindowDisplaySettings(
    val backgroundAlpha: Float = 0.85f,
    val textColorMircIndex: Int = 0,
    val fontSize: Float = 14f,
    val fontId: String = "monospace",
    val showUserList: Boolean = true,
    val mentionHighlightColorArgb: Int = 0x40FFA500.toInt(),
    val nickColorsEnabled: Boolean = true,
    val showImagePreviews: Boolean = false
)
