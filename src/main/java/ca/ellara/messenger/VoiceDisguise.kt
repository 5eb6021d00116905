/*
 * Disguises a voice held in 16-bit PCM samples. process scales samples to ±1 floats, removes low
 * rumble in place, lowers the pitch into a new array, mixes in a ring-modulated copy, low-passes
 * it, then soft-clips and rescales to a fixed peak. Unless params are passed, each call draws
 * fresh random Params.
 */
package ca.ellara.messenger

import java.security.SecureRandom
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.tanh

/**
 * Voice disguise for 16-bit PCM: high-pass, downward pitch shift, ring modulation,
 * low-pass and soft clipping, then peak normalisation.
 */
object VoiceDisguise {
    data class Params(val ratio: Double, val ringHz: Double, val ringMix: Double)

    fun randomParams(random: SecureRandom = SecureRandom()): Params {
        /**
         * The shift is 4.5 to 6.5 semitones down, so ratio lies between about 0.687 and 0.771.
         */
        val semitones = -(4.5 + random.nextDouble() * 2.0)
        return Params(
            ratio = 2.0.pow(semitones / 12.0),
            ringHz = 38.0 + random.nextDouble() * 22.0,
            ringMix = 0.30 + random.nextDouble() * 0.10
        )
    }

    fun process(
        input: ShortArray,
        sampleRate: Int,
        params: Params = randomParams()
    ): ShortArray {
        val count = input.size
        // Empty input is returned as the same array, not a copy.
        if (count == 0) return input
        val x = FloatArray(count) { input[it] / 32768f }
        highPass(x, sampleRate, 110.0)
        val shifted = pitchShift(x, sampleRate, params.ratio)

        val ringStep = 2.0 * PI * params.ringHz / sampleRate
        for (i in shifted.indices) {
            val carrier = sin(ringStep * i).toFloat()
            val robotic = shifted[i] * carrier
            val dry = (1.0 - params.ringMix) * shifted[i]
            // The dry weight is 1 - ringMix and the modulated weight is 1.6 × ringMix, so a
            // ringMix of 0.3 gives 0.7 dry and 0.48 modulated.
            shifted[i] = (params.ringMix * robotic * 1.6 + dry).toFloat()
        }

        lowPass(shifted, sampleRate, 3_600.0)
        // Two passes of the one-pole filter cut above 3.6 kHz more steeply than one.
        lowPass(shifted, sampleRate, 3_600.0)
        var peak = 1e-6f
        for (i in shifted.indices) {
            val s = tanh(shifted[i] * 1.8)
            // Dividing by tanh(1.8) keeps ±1 at ±1.
            shifted[i] = (s / tanh(1.8)).toFloat()
            peak = max(peak, abs(shifted[i]))
        }
        // peak starts at 1e-6 so silence never divides by zero, and the cap of 8 limits how far
        // quiet input is boosted.
        val gain = (0.89f / peak).coerceAtMost(8f)
        return ShortArray(count) { i ->
            (shifted[i] * gain * Short.MAX_VALUE).toInt()
                .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                .toShort()
        }
    }

    private fun highPass(x: FloatArray, rate: Int, cutoff: Double) {
        // At 16 kHz this coefficient is about 0.042. low tracks the slow part of the signal, which
        // is then subtracted.
        val a = (1.0 - exp(-2.0 * PI * cutoff / rate)).toFloat()
        var low = 0f
        for (i in x.indices) {
            low += a * (x[i] - low)
            x[i] -= low
        }
    }

    private fun lowPass(x: FloatArray, rate: Int, cutoff: Double) {
        val a = (1.0 - exp(-2.0 * PI * cutoff / rate)).toFloat()
        var y = 0f
        for (i in x.indices) {
            y += a * (x[i] - y)
            x[i] = y
        }
    }

    /** Two-grain overlap-add pitch shifter with sin² windows and linear interpolation. */
    fun pitchShift(x: FloatArray, rate: Int, ratio: Double): FloatArray {
        // A grain is 42 ms, which is 672 samples at 16 kHz, and never fewer than 64.
        val grain = (rate * 0.042).toInt().coerceAtLeast(64)
        val out = FloatArray(x.size)
        // With a ratio below 1, speed is positive, so each grain's delay grows and its read point
        // advances slower than i, which lowers the pitch.
        val speed = (1.0 - ratio) / grain
        var phase = 0.0
        for (i in x.indices) {
            var y = 0.0
            for (g in 0 until 2) {
                var p = phase + g * 0.5
                if (p >= 1.0) p -= 1.0
                val offset = p * grain
                val index = i - offset
                // The grains sit half a cycle apart, so their sin² windows sum to 1.
                val window = sin(PI * p).let { it * it }
                if (index >= 0.0) {
                    val i0 = floor(index).toInt()
                    val a = x[i0]
                    val b = if (i0 + 1 < x.size) x[i0 + 1] else a
                    y += ((b - a) * (index - i0) + a) * window
                }
            }
            out[i] = y.toFloat()
            phase += speed
            if (phase >= 1.0) phase -= 1.0
            if (phase < 0.0) phase += 1.0
        }
        return out
    }
}
