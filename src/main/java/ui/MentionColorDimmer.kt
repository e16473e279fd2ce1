/*
 * Keeps a color's RGB and sets its alpha to a fixed 0.2509804, making it translucent.
 */
package ui

internal object MentionColorDimmer : (androidx.compose.ui.graphics.Color) -> androidx.compose.ui.graphics.Color {
    override fun invoke(color: androidx.compose.ui.graphics.Color): androidx.compose.ui.graphics.Color = color.copy(alpha = 0.2509804f)
}
