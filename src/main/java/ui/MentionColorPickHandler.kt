package ui

import androidx.compose.ui.graphics.toArgb

internal class MentionColorPickHandler(
    private val onPick: (Int) -> Unit,
    private val onDismiss: () -> Unit,
) : (Int) -> Unit {
    override fun invoke(swatchIndex: Int) {
        // Throws NoSuchElementException if swatchIndex matches no swatch.
        val swatch = mircSwatches.first { it.first == swatchIndex }
        val argb = swatch.second.toArgb()
        // Keep the swatch RGB but force a translucent alpha of 0x40
        val alphaArgb = (0x40 shl 24) or (argb and 0x00FFFFFF)
        // The colour is delivered before dismissing. For example, 0xFFFF0000 becomes 0x40FF0000.
        onPick(alphaArgb)
        onDismiss()
    }
}
