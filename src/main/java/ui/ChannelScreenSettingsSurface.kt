/*
 * Puts the window settings panel inside a Material Surface and wraps it as composable content. The
 * panel gets the current display settings and all seven change callbacks exactly as they were
 * given to the constructor.
 */
package ui

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.Color

import data.WindowDisplaySettings

/**
 * The settings surface.  Hosts a [WindowSettingsPanel] drawn with
 * white text.
 */
internal class ChannelScreenSettingsSurface(
    val displaySettings: WindowDisplaySettings,
    val onAlphaChange: (Float) -> Unit,
    val onTextColorChange: (Int) -> Unit,
    val onFontSizeChange: (Float) -> Unit,
    val onFontChange: (String) -> Unit,
    val onNickColorsToggle: (Boolean) -> Unit,
    val onMentionHighlightColorChange: (Int) -> Unit,
    val onShowImagePreviewsChange: (Boolean) -> Unit,
) : @Composable (Composer, Int) -> Unit {
    @Composable
    override fun invoke(composer: Composer, changed: Int) {
        // Only content is passed to Surface, so its colour, shape and elevation come from the
        // Material3 defaults.
        Surface(
            content = {
                WindowSettingsPanel(
                    settings = displaySettings,
                    textColor = Color.White,
                    onAlphaChange = onAlphaChange,
                    onTextColorChange = onTextColorChange,
                    onFontSizeChange = onFontSizeChange,
                    onFontChange = onFontChange,
                    onNickColorsToggle = onNickColorsToggle,
                    onMentionHighlightColorChange = onMentionHighlightColorChange,
                    onShowImagePreviewsChange = onShowImagePreviewsChange,
                )
            },
        )
    }
}
