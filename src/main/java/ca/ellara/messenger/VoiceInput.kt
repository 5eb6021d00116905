package ca.ellara.messenger

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import unnamed.Channel

/**
 * Dictation through the system's SpeechRecognizer. Text goes to Dart as "onVoiceText"
 * ({text, final}) while it grows and once more when final; a failure goes as "onVoiceError"
 * with the recognizer's error code. Called on the main thread, as SpeechRecognizer requires.
 */
class VoiceInput(private val context: Context, private val channel: Channel) {

    private var recognizer: SpeechRecognizer? = null

    fun available(): Boolean = SpeechRecognizer.isRecognitionAvailable(context)

    fun start(language: String?): Boolean {
        if (!available()) return false
        val r = recognizer ?: SpeechRecognizer.createSpeechRecognizer(context).also {
            it.setRecognitionListener(listener)
            recognizer = it
        }
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        if (!language.isNullOrEmpty()) intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language)
        r.startListening(intent)
        return true
    }

    /** Ends listening; the final result still comes. */
    fun stop() { recognizer?.stopListening() }

    /** Drops the session and frees the recognizer. */
    fun cancel() {
        val r = recognizer ?: return
        recognizer = null
        r.cancel()
        r.destroy()
    }

    private fun send(results: Bundle?, final: Boolean) {
        val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull() ?: return
        channel.invokeMethod("onVoiceText", mapOf("text" to text, "final" to final), null)
    }

    private val listener = object : RecognitionListener {
        override fun onPartialResults(partialResults: Bundle?) = send(partialResults, false)
        override fun onResults(results: Bundle?) = send(results, true)
        override fun onError(error: Int) = channel.invokeMethod("onVoiceError", error, null)
        override fun onReadyForSpeech(params: Bundle?) {}
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onEvent(eventType: Int, params: Bundle?) {}
    }
}
