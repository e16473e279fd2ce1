/*
 * Draws a 16 dp person glyph, which serves as the user-list toggle, tinted with the caller's
 * colour and wrapped as composable content.
 */
package ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class ChannelScreenToggleUserListIcon(
    val textColor: Color,
) : @Composable (Composer, Int) -> Unit {
    @Composable
    override fun invoke(composer: Composer, changed: Int) {
        // The composer and changed parameters are not read here; the body emits one icon and
        // nothing else.
        Icon(
            imageVector = Icons.Default.Person,
            contentDescription = "Toggle user list",
            modifier = Modifier.size(16.dp),
            tint = textColor,
        )
    }
}
