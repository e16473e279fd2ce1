/*
 * Holds a single dp gap value, volatile for visibility across threads.
 */
package ui

import androidx.compose.ui.unit.dp

class LineGap { @Volatile var gap = 0.dp }
