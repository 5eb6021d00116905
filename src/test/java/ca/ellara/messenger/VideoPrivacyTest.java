/*
 * Checks the video and audio privacy effects. Camera-frame pixelation and the face mask run as
 * processors on the host's camera track, and the call voice effect runs on the WebRTC capture
 * post-processing chain. The pure helpers under them are also tested: face-detection decoding,
 * mask tracking, I420 drawing, eye-mask regions and the live voice disguise. Frame tests capture
 * 64 x 48 frames through the host and compare luma planes before, during and after an effect. Both
 * frame effects share one processor list on the camera, which the tests read by reflection to
 * check the order and what stays attached after turning off.
 */
package ca.ellara.messenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;

/** Background pixelation, the face mask and the call voice disguise, and the rules under them. */
public class VideoPrivacyTest extends AppCase {

    /**
     * Converts the buffer to I420 and copies out only width times height bytes of the Y plane, so
     * every comparison sees brightness alone and ignores chroma.
     */
    private static byte[] luma(VideoFrame frame) {
        VideoFrame.I420Buffer buffer = frame.getBuffer().toI420();
        byte[] out = new byte[buffer.getWidth() * buffer.getHeight()];
        buffer.getDataY().get(out);
        return out;
    }

    /** Every 8 x 8 luma block of a 64 x 48 frame holds one value. */
    private static boolean blocky(byte[] y) {
        // Compares each pixel with the top-left pixel of its 8 x 8 block, with the row width fixed
        // at 64. For i = 200: x = 8 and row = 3, so the reference index is 0 * 64 + 8 = 8.
        for (int i = 0; i < y.length; i++) {
            int x = i % 64;
            int row = i / 64;
            if (y[i] != y[(row - row % 8) * 64 + x - x % 8]) {
                return false;
            }
        }
        return true;
    }

    /** A camera frame whose buffer can't be converted: what goes out must not be that buffer. */
    private void assertUnreadableFrameIsBlanked() {
        // A buffer whose toI420 throws stands for a camera frame that no processor can read.
        VideoFrame.Buffer unreadable = new VideoFrame.Buffer() {
            public int getWidth() { return 64; }
            public int getHeight() { return 48; }
            public VideoFrame.I420Buffer toI420() { throw new IllegalStateException("unreadable"); }
            public void release() {}
        };
        // The frame goes straight into the camera's capture callback. What comes out must carry a
        // different buffer of the same height, so the raw frame is never passed on.
        VideoFrame out = host.camera.onFrameCaptured(new VideoFrame(unreadable, 0, 0));
        assertNotSame(unreadable, out.getBuffer());
        assertEquals(48, out.getBuffer().getHeight());
    }

    @Test
    public void pixelateBlocksTheCameraFramesUntilTurnedOff() {
        byte[] original = luma(host.captureFrame(64, 48));
        // Turning pixelation on for the camera track answers fallback. Frames keep their 64 x 48
        // size, but every 8 x 8 luma block becomes uniform and no longer matches the original.
        assertEquals("fallback", call("pixelate", map("track", "camera", "on", true)));
        VideoFrame out = host.captureFrame(64, 48);
        assertEquals(64, out.getBuffer().getWidth());
        assertEquals(48, out.getBuffer().getHeight());
        assertTrue(blocky(luma(out)));
        assertFalse(Arrays.equals(original, luma(out)));
        assertUnreadableFrameIsBlanked();
        // Turning it off restores the original luma byte for byte.
        assertEquals("off", call("pixelate", map("track", "camera", "on", false)));
        assertArrayEquals(original, luma(host.captureFrame(64, 48)));
        // Naming the screen track answers notrack, and leaving out the track answers off even with
        // on set to true.
        assertEquals("notrack", call("pixelate", map("track", "screen", "on", true)));
        assertEquals("off", call("pixelate", map("on", true)));
    }

    @Test
    public void faceMaskRunsAfterThePixelatorAndFailsClosed() {
        byte[] original = luma(host.captureFrame(64, 48));
        // The face mask with variant 2 also answers fallback, and with no face found its frames
        // come out blocky as well.
        assertEquals("fallback", call("faceMask", map("track", "camera", "on", true, "variant", 2)));
        assertTrue(blocky(luma(host.captureFrame(64, 48))));
        assertUnreadableFrameIsBlanked();
        // Pixelation is enabled after the mask, yet the pixelator still sits first in the
        // processor list, ahead of the masker.
        assertEquals("fallback", call("pixelate", map("track", "camera", "on", true)));
        List<?> processors = ReflectionHelpers.getField(host.camera, "processors");
        assertTrue(processors.get(0) instanceof BackgroundPixelator);
        assertTrue(processors.get(1) instanceof FaceMasker);
        assertEquals("off", call("faceMask", map("track", "camera", "on", false)));
        assertEquals("off", call("pixelate", map("track", "camera", "on", false)));
        assertArrayEquals(original, luma(host.captureFrame(64, 48)));
        assertEquals("notrack", call("faceMask", map("track", "screen", "on", true)));
        assertEquals("off", call("faceMask", map("on", true)));
        // Turned off on its own track, the pixelator stays attached for a quick re-enable.
        assertEquals(1, processors.size());
        assertTrue(processors.get(0) instanceof BackgroundPixelator);
    }

    @Test
    public void callVoiceFxChangesCapturedAudioWhileOn() {
        float[] original = host.captureAudio();
        // While the effect is on, captured audio differs from the original. Off returns it sample
        // for sample, with zero tolerance.
        assertEquals("on", call("callVoiceFx", map("on", true)));
        assertFalse(Arrays.equals(original, host.captureAudio()));
        assertEquals("off", call("callVoiceFx", map("on", false)));
        assertArrayEquals(original, host.captureAudio(), 0f);
        // Release empties the processor list on the shared plugin's capture post-processing.
        assertEquals("off", call("callVoiceFx", map("release", true)));
        List<?> processors = ReflectionHelpers.getField(
                FlutterWebRTCPlugin.sharedSingleton.getAudioProcessingController().capturePostProcessing, "processors");
        assertTrue(processors.isEmpty());
        // With the plugin singleton gone, turning on answers unavailable, while turning off still
        // answers off.
        FlutterWebRTCPlugin.sharedSingleton = null;
        assertEquals("unavailable", call("callVoiceFx", map("on", true)));
        assertEquals("off", call("callVoiceFx", map("on", false)));
    }

    @Test
    public void callVoiceDisguiseStaysInRange() {
        // One second at 48 kHz of seeded random input up to four times full scale must still give
        // every output within -1 to 1.
        CallVoiceDisguise.Live live = new CallVoiceDisguise.Live(48000, new VoiceDisguise.Params(0.7, 45, 0.4));
        Random random = new Random(1);
        for (int i = 0; i < 48000; i++) {
            float y = live.next((random.nextFloat() * 2 - 1) * 4);
            assertTrue(y >= -1f && y <= 1f);
        }
    }

    @Test
    public void faceDetectDecodesTheBestAnchorThroughTheLetterbox() {
        FaceDetect.Letterbox lb = new FaceDetect.Letterbox(640, 480);
        // There are 896 anchors with 16 regression values each, and scores are logits. At -10,
        // every other anchor sits far below the threshold.
        float[] boxes = new float[896 * 16];
        float[] scores = new float[896];
        Arrays.fill(scores, -10f);
        int best = 100;
        // Entry 3 set to 40 comes back as boxW 200 (40 / 0.2). Keypoint x values of -5 and 5 lie
        // 10 apart at the same y, which gives eyeDist 50 (10 / 0.2) and angle 0.
        boxes[best * 16 + 2] = 40;
        boxes[best * 16 + 3] = 40;
        boxes[best * 16 + 4] = -5;
        boxes[best * 16 + 6] = 5;
        scores[best] = 0.3f;
        // sigmoid(0.3) is under the 0.6 threshold.
        assertNull(FaceDetect.INSTANCE.decode(boxes, scores, lb));
        // sigmoid(3) is about 0.95, which clears the threshold.
        scores[best] = 3f;
        FaceDetect.Pose pose = FaceDetect.INSTANCE.decode(boxes, scores, lb);
        assertNotNull(pose);
        float ax = FaceDetect.INSTANCE.getAnchors()[best * 2];
        float ay = FaceDetect.INSTANCE.getAnchors()[best * 2 + 1];
        // s = 0.2 with 16 rows of padding above: x = a * 128 / 0.2, y = (a * 128 - 16) / 0.2.
        assertEquals(ax * 640, pose.getCx(), 0.01f);
        assertEquals((ay * 128 - 16) / 0.2f, pose.getCy(), 0.01f);
        assertEquals(200f, pose.getBoxW(), 0.01f);
        assertEquals(50f, pose.getEyeDist(), 0.01f);
        assertEquals(0f, pose.getAngle(), 1e-6f);
        // Putting both keypoints at x -5 gives zero eye distance, and decode then rejects the
        // anchor.
        boxes[best * 16 + 6] = -5;
        assertNull(FaceDetect.INSTANCE.decode(boxes, scores, lb));
        boxes[best * 16 + 6] = 5;
        // With the keypoints restored, a zero entry 3 is rejected as well.
        boxes[best * 16 + 3] = 0;
        assertNull(FaceDetect.INSTANCE.decode(boxes, scores, lb));
    }

    /**
     * Only the centre varies, and every other argument is fixed, so the tracker and drawing tests
     * move only cx and cy.
     */
    private static FaceDetect.Pose pose(float cx, float cy) {
        return new FaceDetect.Pose(cx, cy, 20f, 0f, cx, cy, 60f, 60f);
    }

    @Test
    public void maskTrackerLaddersDownAndSmooths() {
        MaskTracker tracker = new MaskTracker();
        // With no face seen yet, the tracker covers everything.
        assertSame(MaskTracker.Decision.All.INSTANCE, tracker.update(null, 0));
        assertTrue(tracker.update(pose(100, 100), 0) instanceof MaskTracker.Decision.Mask);
        // A 10 px move is smoothed from 100 toward 110 and lands at 106, so the new reading gets
        // weight 0.6.
        MaskTracker.Decision.Mask smoothed = (MaskTracker.Decision.Mask) tracker.update(pose(110, 100), 10);
        assertEquals(106f, smoothed.getPose().getCx(), 0.001f);
        // A jump of about 190 px is taken as it is, with no smoothing.
        MaskTracker.Decision.Mask jumped = (MaskTracker.Decision.Mask) tracker.update(pose(300, 100), 20);
        assertEquals(300f, jumped.getPose().getCx(), 0.001f);
        // The face was last seen at t = 20. Through 520 (500 ms later) the tracker keeps masking
        // the last pose, from 521 through 2020 it covers an area, and from 2021 it covers
        // everything.
        assertTrue(tracker.update(null, 520) instanceof MaskTracker.Decision.Mask);
        assertTrue(tracker.update(null, 521) instanceof MaskTracker.Decision.Area);
        assertTrue(tracker.update(null, 2020) instanceof MaskTracker.Decision.Area);
        assertSame(MaskTracker.Decision.All.INSTANCE, tracker.update(null, 2021));
        tracker.update(pose(100, 100), 3000);
        // Reset forgets the last pose, so the next miss goes straight to covering everything.
        tracker.reset();
        assertSame(MaskTracker.Decision.All.INSTANCE, tracker.update(null, 3001));
    }

    @Test
    public void i420DrawMapsRotationsBothWaysAndDrawsInPlace() {
        I420Draw draw = I420Draw.INSTANCE;
        // For each rotation, mapping an upright point to source coordinates and back through up
        // must return the same point. up packs x into the high 32 bits and y into the low 32.
        for (int rot : new int[]{0, 90, 180, 270}) {
            // Upright size swaps at 90 and 270 degrees, so a 40 x 30 source is 30 wide and 40
            // tall.
            int uw = rot % 180 == 0 ? 40 : 30;
            int uh = rot % 180 == 0 ? 30 : 40;
            for (int ux = 0; ux < uw; ux += 7) {
                for (int uy = 0; uy < uh; uy += 5) {
                    long up = draw.up(draw.srcX(ux, uy, 40, 30, rot), draw.srcY(ux, uy, 40, 30, rot), 40, 30, rot);
                    assertEquals(ux, (int) (up >> 32));
                    assertEquals(uy, (int) up);
                }
            }
        }
        // At 90 degrees, upright (0, 29) maps to source x 29.
        assertEquals(29, draw.srcX(0, 29, 40, 30, 90));

        JavaI420Buffer frame = JavaI420Buffer.allocate(64, 48);
        ByteBuffer y = frame.getDataY();
        // Fills Y with i * 7 truncated to a byte, so any untouched pixel can be checked against
        // its own index.
        for (int i = 0; i < 64 * 48; i++) {
            y.put(i, (byte) (i * 7));
        }
        EyeMask.Colors green = EyeMask.INSTANCE.getCOLORS().get(0);
        draw.mask(frame, 64, 48, 0, 64, 48, pose(32, 24), green);
        // Between the eyes is solid body colour, the eye holes and far corners are left as they were.
        assertEquals(green.getBody()[0], y.get(24 * 64 + 32) & 0xFF);
        assertEquals((byte) ((24 * 64 + 42) * 7), y.get(24 * 64 + 42));
        // The far corner keeps 0 * 7 = 0.
        assertEquals((byte) 0, y.get(0));
        // Pixelating the whole frame, with null as the last argument, leaves every 8 x 8 block
        // uniform.
        draw.pixelate(frame, 64, 48, 0, 64, 48, null);
        byte[] all = new byte[64 * 48];
        frame.getDataY().get(all);
        assertTrue(blocky(all));
    }

    @Test
    public void eyeMaskCoverageRegions() {
        EyeMask mask = EyeMask.INSTANCE;
        // A small step in y changes the answer: at x 0.5, y -0.02 gives 0 while y 0.11 gives 2.
        assertEquals(0, mask.coverage(1.4f, 0f));
        assertEquals(0, mask.coverage(0f, -0.5f));
        assertEquals(0, mask.coverage(0.5f, -0.02f));
        assertEquals(1, mask.coverage(0f, 0f));
        assertEquals(2, mask.coverage(0f, 0.07f));
        assertEquals(2, mask.coverage(0.5f, 0.11f));
    }
}
