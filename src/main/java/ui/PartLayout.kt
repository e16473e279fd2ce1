package ui

import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.text.TextLayoutResult

// Layout coordinates and text layout of a single text part.
internal class PartLayout {
    var coords: LayoutCoordinates? = null
    var layout: TextLayoutResult? = null
    /**
     * Zero until a layout result has been set.
     */
    val textLength: Int get() = layout?.layoutInput?.text?.length ?: 0
}
