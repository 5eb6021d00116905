/*
 * Capture runs on a background thread that appends to the shared chunk list, while start, stop and
 * cancel run on the caller's thread. Both threads touch the list and total only under
 * synchronized(chunks). stop and cancel go through halt, which ends capture, joins the thread and
 * concatenates the chunks into one array. stop then disguises the samples, encodes them and wipes
 * every intermediate array on both success and failure. start calls cancel first, so a second
 * start discards the earlier take instead of appending to it.
 */
package ca.ellara.messenger

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import android.system.Os
import android.system.OsConstants
import java.io.File
import java.io.FileInputStream
import java.nio.ByteOrder
import unnamed.DescriptorSource
import unnamed.Wiper

/**
 * Voice-note recorder that keeps raw audio in memory only.
 *
 * Captures mono 16-bit PCM from the microphone into in-RAM chunks. On stop the PCM is passed
 * through VoiceDisguise.process, AAC-encoded and muxed into an m4a held in a memory descriptor
 * (API 30+) or a temp file that is deleted after reading. The PCM buffers are zeroed.
 */
class DisguisedRecorder(private val cacheDir: File) {

    companion object {
        /**
         * The same rate drives capture, the encoder format, timestamps and the duration math.
         */
        const val SR = 44100
    }

    private val chunks = ArrayList<ShortArray>()
    private var total = 0
    /**
     * Volatile because the capture thread polls it while other threads clear it.
     */
    @Volatile private var running = false
    private var rec: AudioRecord? = null
    private var thread: Thread? = null
    private var startedAt = 0L

    /**
     * True from a successful start until halt clears rec.
     */
    val recording: Boolean get() = rec != null

    fun start(): Boolean {
        cancel()
        val internal = AudioRecord.getMinBufferSize(SR, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT)
        // getMinBufferSize reports an unsupported configuration as a negative error code.
        if (internal <= 0) return false
        // The buffer is at least 200 ms: SR / 10 * 2 * 2 = 17640 bytes, which is 8820 16-bit mono
        // samples.
        val r = try {
            AudioRecord(MediaRecorder.AudioSource.MIC, SR,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                maxOf(internal * 2, SR / 10 * 2 * 2))
        } catch (_: Exception) { null }
        if (r == null || r.state != AudioRecord.STATE_INITIALIZED) { r?.release(); return false }
        try { r.startRecording() } catch (_: Exception) { r.release(); return false }
        // Done only after recording has started, so a failed start leaves earlier state as cancel
        // left it.
        synchronized(chunks) { chunks.clear(); total = 0 }
        running = true
        rec = r
        startedAt = SystemClock.elapsedRealtime()
        thread = Thread {
            val buf = ShortArray(SR / 10)          // 100ms reads
            while (running) {
                // buf is reused on each read, so only a copy of the first n samples is kept. A
                // negative result ends the loop.
                val n = r.read(buf, 0, buf.size)
                when {
                    n > 0 -> synchronized(chunks) {
                        // The cap is 301 s (13,276,100 samples). Reads past it are dropped while
                        // the device keeps recording.
                        if (total < SR.toLong() * 301) { chunks.add(buf.copyOf(n)); total += n }
                    }
                    n < 0 -> break
                }
            }
        }.apply { name = "voice-rec"; start() }
        return true
    }

    /**
     * Order matters: rec is nulled and running dropped first, and stopping the recorder unblocks a
     * pending read before the join, which waits up to 1.5 s.
     */
    private fun halt(): ShortArray? {
        val r = rec ?: return null
        rec = null
        running = false
        try { r.stop() } catch (_: Exception) {}
        thread?.join(1500)
        thread = null
        r.release()
        val out: ShortArray
        synchronized(chunks) {
            out = ShortArray(total)
            var p = 0
            // Each chunk is zeroed as soon as it is copied.
            for (c in chunks) { c.copyInto(out, p); p += c.size; c.fill(0) }
            chunks.clear(); total = 0
        }
        return out
    }

    /** Stop and return (aac-in-m4a bytes, durationMs), or null if nothing useful was taken. */
    fun stop(): Pair<ByteArray, Int>? {
        // Wall-clock time since start, read before halt.
        val durFallback = (SystemClock.elapsedRealtime() - startedAt).toInt()
        val pcm = halt() ?: return null
        if (pcm.size < SR / 4) return null     // < 250ms
        // For example, 88200 samples gives 2000 ms. The cap keeps it to 300 s even when near-cap
        // captures round higher.
        val durMs = (pcm.size.toLong() * 1000 / SR).toInt().coerceAtMost(300_000)
        var morphed: ShortArray? = null
        return try {
            morphed = VoiceDisguise.process(pcm, SR)
            pcm.fill(0)
            val aac = encodeAac(morphed)
            Wiper.wipe(morphed)                         // morphed PCM zeroed right after encode
            if (aac.isEmpty()) null else aac to if (durMs > 0) durMs else durFallback
        } catch (_: Exception) {
            // A failed disguise or encode zeroes what it held too.
            pcm.fill(0); morphed?.let { Wiper.wipe(it) }
            null
        }
    }

    /**
     * Discards the capture and zeroes the returned samples.
     */
    fun cancel() { halt()?.fill(0) }

    private fun encodeAac(samples: ShortArray): ByteArray {
        /* The muxer needs a seekable output: a memory descriptor on API 30+, otherwise a
           temp file that is deleted once read. */
        val memfd = if (Build.VERSION.SDK_INT >= 30) DescriptorSource.create() else null
        val tmp = if (memfd == null) File.createTempFile("voice", ".m4a", cacheDir) else null
        val muxer = if (memfd != null) MediaMuxer(memfd,
            MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4) else MediaMuxer(
            tmp!!.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        val fmt = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SR, 1).apply {
            setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            setInteger(MediaFormat.KEY_BIT_RATE, 48000)
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384)
        }
        val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
        try {
            codec.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
            val info = MediaCodec.BufferInfo()
            var track = -1
            var muxing = false
            var off = 0
            var inEos = false
            while (true) {
                if (!inEos) {
                    val ii = codec.dequeueInputBuffer(10_000)
                    if (ii >= 0) {
                        val ib = codec.getInputBuffer(ii)!!
                        ib.clear()
                        val n = minOf(ib.remaining() / 2, samples.size - off)
                        // The presentation time is in microseconds from the sample offset. For
                        // example, off = 44100 gives 1,000,000 µs.
                        val pts = (off * 1_000_000L) / SR
                        // Once every sample is queued, an empty buffer flagged end-of-stream is
                        // sent.
                        if (n <= 0) {
                            codec.queueInputBuffer(ii, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inEos = true
                        } else {
                            ib.order(ByteOrder.nativeOrder()).asShortBuffer().put(samples, off, n)
                            codec.queueInputBuffer(ii, 0, n * 2, pts, 0); off += n
                        }
                    }
                }
                val oi = codec.dequeueOutputBuffer(info, 10_000)
                when {
                    // The muxer can start only after the codec reports its output format. Output
                    // seen before that is skipped by the muxing check.
                    oi == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        track = muxer.addTrack(codec.outputFormat)
                        muxer.start(); muxing = true
                    }
                    oi >= 0 -> {
                        val ob = codec.getOutputBuffer(oi)!!
                        // Codec-config buffers are not written as samples, because that data
                        // travels in the track format.
                        if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) info.size = 0
                        if (info.size > 0 && muxing) {
                            ob.position(info.offset); ob.limit(info.offset + info.size)
                            muxer.writeSampleData(track, ob, info)
                        }
                        codec.releaseOutputBuffer(oi, false)
                        // The loop exits only when the end-of-stream output buffer arrives.
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                            muxer.stop()
                            break
                        }
                    }
                }
            }
        } finally {
            try { codec.stop() } catch (_: Exception) {}
            codec.release()
            try { muxer.release() } catch (_: Exception) {}
        }
        // Rewind the descriptor and read the finished output.
        return try {
            if (memfd != null) {
                // The muxer leaves the descriptor offset at the end, so it is rewound before
                // reading.
                Os.lseek(memfd, 0, OsConstants.SEEK_SET)
                FileInputStream(memfd).use { it.readBytes() }
            } else tmp!!.readBytes()
        } finally {
            if (memfd != null) try { Os.close(memfd) } catch (_: Exception) {}
            tmp?.delete()
        }
    }
}
