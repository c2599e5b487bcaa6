/*
 * Draws a stylised beach with Compose Canvas in a day or night palette. BeachBackdrop animates the
 * flag lift, then paints from back to front: sky gradient, optional moon and stars, sea bands, a
 * wavy surf path, sand, and two mirrored flags, so each later layer covers the earlier ones. The
 * fractional coordinates passed to poly scale the scene to any canvas size. HorizonStrip and
 * FlagsMark reuse the palettes and flag colours at small sizes, and skyColour returns the lower
 * sky tone of the chosen palette.
 */
package nz.co.zaldator.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/*
 * Beach scene drawn on a Compose [Canvas]: three seas, a curved surf band,
 * sand, and two flag poles whose cloths move with the flag height.
 */

/**
 * The palette of the beach scene, carried as data so the same scene can be drawn in different tones.
 */
private data class BeachColours(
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

private val Day = BeachColours(
    skyTop = Color(0xFFB9DFD9), skyBottom = Color(0xFFE6F3EE),
    seaFar = Color(0xFF2E8B8A), seaLight = Color(0xFF7CC3BC),
    seaNear = Color(0xFF0E5F66), surf = Color(0xFFFFFFFF),
    sandFacet = Color(0xFFE8D5AE), sand = BeachSand,
    pole = Color(0xFF3A3A34),
)

private val Night = BeachColours(
    skyTop = Color(0xFF0A1A2B), skyBottom = Color(0xFF1A3A4D),
    seaFar = Color(0xFF1B4E5E), seaLight = Color(0xFF2F6E78),
    seaNear = Color(0xFF0D2E3A), surf = Color(0xFFBFD8DA),
    sandFacet = Color(0xFF123039), sand = BeachSandNight,
    pole = Color(0xFFCFC6B0),
)

/**
 * These flag colours are shared by both palettes, so the flags look the same by day and by night.
 */
private val FlagRedLight = Color(0xFFE04A3F)
private val FlagRedDark = Color(0xFFB92A22)
private val FlagYellowLight = Color(0xFFF7CF4A)
private val FlagYellowDark = Color(0xFFE0AE1E)

@Composable
fun BeachBackdrop(
    flags: FlagHeight,
    night: Boolean,
    modifier: Modifier = Modifier,
) {
    // Flags ease to the new height over 900 ms.
    val lift by animateFloatAsState(
        targetValue = flags.lift,
        animationSpec = tween(900),
        label = "flags",
    )
    /**
     * Only the flag lift is animated; switching night swaps the whole palette at once.
     */
    val c = if (night) Night else Day
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        // Sky
        drawRect(
            brush = Brush.verticalGradient(
                colorStops = arrayOf(
                    0f to c.skyTop,
                    0.6f to c.skyBottom,
                ),
                startY = 0f,
                endY = h * 0.6f,
            ),
        )
        // The night sky is drawn before the seas, and the lowest star is at 0.44h, above the
        // highest sea edge at 0.535h, so no star sits on the water.
        if (night) drawNightSky(w, h)

        // Three seas
        poly(c.seaFar, 0f to 0.555f, 1f to 0.535f, 1f to 0.7f, 0f to 0.7f)
        // This light band is drawn over seaFar and tapers: 0.03h thick on the left and 0.02h on
        // the right. The seaFar strip between it and seaNear stays visible.
        poly(c.seaLight, 0f to 0.555f, 1f to 0.535f, 1f to 0.555f, 0f to 0.585f)
        poly(c.seaNear, 0f to 0.635f, 1f to 0.615f, 1f to 0.8f, 0f to 0.8f)

        // Wavy surf — 4 quadratic lumps
        val surf = Path()
        surf.moveTo(0f, h * 0.765f)
        // Even lumps bend up and odd lumps bend down around the 0.765h baseline. For w=400 and
        // h=1000, lump 0 has its control point at (50, 745) and ends at (100, 765). A quadratic
        // curve only reaches halfway to its control point, so its crest is at y=755.
        repeat(4) { i ->
            val x0 = i * w / 4f
            val x1 = (i + 1) * w / 4f
            surf.quadraticTo((x0 + x1) / 2f, (if (i % 2 == 0) 0.745f else 0.775f) * h, x1, h * 0.765f)
        }
        // The fill runs down to 0.8h, and the sand facet from 0.79h covers its lower edge, so no
        // sea shows between surf and sand.
        surf.lineTo(w, h * 0.8f)
        surf.lineTo(0f, h * 0.8f)
        surf.close()
        drawPath(surf, c.surf)

        poly(c.sandFacet, 0f to 0.79f, 1f to 0.785f, 1f to 1f, 0f to 1f)
        // The sand's top edge peaks at 0.42w, 0.84h, above the 0.9h and 0.88h ends.
        poly(c.sand, 0f to 0.9f, 0.42f to 0.84f, 1f to 0.88f, 1f to 1f, 0f to 1f)

        // Flags — left pole facing right, right pole facing left
        drawFlag(c, poleX = 0.12f * w, facing = 1f, lift = lift)
        drawFlag(c, poleX = 0.88f * w, facing = -1f, lift = lift)
    }
}

@Composable
fun HorizonStrip(
    night: Boolean,
    modifier: Modifier = Modifier,
    height: Dp = 18.dp,
) {
    val c = if (night) Night else Day
    // The fixed width and height are added after the caller's modifier.
    Canvas(modifier.fillMaxWidth().height(height)) {
        val w = size.width
        val h = size.height
        drawRect(c.skyBottom)
        // The far sea's top slants from 0.1h on the left to 0 on the right.
        poly(c.seaFar, 0f to 0.1f, 1f to 0f, 1f to 0.55f, 0f to 0.55f)
        poly(c.seaNear, 0f to 0.35f, 1f to 0.25f, 1f to 0.75f, 0f to 0.75f)
        val surf = Path()
        surf.moveTo(0f, h * 0.7f)
        // The six lumps alternate above and below the 0.7h baseline, each with a control point
        // 0.12h or 0.1h away from it.
        repeat(6) { i ->
            val x0 = i * w / 6f
            val x1 = (i + 1) * w / 6f
            surf.quadraticTo((x0 + x1) / 2f, (if (i % 2 == 0) 0.58f else 0.8f) * h, x1, h * 0.7f)
        }
        surf.lineTo(w, h)
        surf.lineTo(0f, h)
        surf.close()
        drawPath(surf, c.surf)
        // The sand covers the surf fill from 0.82h to 0.86h down to the bottom.
        poly(c.sand, 0f to 0.86f, 1f to 0.82f, 1f to 1f, 0f to 1f)
    }
}

/** Two tiny flags on poles. */
@Composable
fun FlagsMark(
    modifier: Modifier = Modifier,
    night: Boolean = false,
    size: Dp = 24.dp,
) {
    // The flag colours are fixed, so only the pole colour depends on night.
    val pole = if (night) Night.pole else Day.pole
    Canvas(modifier.size(size)) {
        // this.size is needed because the size parameter shadows the canvas size. The canvas is
        // square, so every length is taken from the width.
        val w = this.size.width
        val poleW = w * 0.09f
        // Worked example for w=24 px: the left cloth runs from x=2.88 to tip 10.08. Its red stripe
        // spans y 2.4 to 6.48 and its yellow stripe 6.48 to 10.56, with no sag.
        for ((x, facing) in listOf(0.12f * w to 1f, 0.88f * w to -1f)) {
            drawRect(pole, Offset(x - poleW / 2f, w * 0.08f), Size(poleW, w * 0.86f))
            val ct = w * 0.1f
            val ch = w * 0.17f
            val tip = x + facing * w * 0.3f
            quad(FlagRedLight, x, ct, tip, ct, tip, ct + ch, x, ct + ch)
            quad(FlagYellowLight, x, ct + ch, tip, ct + ch, tip, ct + ch * 2, x, ct + ch * 2)
        }
    }
}

private fun DrawScope.drawNightSky(w: Float, h: Float) {
    // Crescent moon and a handful of stars.
    val center = Offset(0.78f * w, 0.15f * h)
    // The radius is in dp, so the moon keeps its size when the canvas grows.
    val r = 15.dp.toPx()
    val moon = Path().apply {
        // Removing the smaller circle, moved right and up, leaves a crescent lit on its lower-left
        // side.
        op(
            Path().apply { addOval(Rect(center, r)) },
            Path().apply { addOval(Rect(center + Offset(r * 0.42f, -r * 0.18f), r * 0.86f)) },
            PathOperation.Difference,
        )
    }
    drawPath(moon, Color(0xFFF3EBD2))
    val stars = listOf(
        0.30f to 0.035f, 0.47f to 0.045f, 0.08f to 0.24f, 0.62f to 0.21f,
        0.90f to 0.050f, 0.94f to 0.27f, 0.04f to 0.40f, 0.96f to 0.44f,
        0.68f to 0.07f,
    )
    for ((sx, sy) in stars) {
        drawCircle(Color(0xCCF3EBD2), 1.2.dp.toPx(), Offset(sx * w, sy * h))
    }
}

private fun DrawScope.drawFlag(
    c: BeachColours,
    poleX: Float,
    facing: Float, // +1 = pole on left, flag fans right
    lift: Float,
) {
    val w = size.width
    val h = size.height
    // The pole width is in dp, so it does not scale with the canvas.
    val poleW = 4.dp.toPx()
    val poleTop = h * 0.2f
    val poleBottom = h * 0.92f
    drawRect(
        c.pole,
        Offset(poleX - poleW / 2f, poleTop),
        Size(poleW, poleBottom - poleTop),
    )
    // The cloth is 15% of the width, capped at 64dp: a 300dp-wide canvas gives 45dp, and a
    // 600dp-wide canvas gives 64dp.
    val clothW = minOf(w * 0.15f, 64.dp.toPx())
    val clothH = clothW * 0.84f
    // Lift 1 puts the cloth near the top of the pole, lift 0 near the bottom.
    val clothTop = poleTop + (1f - lift) * (poleBottom - poleTop - clothH - h * 0.06f)

    // The cloth starts at the pole's outer edge on the facing side, so it never covers the pole. A
    // facing of -1 mirrors every x offset.
    val ax = poleX + facing * (poleW / 2f)
    val tipX = ax + facing * clothW
    val midX = ax + facing * clothW * 0.5f
    // Each half drops by sag/2 across its width, so the cloth sags 6% of its height toward the
    // tip. Neighbouring quads share edges, so no gaps show. Light shades sit on the pole side.
    val sag = clothH * 0.06f
    quad(FlagRedLight, ax, clothTop, midX, clothTop + sag / 2, midX, clothTop + clothH / 2 + sag / 2, ax, clothTop + clothH / 2)
    quad(FlagRedDark, midX, clothTop + sag / 2, tipX, clothTop + sag, tipX, clothTop + clothH / 2 + sag, midX, clothTop + clothH / 2 + sag / 2)
    quad(FlagYellowLight, ax, clothTop + clothH / 2, midX, clothTop + clothH / 2 + sag / 2, midX, clothTop + clothH + sag / 2, ax, clothTop + clothH)
    quad(FlagYellowDark, midX, clothTop + clothH / 2 + sag / 2, tipX, clothTop + clothH / 2 + sag, tipX, clothTop + clothH + sag, midX, clothTop + clothH + sag / 2)
}

// Fills a closed polygon whose points are given as fractions of the canvas size.
private fun DrawScope.poly(colour: Color, vararg points: Pair<Float, Float>) {
    val path = Path()
    // The first point starts the path and the rest are joined by straight lines. close() adds the
    // edge back to the start.
    points.forEachIndexed { i, (dx, dy) ->
        val x = size.width * dx
        val y = size.height * dy
        if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    path.close()
    drawPath(path, colour)
}

/**
 * Unlike poly, quad takes absolute pixel coordinates. Its corners must go around the outline in
 * order, or the filled shape crosses itself.
 */
private fun DrawScope.quad(
    colour: Color,
    ax: Float, ay: Float,
    bx: Float, by: Float,
    cx: Float, cy: Float,
    dx: Float, dy: Float,
) {
    drawPath(
        Path().apply {
            moveTo(ax, ay)
            lineTo(bx, by)
            lineTo(cx, cy)
            lineTo(dx, dy)
            close()
        },
        colour,
    )
}

/**
 * This is the same colour HorizonStrip fills behind its sea.
 */
fun skyColour(night: Boolean): Color = if (night) Night.skyBottom else Day.skyBottom
