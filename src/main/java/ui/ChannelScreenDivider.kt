/*
 * Draws a small horizontal bar in the caller's text colour, wrapped in an object usable as
 * composable content.
 */
package ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class ChannelScreenDivider(
    val textColor: Color,
) : @Composable (Composer, Int) -> Unit {
    @Composable
    override fun invoke(composer: Composer, changed: Int) {
        // The Box has no children, so its size, 10 by 2 dp, comes only from the size modifier,
        // which the background then fills.
        Box(
            modifier = Modifier
                .size(
                    width = 10.dp,
                    height = 2.dp,
                )
                .background(textColor),
        )
    }
}
