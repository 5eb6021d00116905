package ca.ellara.messenger;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import com.cloudwebrtc.webrtc.video.LocalVideoTrack;

import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tensorflow.lite.Interpreter;
import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;

/**
 * On-device privacy mask. A TFLite face detector finds the eye line and
 * a bar is drawn across the eyes; while no eye lock is available the
 * face area, or the whole frame, is pixelated instead. webrtc calls
 * onFrame serially, so a single inference thread is used.
 */
public final class FaceMasker implements LocalVideoTrack.ExternalVideoFrameProcessing {
    /**
     * Asset name of the detector model, mapped directly from the APK's assets.
     */
    public static final String MODEL = "face.tflite";

    private final Interpreter interpreter;
    private final ByteBuffer input;
    /**
     * Output buffers are reused on every run: output 0 has 16 floats for each of 896 rows, and
     * output 1 has one score per row. Their shapes must match the model.
     */
    private final float[][][] reg = new float[1][FaceDetect.ANCHORS][16];
    private final float[][][] cls = new float[1][FaceDetect.ANCHORS][1];
    private final MaskTracker tracker;

    private volatile boolean enabled = true;

    private volatile double avgMs;
    private volatile boolean modelOk;
    private volatile int variant = 0;  // index into EyeMask's color list

    /**
     * Touched only in onFrame, which runs serially, so it needs no volatile.
     */
    private boolean wasEnabled = true;

    public FaceMasker(Context ctx) {
        // 128×128 pixels × 3 channels × 4-byte floats = 196608 bytes. detect must fill exactly
        // this before each run, in native order so floats are read as written.
        input = ByteBuffer.allocateDirect(196608)
                .order(ByteOrder.nativeOrder());
        Interpreter it = load(ctx, true);
        if (it == null) it = load(ctx, false);   // XNNPACK unsupported
        interpreter = it;
        modelOk = interpreter != null;
        tracker = new MaskTracker();
    }

    private Interpreter load(Context ctx, boolean xnnpack) {
        // Any failure, including mapping the asset or the trial run, yields null so the
        // constructor can retry without XNNPACK.
        // The mapping stays valid once the asset's descriptor and stream are closed.
        Interpreter it = null;
        try (AssetFileDescriptor afd = ctx.getAssets().openFd(MODEL);
             FileInputStream in = new FileInputStream(afd.getFileDescriptor())) {
            FileChannel ch = in.getChannel();
            MappedByteBuffer mbb =
                    ch.map(FileChannel.MapMode.READ_ONLY, afd.getStartOffset(), afd.getDeclaredLength());
            Interpreter.Options opts =
                    new Interpreter.Options().setNumThreads(2).setUseXNNPACK(xnnpack);
            it = new Interpreter(mbb, opts);
            run(it);   // must actually run — xnnpack builds can fail here
            return it;
        } catch (Throwable t) {
            if (it != null) it.close();   // a failed trial run frees its native memory
            return null;
        }
    }

    private void run(Interpreter it) {
        // The interpreter reads from position 0, so detect's writes must be rewound first.
        input.rewind();
        Map<Integer, Object> out = new HashMap<>();
        out.put(0, reg);
        out.put(1, cls);
        it.runForMultipleInputsOutputs(new Object[]{input}, out);
    }

    @Override
    public VideoFrame onFrame(VideoFrame frame) {
        // While disabled, frames pass through untouched; the next enabled frame then starts from a
        // reset tracker.
        if (!enabled) { wasEnabled = false; return frame; }
        if (!wasEnabled) { tracker.reset(); wasEnabled = true; }  // fresh lock on re-enable

        long t0 = System.nanoTime();
        VideoFrame.I420Buffer src = null;
        try {
            src = frame.getBuffer().toI420();
        } catch (Throwable ignored) {}
        // FAIL CLOSED: a buffer that can't be read goes out as a blank frame of its size, never as
        // it came.
        if (src == null) return new VideoFrame(JavaI420Buffer.allocate(frame.getBuffer().getWidth(),
                frame.getBuffer().getHeight()), frame.getRotation(), frame.getTimestampNs());
        try {
            int w = src.getWidth(), h = src.getHeight();
            // Brings any rotation into 0..359, e.g. -90 becomes 270, so the switches in I420Draw
            // match.
            int rot = ((frame.getRotation() % 360) + 360) % 360;
            // Detect on the upright view by sampling through the rotation.
            int uw = (rot == 90 || rot == 270) ? h : w;
            int uh = (rot == 90 || rot == 270) ? w : h;
            // Tracker time comes from the frame timestamp, not the wall clock.
            long nowMs = frame.getTimestampNs() / 1_000_000L;

            FaceDetect.Pose raw = null;
            if (interpreter != null) raw = detect(src, w, h, rot, uw, uh);

            // Without a model there is no detection, so every frame is fully pixelated.
            MaskTracker.Decision d = interpreter == null
                    ? MaskTracker.Decision.All.INSTANCE
                    : tracker.update(raw, nowMs);

            JavaI420Buffer dst = JavaI420Buffer.allocate(w, h);
            // Drawing goes only to this copy; src is only read and is released in finally.
            I420Draw.INSTANCE.copy(src, dst, w, h);

            if (d instanceof MaskTracker.Decision.Mask) {
                // Mask the tracked pose, not the raw detection.
                FaceDetect.Pose pose = ((MaskTracker.Decision.Mask) d).getPose();
                List<EyeMask.Colors> colors = EyeMask.INSTANCE.getCOLORS();
                // floorMod keeps any variant, negative included, in range: -1 with 4 colors picks
                // index 3.
                EyeMask.Colors c = colors.get(Math.floorMod(variant, colors.size()));
                I420Draw.INSTANCE.mask(dst, w, h, rot, uw, uh, pose, c);
            } else if (d instanceof MaskTracker.Decision.Area) {
                // Face known, eye lock pending: cover the face AREA with
                // coarse blocks (about 26 across the frame).
                FaceDetect.Pose pose = ((MaskTracker.Decision.Area) d).getPose();
                I420Draw.INSTANCE.pixelate(dst, w, h, rot, uw, uh, pose);
            } else {
                // Mask EVERYTHING — fail closed.
                I420Draw.INSTANCE.pixelate(dst, w, h, rot, uw, uh, null);
            }

            double ms = (System.nanoTime() - t0) / 1e6;
            // Exponential average weighting the new sample 0.05, seeded by the first frame: avg 10
            // ms plus a 20 ms frame gives 10.5.
            avgMs = avgMs == 0 ? ms : avgMs * 0.95 + ms * 0.05;
            return new VideoFrame(dst, frame.getRotation(), frame.getTimestampNs());
        } catch (Throwable t) {
            // FAIL CLOSED: pixelate the whole frame rather than pass it
            // out unmasked.
            JavaI420Buffer dst = JavaI420Buffer.allocate(src.getWidth(), src.getHeight());
            try {
                I420Draw.INSTANCE.copy(src, dst, src.getWidth(), src.getHeight());
                I420Draw.INSTANCE.pixelate(dst, src.getWidth(), src.getHeight(), 0, src.getWidth(), src.getHeight(), null);
            } catch (Throwable ignored) {}
            return new VideoFrame(dst, frame.getRotation(), frame.getTimestampNs());
        } finally {
            src.release();  // never leak: onFrame is per-frame
        }
    }

    /**
     * Samples the upright view into the 128×128 letterbox, converts YUV to RGB, runs the model and
     * decodes through the same letterbox.
     */
    private FaceDetect.Pose detect(VideoFrame.I420Buffer s, int sw, int sh, int rot, int uw, int uh) {
        FaceDetect.Letterbox lb = new FaceDetect.Letterbox(uw, uh);
        ByteBuffer yb = s.getDataY();
        ByteBuffer ub = s.getDataU();
        ByteBuffer vb = s.getDataV();
        int ys = s.getStrideY(), us = s.getStrideU(), vs = s.getStrideV();

        input.rewind();
        for (int yy = 0; yy < FaceDetect.N; yy++)
            for (int xx = 0; xx < FaceDetect.N; xx++) {
                int ux = lb.toUprightX(xx), uy = lb.toUprightY(yy);
                // Letterbox padding gets -1, the value black has after normalization.
                if (ux < 0 || uy < 0 || ux >= uw || uy >= uh) {
                    input.putFloat(-1f); input.putFloat(-1f); input.putFloat(-1f);
                    continue;
                }
                int px = I420Draw.INSTANCE.srcX(ux, uy, sw, sh, rot);
                int py = I420Draw.INSTANCE.srcY(ux, uy, sw, sh, rot);
                float Y = yb.get(py * ys + px) & 0xff;
                // Chroma is half resolution, so a pixel uses the U/V sample at (px/2, py/2),
                // centred on 128.
                float U = (ub.get((py >> 1) * us + (px >> 1)) & 0xff) - 128;
                float V = (vb.get((py >> 1) * vs + (px >> 1)) & 0xff) - 128;
                // Full-range BT.601 YUV to RGB, each channel clamped to 0..255.
                float r = Math.min(255, Math.max(0, Y + 1.402f * V));
                float g = Math.min(255, Math.max(0, Y - 0.344f * U - 0.714f * V));
                float b = Math.min(255, Math.max(0, Y + 1.772f * U));
                // Maps 0..255 to -1..1: 0 gives -1, 127.5 gives 0, 255 gives 1.
                input.putFloat(r / 127.5f - 1f);
                input.putFloat(g / 127.5f - 1f);
                input.putFloat(b / 127.5f - 1f);
            }
        run(interpreter);

        // Row i of output 0 lands in r[i*16 .. i*16+15] for decode.
        float[] r = new float[FaceDetect.ANCHORS * 16];
        float[] c = new float[FaceDetect.ANCHORS];
        for (int i = 0; i < FaceDetect.ANCHORS; i++) {
            System.arraycopy(reg[0][i], 0, r, i * 16, 16);
            c[i] = cls[0][i][0];
        }
        return FaceDetect.INSTANCE.decode(r, c, lb);
    }

    public void close() { try { if (interpreter != null) interpreter.close(); } catch (Throwable ignored) {} }

    public boolean getEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public int getVariant() { return variant; }
    public void setVariant(int variant) { this.variant = variant; }
    public double getAvgMs() { return avgMs; }
    public boolean getModelOk() { return modelOk; }

    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {}
    }
}
