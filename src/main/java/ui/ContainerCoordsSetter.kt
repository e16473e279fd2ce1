package ui

import androidx.compose.ui.layout.LayoutCoordinates

/**
 * Stores the container's latest layout coordinates in [containerCoords] so pointer positions
 * can be hit-tested against it.
 */
internal class ContainerCoordsSetter(
	private val containerCoords: Array<LayoutCoordinates?>,
) : (LayoutCoordinates) -> Unit {
	override fun invoke(coordinates: LayoutCoordinates) {
		// Only slot 0 is used, and each call overwrites the previous coordinates.
		containerCoords[0] = coordinates
	}
}
