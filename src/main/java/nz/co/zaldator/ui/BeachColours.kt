package nz.co.zaldator.ui

import androidx.compose.ui.graphics.Color

/**
 * The palette of the beach scene, carried as data so the same scene can be drawn in different tones.
 */
private class BeachColours(
    val skyTop: Color,
    val skyBottom: Color,
    val seaFar: Color,
    val seaLight: Color,
    val seaNear: Color,
    val surf: Color,
    val sandFacet: Color,
    val sand: Color,
    val pole: Color,
)
