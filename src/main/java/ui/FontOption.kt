/*
 * Bundles a FontFamily with a string id and a string label.
 */
package ui

import androidx.compose.ui.text.font.FontFamily

data class FontOption(val id: String, val label: String, val family: FontFamily)
