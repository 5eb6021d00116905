package ca.ellara.messenger

import kotlin.math.hypot

/** Face tracking across frames. Detections are smoothed; when the face is lost the
 *  decision ladder is:
 *
 *   - ≤ HOLD_MS since the last detection: keep drawing the mask at the last known
 *     position.
 *   - ≤ AREA_MS: cover the area around the last known pose.
 *   - beyond, or when no face was ever seen: cover everything.
 *
 *  Smoothing operates on detections only, and motion beyond one eye distance
 *  between detections is taken as is, without smoothing. */
class MaskTracker {

    sealed class Decision {
        object All : Decision()
        data class Area(val pose: FaceDetect.Pose) : Decision()
        data class Mask(val pose: FaceDetect.Pose) : Decision()
    }

    private var last: FaceDetect.Pose? = null
    /**
     * This is read only after a detection has set it, so now - lastSeen never starts from
     * MIN_VALUE.
     */
    private var lastSeen = Long.MIN_VALUE

    private fun lerpAngle(a: Float, b: Float): Float {
        var d = b - a
        // Wraps the difference into [-π, π] so blending turns the short way: from 3.0 toward -3.0
        // it moves +0.17, not -3.6.
        while (d > Math.PI) d -= (2 * Math.PI).toFloat()
        while (d < -Math.PI) d += (2 * Math.PI).toFloat()
        return a + d * K
    }
    private fun lerp(a: Float, b: Float) = a + (b - a) * K

    fun reset() { last = null; lastSeen = Long.MIN_VALUE }

    fun update(raw: FaceDetect.Pose?, now: Long): Decision {
        val prev = last
        if (raw != null) {
            // A jump larger than the previous eye distance is taken as is rather than blended.
            val pose = if (prev == null ||
                hypot((raw.cx - prev.cx).toDouble(), (raw.cy - prev.cy).toDouble()).toFloat() > prev.eyeDist)
                raw
            else FaceDetect.Pose(
                lerp(prev.cx, raw.cx), lerp(prev.cy, raw.cy),
                lerp(prev.eyeDist, raw.eyeDist), lerpAngle(prev.angle, raw.angle),
                lerp(prev.boxCx, raw.boxCx), lerp(prev.boxCy, raw.boxCy),
                lerp(prev.boxW, raw.boxW), lerp(prev.boxH, raw.boxH))
            last = pose
            lastSeen = now
            return Decision.Mask(pose)
        }
        if (prev == null) return Decision.All
        val gap = now - lastSeen
        return when {
            // Bounds are inclusive: a gap of exactly 500 ms still draws the mask. The held pose
            // stays fixed while no face is seen.
            gap <= HOLD_MS -> Decision.Mask(prev)
            gap <= AREA_MS -> Decision.Area(prev)
            else -> Decision.All
        }
    }

    companion object {
        const val HOLD_MS = 500L
        const val AREA_MS = 2000L

        /** Smoothing factor (1 = snap, 0 = frozen). */
        const val K = 0.6f
    }
}
