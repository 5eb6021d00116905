package ca.ellara.messenger

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import java.io.File

/**
 * Plain voice-note recorder: MediaRecorder writes AAC in MPEG-4 into a temp file under the cache
 * dir, which is read and deleted on stop. Encoding is the recorder's own, so stop() is cheap
 * enough for the UI thread.
 */
class VoiceRecorder(private val context: Context) {

    private var rec: MediaRecorder? = null
    private var file: File? = null
    private var startedAt = 0L

    val recording: Boolean get() = rec != null

    fun start(): Boolean {
        // A recording already in progress is dropped first.
        cancel()
        val out = try { File.createTempFile("voice", ".m4a", context.cacheDir) } catch (_: Exception) { return false }
        @Suppress("DEPRECATION")
        val r = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(context) else MediaRecorder()
        try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioSamplingRate(44100)
            r.setAudioEncodingBitRate(48000)
            r.setOutputFile(out.absolutePath)
            r.prepare()
            r.start()
        } catch (_: Exception) {
            r.release(); out.delete(); return false
        }
        rec = r
        file = out
        startedAt = SystemClock.elapsedRealtime()
        return true
    }

    /** Stop and return (m4a bytes, durationMs), or null if nothing was recorded. */
    fun stop(): Pair<ByteArray, Int>? {
        val r = rec ?: return null
        val out = file
        rec = null
        file = null
        val durMs = (SystemClock.elapsedRealtime() - startedAt).toInt()
        // stop() throws when no audio was captured at all.
        val ok = try { r.stop(); true } catch (_: Exception) { false }
        r.release()
        return try {
            val bytes = if (ok && out != null) out.readBytes() else null
            if (bytes == null || bytes.isEmpty()) null else bytes to durMs
        } catch (_: Exception) { null } finally { out?.delete() }
    }

    fun cancel() {
        val r = rec ?: return
        rec = null
        try { r.stop() } catch (_: Exception) {}
        r.release()
        file?.delete()
        file = null
    }
}
