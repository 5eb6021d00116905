package ca.ellara.messenger

import com.cloudwebrtc.webrtc.audio.AudioProcessingAdapter
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.sin
import kotlin.math.tanh

/**
 * Live voice disguise for calls, plugged into WebRTC's audio processing as an
 * ExternalAudioFrameProcessing. While [enabled] is false, frames pass through untouched.
 * A fresh [Live] is built on every initialize/reset and whenever processing is switched back on.
 */
class CallVoiceDisguise @JvmOverloads constructor(private val params: VoiceDisguise.Params = VoiceDisguise.randomParams()) :
    AudioProcessingAdapter.ExternalAudioFrameProcessing {

    @Volatile var enabled = false
    private var wasEnabled = false
    private var rate = 48000
    private var dsp = Live(48000, params)  // replaced by a fresh instance rather than reset in place

    /**
     * Causal pitch shifter: a delay line read by two crossfaded grains whose delay sweeps at
     * (1 - ratio) per sample, with a window of ~42 ms. The result is high-passed, mixed with a
     * ring-modulated copy, low-passed twice and soft-clipped.
     */
    class Live(private val sr: Int, params: VoiceDisguise.Params) {
        private var count = 0L
        // At 48 kHz the window is 2016 samples; the 64-sample floor only matters at very low
        // rates.
        private val win = maxOf((sr * 0.042).toInt(), 64)
        // Four spare slots mean the deepest read (Dk + 1, at most win) never lands on the slot
        // just written.
        private val line = FloatArray(win + 4)
        private var writeIndex = 0
        // The delay moves by (1 - ratio) samples per sample, so the read rate equals ratio. A
        // ratio above 1 makes inc negative and phase runs backwards, which is why both wraps below
        // exist.
        private val inc = (1.0 - params.ratio) / win
        private var phase = 0.0
        private var hp = 0f; private var lp1 = 0f; private var lp2 = 0f
        private val hpA = (1.0 - exp(-2 * Math.PI * 110.0 / sr)).toFloat()
        private val lpA = (1.0 - exp(-2 * Math.PI * 3600.0 / sr)).toFloat()
        private var ringPh = 0.0
        private val ringW = 2 * Math.PI * params.ringHz / sr
        private val mix = params.ringMix

        fun next(x: Float): Float {
            hp += hpA * (x - hp)
            val s = pitch(x - hp)
            val r = sin(ringPh).toFloat() * s
            ringPh += ringW
            if (ringPh > 2 * Math.PI) ringPh -= 2 * Math.PI
            val y = (r * mix * 1.6 + (1.0 - mix) * s).toFloat()
            lp1 += lpA * (y - lp1)
            lp2 += lpA * (lp1 - lp2)
            // Dividing by tanh(1.8) maps inputs of ±1 back to exactly ±1.
            val o = (tanh(lp2 * 1.8) / tanh(1.8)).toFloat()
            return o.coerceIn(-1f, 1f)
        }

        private fun at(d: Int): Float {
            val n = line.size
            // Kotlin's % keeps the dividend's sign, so writeIndex - d can go negative; adding n
            // and taking % again keeps the index in 0 until n.
            return line[((writeIndex - d) % n + n) % n]
        }

        fun pitch(x: Float): Float {
            line[writeIndex] = x
            var acc = 0.0
            for (g in 0..1) {
                var ph = phase + g * 0.5
                if (ph >= 1.0) ph -= 1.0
                val delay = ph * win
                // The two grains are half a cycle apart, so their weights are sin² and cos² of the
                // same angle and always sum to 1.
                val w = sin(Math.PI * ph).let { it * it }
                // Skips grains that would read before the first sample written to this instance.
                if (count - delay >= 0) {
                    val Dk = floor(delay).toInt(); val fr = delay - Dk
                    val s2: Float
                    val orig: Float
                    val frac: Double
                    // With delay Dk + fr, this gives fr·at(Dk+1) + (1-fr)·at(Dk), a linear
                    // interpolation.
                    if (fr > 0) {
                        s2 = at(Dk); orig = at(Dk + 1); frac = 1.0 - fr
                    } else {
                        orig = at(Dk); s2 = orig; frac = 0.0
                    }
                    acc += w * (orig + (s2 - orig) * frac)
                }
            }
            writeIndex = (writeIndex + 1) % line.size
            count++
            phase += inc
            if (phase >= 1.0) phase -= 1.0
            if (phase < 0.0) phase += 1.0
            return acc.toFloat()
        }
    }

    override fun initialize(sampleRateHz: Int, numChannels: Int) {
        rate = sampleRateHz
        dsp = Live(rate, params)
    }

    override fun process(numBands: Int, numFrames: Int, buffer: ByteBuffer) {
        if (!enabled) {
            // Remember we're off so the next enabled frame starts with a fresh Live.
            wasEnabled = false
            return
        }
        // A fresh instance after re-enabling keeps audio buffered before the pause out of the
        // output.
        if (!wasEnabled) { dsp = Live(rate, params); wasEnabled = true }
        val v = buffer.duplicate().order(ByteOrder.nativeOrder()).asFloatBuffer()
        // At least rate/100 samples (480 at 48 kHz, 10 ms), never past the buffer's limit.
        val n = minOf(v.limit(), maxOf(maxOf(numBands, 1) * numFrames, rate / 100))
        // Samples are scaled into ±1 for the clipper and back to the 16-bit range.
        for (i in 0 until n) v.put(i, dsp.next(v.get(i) / 32768f) * 32768f)
    }

    override fun reset(newRate: Int) { rate = newRate; dsp = Live(rate, params) }
}
