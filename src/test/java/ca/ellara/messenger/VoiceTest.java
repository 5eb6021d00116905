/*
 * Checks voice recording, dictation and the voice disguise through the test host. Recording tests
 * grant the microphone and start with recStart: null for the disguised path, false for the plain
 * one. They let host time pass, then read a map holding ms and the encoded bytes from recStop.
 * peak reads 16-bit little-endian PCM, so the level shows which path ran. Dictation tests drive
 * the host's speech recognizer and read the calls it sends to Dart, and voiceDisguiseRules calls
 * the disguise directly with fixed params.
 */
package ca.ellara.messenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import unnamed.Host;

/** Voice notes, dictation, and the voice disguise they rest on. */
public class VoiceTest extends AppCase {
    private static final String MIC = "android.permission.RECORD_AUDIO";

    /**
     * The low byte is masked to 0..255 and the high byte is sign-extended by the shift. A trailing
     * odd byte is skipped.
     */
    private static short peak(byte[] pcm) {
        short peak = 0;
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            peak = (short) Math.max(peak, Math.abs((short) (pcm[i] & 0xFF | pcm[i + 1] << 8)));
        }
        return peak;
    }

    @Test
    public void disguisedVoiceNoteIsRecordedAndNormalised() {
        grant(MIC);
        assertEquals(true, call("recStart", null));
        // Host time moves on about one second while the recorder runs.
        Host.sleep(1000);
        Map<?, ?> note = (Map<?, ?>) call("recStop", null);
        int ms = (Integer) note.get("ms");
        assertTrue(ms >= 900 && ms <= 1600);
        byte[] data = (byte[]) note.get("data");
        // The host's codec passes PCM through: one 16-bit sample per 1/44100 s.
        assertEquals(ms * 44100 / 1000, data.length / 2, 50);
        // The tone comes in at 0.3 of full scale; the disguise normalises to about -1 dBFS.
        assertEquals(0.89 * 32767, peak(data), 800);
    }

    @Test
    public void plainVoiceNoteComesFromVoiceRecorder() {
        grant(MIC);
        assertEquals(true, call("recStart", false));
        Host.sleep(600);
        Map<?, ?> note = (Map<?, ?>) call("recStop", null);
        int ms = (Integer) note.get("ms");
        assertTrue(ms >= 550 && ms <= 1500);
        byte[] data = (byte[]) note.get("data");
        assertTrue(data.length > 0);
        // The plain path keeps the 0.3 input level, about 9830, instead of normalising it.
        assertEquals(0.3 * 32767, peak(data), 200);
        // Once stopped, there is no recording left, so a second recStop gives null.
        assertNull(call("recStop", null));
    }

    @Test
    public void cancelledOrInterruptedRecordingLeavesNothing() {
        grant(MIC);
        call("recStart", null);
        // A cancelled recording leaves nothing for recStop.
        assertEquals(true, call("recCancel", null));
        assertNull(call("recStop", null));
        call("recStart", false);
        // Leaving the app mid-recording cancels it and tells Dart onRecordCancelled.
        host.home();
        assertEquals("onRecordCancelled", host.dartCalls.get(0).method);
        assertNull(call("recStop", null));
    }

    @Test
    public void recordingAndDictationNeedTheMicrophone() {
        // Without the microphone grant, both recording paths and dictation refuse with false.
        assertEquals(false, call("recStart", null));
        assertEquals(false, call("recStart", false));
        assertEquals(false, call("voiceStart", "en-US"));
    }

    @Test
    public void dictationSendsTextAndErrorsToDart() {
        ComponentName service = new ComponentName("host.speech", "host.speech.RecognizerService");
        // Removing the recognizer service's intent filter makes voiceAvailable false, and
        // Host.installDevice restores it.
        shadowOf(activity.getPackageManager()).clearIntentFilterForService(service);
        assertEquals(false, call("voiceAvailable", null));
        Host.installDevice();
        assertEquals(true, call("voiceAvailable", null));
        grant(MIC);
        assertEquals(true, call("voiceStart", "de-DE"));
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertEquals("de-DE", shadowOf(recognizer).getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // Two words produce three calls: a partial hallo first, then a middle call the test
        // doesn't check, then the final full text.
        host.say("hallo welt");
        assertEquals(3, host.dartCalls.size());
        assertEquals("onVoiceText", host.dartCalls.get(0).method);
        assertEquals(map("text", "hallo", "final", false), host.dartCalls.get(0).arguments);
        assertEquals(map("text", "hallo welt", "final", true), host.dartCalls.get(2).arguments);
        assertEquals(true, call("voiceStart", "de-DE"));
        // Empty speech ends in onVoiceError with ERROR_NO_MATCH as the argument.
        host.say("");
        assertEquals("onVoiceError", host.dartCalls.get(3).method);
        assertEquals(SpeechRecognizer.ERROR_NO_MATCH, host.dartCalls.get(3).arguments);
        // voiceStop leaves the recognizer alive, and only voiceCancel destroys it.
        assertEquals(true, call("voiceStop", null));
        assertFalse(shadowOf(recognizer).isDestroyed());
        assertEquals(true, call("voiceCancel", null));
        assertTrue(shadowOf(recognizer).isDestroyed());
    }

    /**
     * A sine at hz scaled by level of full scale, so a level of 0.99 peaks near 32439.
     */
    private static short[] tone(double hz, int rate, int count, double level) {
        short[] out = new short[count];
        for (int i = 0; i < count; i++) {
            out[i] = (short) (Math.sin(2 * Math.PI * hz * i / rate) * level * 32767);
        }
        return out;
    }

    @Test
    public void voiceDisguiseRules() {
        short[] empty = new short[0];
        // An empty input comes back as the same array, not a copy.
        assertSame(empty, VoiceDisguise.INSTANCE.process(empty, 16000, VoiceDisguise.INSTANCE.randomParams(new java.security.SecureRandom())));
        // Silence stays all zero, with no gain applied to it.
        short[] silence = VoiceDisguise.INSTANCE.process(new short[8000], 16000, new VoiceDisguise.Params(0.75, 50, 0.35));
        assertArrayEquals(new short[8000], silence);
        short[] loud = VoiceDisguise.INSTANCE.process(tone(300, 16000, 16000, 0.99), 16000, new VoiceDisguise.Params(0.75, 50, 0.35));
        short max = 0;
        for (short s : loud) {
            max = (short) Math.max(max, Math.abs(s));
        }
        // A near-full-scale tone still ends at about 0.89 of full scale (29163), the same peak the
        // disguised note is held to.
        assertEquals(0.89 * 32767, max, 100);

        // A 1 kHz tone shifted by 0.5 comes out near 500 Hz: count rising zero crossings over 1 s.
        float[] x = new float[16000];
        for (int i = 0; i < x.length; i++) {
            x[i] = (float) Math.sin(2 * Math.PI * 1000 * i / 16000.0);
        }
        float[] shifted = VoiceDisguise.INSTANCE.pitchShift(x, 16000, 0.5);
        int crossings = 0;
        for (int i = 1; i < shifted.length; i++) {
            if (shifted[i - 1] < 0 && shifted[i] >= 0) {
                crossings++;
            }
        }
        assertEquals(500, crossings, 60);
    }
}
