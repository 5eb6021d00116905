package ca.ellara.messenger

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min

/**
 * Pure-logic spec of the eye mask's visible region in normalised coordinates.
 *
 * Coverage rules:  |x| > [HALF_W]  → 0 (full clear)
 *                  y above upper lid OR below lower lid → 0 (full clear)
 *                  inside an eye hole → 0 (full clear)
 *                  near an edge or an eye hole → 2 (soft)
 *                  otherwise → 1 (solid)
 */
object EyeMask {
    /** Normalised-horizontal safe half-width: x beyond this is fully clear. */
    const val HALF_W = 1.32f

    /** Width (normalised) of the soft band along the mask's edges. */
    private const val RIM = 0.06f

    /** Coverage states: 0 clear / 1 solid / 2 soft. */
    fun coverage(x: Float, y: Float): Int {
        val ax = abs(x)
        if (ax > HALF_W) return 0
        // y grows downward. The top edge is flat at -0.34 out to |x| = 0.78, then rises to about
        // -0.64 at HALF_W.
        val top = -0.34f - max(0f, ax - 0.78f) * 0.55f
        val nosePit = exp(-(x / 0.17f) * (x / 0.17f)) * 0.20f       // dip of the lower edge around the nose
        // At the centre the lower edge is 0.30 - 0.20 = 0.10.
        val bot = 0.30f - 0.12f * ax * ax - nosePit
        if (y < top || y > bot) return 0
        // Elliptical eye holes centred at |x| = 0.5, y = -0.02.
        val ix = (ax - 0.5f) / 0.21f; val iy = (0.02f + y) / 0.115f
        val d = iy * iy + ix * ix
        if (d <= 1f) return 0
        val edge = min(y - top, min(bot - y, HALF_W - ax))
        // d < 1.6 is a soft ring reaching about 1.26 times each hole radius.
        return if (edge < RIM || d < 1.6f) 2 else 1
    }

    // Palettes are BT.601 studio-range YUV triples.
    private fun yuv(r: Int, g: Int, b: Int): IntArray {
        // White (255, 255, 255) gives Y = 235 and black gives 16, the studio-range limits.
        val y = 0.098 * b + (0.504 * g + (0.257 * r + 16.0))
        val u = 0.439 * b + (128.0 - 0.148 * r - 0.291 * g)
        val v = 0.439 * r + 128.0 - 0.368 * g - 0.071 * b
        return intArrayOf(y.toInt(), u.toInt(), v.toInt())
    }

    data class Colors(val name: String, val body: IntArray, val rim: IntArray)

    val COLORS = listOf(
        Colors("green", yuv(8, 46, 24), yuv(0, 255, 102)),
        Colors("midnight", yuv(14, 14, 22), yuv(80, 220, 255)),
        Colors("crimson", yuv(140, 12, 30), yuv(255, 190, 60)),
        Colors("violet", yuv(66, 20, 110), yuv(200, 140, 255)),
    )
}
