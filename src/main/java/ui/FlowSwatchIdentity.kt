/*
 * A color mapping that returns its input color unchanged.
 */
package ui

internal object FlowSwatchIdentity : (androidx.compose.ui.graphics.Color) -> androidx.compose.ui.graphics.Color {
    override fun invoke(color: androidx.compose.ui.graphics.Color): androidx.compose.ui.graphics.Color = color
}
