package ca.ellara.messenger

import kotlin.math.atan2
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.max

/** Face locator decoding a 128x128 detector output: 896 anchors, 16 values each.
 *  Only cx/cy/eyeDist/angle and the box come from the network.
 *
 *  Decoding:
 *   1. score = sigmoid(rawScore), clipped to ±100 first
 *   2. anchor.x/y += raw / 128
 *   3. box.wh = raw / 128 * 128, then rescaled by 1/s through the letterbox
 *   4. keypoints add anchor x/y the same way, eye pair = keypoints 0 and 1.
 */
object FaceDetect {
    const val N = 128
    /**
     * 896 = 16x16 cells with 2 anchors at stride 8 (512) plus 8x8 cells with 6 at stride 16 (384),
     * in the order the output rows are indexed.
     */
    const val ANCHORS = 896
    const val MIN_SCORE = 0.6f

    /** Letterbox mapping: the frame is uniformly scaled to fit inside the 128x128
     *  input and centred, with padding on the shorter side. */
    class Letterbox(val uw: Int, val uh: Int) {
        /**
         * A 640x480 frame gives s = 0.2, ox = 0, oy = 16, so the 96-pixel-high image fills rows 16
         * to 112.
         */
        val s = N.toFloat() / max(uw, uh)
        val ox = (N - uw * s) / 2f
        val oy = (N - uh * s) / 2f
        /** Normalised model coords (0..1 of the padded square) -> upright image pixels. */
        fun backX(x: Float) = (x * N - ox) / s
        /**
         * With that frame, y = 0.5 gives (64 - 16) / 0.2 = 240, the image's middle row.
         */
        fun backY(y: Float) = (y * N - oy) / s
        /** Padded-square pixel -> upright pixel, or -1 inside the leading padding. */
        fun toUprightX(px: Int): Int { val fx = (px + 0.5f - ox) / s; return if (px + 0.5f < ox) -1 else fx.toInt() }
        fun toUprightY(py: Int): Int { val fy = (py + 0.5f - oy) / s; return if (py + 0.5f < oy) -1 else fy.toInt() }
    }

    data class Pose(
        val cx: Float, val cy: Float,
        val eyeDist: Float, val angle: Float, // radians, first eye -> second eye
        val boxCx: Float, val boxCy: Float, val boxW: Float, val boxH: Float, // upright image px
    )

    val anchors: FloatArray = run {
        val out = FloatArray(ANCHORS * 2)
        var i = 0
        for ((stride, count) in listOf(8 to 2, 16 to 6)) {
            val fm = N / stride
            for (y in 0 until fm) {
                for (x in 0 until fm) {
                    repeat(count) {
                        out[i++] = (x + 0.5f) / fm
                        out[i++] = (y + 0.5f) / fm
                    }
                }
            }
        }
        out
    }

    fun decode(boxes: FloatArray, rawScores: FloatArray, lb: Letterbox): Pose? {
        var best = -1
        var bestScore = 0f
        for (i in 0 until ANCHORS) {
            // Clipping keeps exp() finite. On a tie the lower anchor index wins.
            val s = (1.0 / (exp(-rawScores[i].coerceIn(-100f, 100f).toDouble()) + 1.0)).toFloat()
            if (s > bestScore) { bestScore = s; best = i }
        }
        // best stays -1 only when no score exceeds 0, as with all-NaN scores.
        if (best < 0 || bestScore < MIN_SCORE) return null
        // Each anchor owns 16 values. Only the first 8 are read: box centre, box size and two eye
        // points.
        val b = best * 16
        val ax = anchors[best * 2]; val ay = anchors[best * 2 + 1]
        // all positions invert through the letterbox; widths keep just the pixel
        // multiplier and rescale by 1/s only (additions need unit space first)
        val cx = lb.backX(ax + boxes[b] / N)
        val cy = lb.backY(ay + boxes[b + 1] / N)
        // Sizes are not offsets from an anchor, so they skip backX. A raw 40 with s = 0.2 becomes
        // 200 upright px.
        val w = boxes[b + 2] / N * N / lb.s
        val h = boxes[b + 3] / N * N / lb.s
        val lx = lb.backX(ax + boxes[b + 4] / N); val ly = lb.backY(ay + boxes[b + 5] / N)
        val rx = lb.backX(ax + boxes[b + 6] / N); val ry = lb.backY(ay + boxes[b + 7] / N)
        val dx = rx - lx; val dy = ry - ly
        val eyeDist = hypot(dx.toDouble(), dy.toDouble()).toFloat()
        // Rejects eye points under 2 px apart and boxes without positive size.
        if (eyeDist < 2f || w <= 0f || h <= 0f) return null
        return Pose((lx + rx) / 2f, (ly + ry) / 2f, eyeDist, atan2(dy, dx), cx, cy, w, h)
    }
}
