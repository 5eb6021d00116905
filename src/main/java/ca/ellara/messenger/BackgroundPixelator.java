package ca.ellara.messenger;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import com.cloudwebrtc.webrtc.video.LocalVideoTrack;

import java.io.FileInputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import org.tensorflow.lite.Interpreter;
import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;

/**
 * Per-frame background pixelation for the local camera feed. Each frame is
 * downscaled to a fixed 256² RGB float tensor in reused direct buffers, run
 * through the segmentation model from assets/segmenter.tflite, and the low-res
 * mask is temporally smoothed across frames to hide edge jitter. The output
 * keeps the person sharp and pixelates the background. If segmentation fails,
 * the whole frame is pixelated from then on.
 */
public final class BackgroundPixelator implements LocalVideoTrack.ExternalVideoFrameProcessing {
    public static final String MODEL = "segmenter.tflite";
    public static final int S = 256;
    public static final Companion Companion = new Companion();

    // Weight of the previous mask when smoothing (0..1). Lower = snappier,
    // higher = more stable edges.
    private static final float SMOOTHING = 0.35f;
    // Mask value at and below which a pixel is treated as pure background.
    private static final float ORIG_GATE = 0.4f;
    // Width of the soft band above the floor; mask values at or above
    // ORIG_GATE + BAND are kept fully sharp.
    private static final float BAND = 0.35f;

    private volatile boolean enabled = true;

    private final Interpreter interpreter;

    // Reused direct buffers (no per-frame allocation): downscaled S²×3 RGB
    // normalised to [0,1], the S² float model output, and a persistent S² mask.
    private final ByteBuffer input;
    private final ByteBuffer output;
    private final float[] mask;
    private boolean haveMask;
    // Set false when segmentation is unavailable or has failed, so the mask is no
    // longer used and the whole frame is pixelated.
    private volatile boolean modelOk;

    private long frameNo;
    private boolean wasEnabled = true;

    public BackgroundPixelator(Context context) {
        // 4 bytes per float: S*S*3 = 196,608 floats of RGB input and S*S = 65,536 floats of
        // one-channel output.
        input = ByteBuffer.allocateDirect(4 * S * S * 3).order(ByteOrder.nativeOrder());
        output = ByteBuffer.allocateDirect(4 * S * S).order(ByteOrder.nativeOrder());
        // The mapping stays valid once the asset's descriptor and stream are closed.
        Interpreter loaded = null;
        try (AssetFileDescriptor afd = context.getAssets().openFd(MODEL);
             FileInputStream in = new FileInputStream(afd.getFileDescriptor())) {
            MappedByteBuffer buffer = in.getChannel().map(
                    FileChannel.MapMode.READ_ONLY, afd.getStartOffset(), afd.getDeclaredLength());
            // XNNPACK-accelerated CPU delegate first.
            loaded = new Interpreter(buffer, new Interpreter.Options().setNumThreads(2).setUseXNNPACK(true));
            // Warm-up run so the first real frame isn't the slow cold one.
            loaded.run(((Buffer) input).rewind(), ((Buffer) output).rewind());
        } catch (Throwable t) {
            // Any Throwable, native load errors included, lands here. If the plain CPU attempt
            // also fails, interpreter stays null and every frame is fully pixelated. An interpreter
            // whose warm-up failed is closed to free its native memory.
            if (loaded != null) loaded.close();
            loaded = null;
            // Fallback: plain CPU without XNNPACK.
            try (AssetFileDescriptor afd = context.getAssets().openFd(MODEL);
                 FileInputStream in = new FileInputStream(afd.getFileDescriptor())) {
                MappedByteBuffer buffer = in.getChannel().map(
                        FileChannel.MapMode.READ_ONLY, afd.getStartOffset(), afd.getDeclaredLength());
                loaded = new Interpreter(buffer, new Interpreter.Options().setNumThreads(2).setUseXNNPACK(false));
                loaded.run(((Buffer) input).rewind(), ((Buffer) output).rewind());
            } catch (Throwable t2) {
                if (loaded != null) loaded.close();
                loaded = null;
            }
        }
        interpreter = loaded;
        mask = new float[S * S];
        // Without a model, alphaAt returns 0 everywhere.
        modelOk = interpreter != null;
    }

    @Override
    public VideoFrame onFrame(VideoFrame videoFrame) {
        // While disabled, frames pass through untouched, and the flag marks the mask stale for
        // when processing resumes.
        if (!enabled) { wasEnabled = false; return videoFrame; }
        // Segmentation temporarily stopped and just resumed: drop the now-stale
        // cached mask so it is rebuilt from a fresh segmentation.
        if (!wasEnabled) { haveMask = false; wasEnabled = true; }

        VideoFrame.I420Buffer src = null;
        try {
            // The converted buffer is released in the finally block below. A failed conversion
            // sends a blank frame of the same size, never the original.
            src = videoFrame.getBuffer().toI420();
        } catch (Throwable t) {}
        if (src == null) return new VideoFrame(JavaI420Buffer.allocate(videoFrame.getBuffer().getWidth(),
                videoFrame.getBuffer().getHeight()), videoFrame.getRotation(), videoFrame.getTimestampNs());
        try {
            int w = src.getWidth();
            int h = src.getHeight();
            // Normalise to 0..359 so negative rotations hit the 90/180/270 cases, e.g. -90 becomes
            // 270.
            int rot = ((videoFrame.getRotation() % 360) + 360) % 360;
            // Throttle segmentation to every other frame: the mask is smoothed
            // across frames, so a slower-updating silhouette is hardly visible
            // while roughly halving the heaviest CPU cost.
            if (interpreter != null && (frameNo++ % 2 == 0L || !haveMask)) segment(src, w, h, rot);
            JavaI420Buffer out = JavaI420Buffer.allocate(w, h);
            compose(src, out, w, h, rot);
            return new VideoFrame(out, videoFrame.getRotation(), videoFrame.getTimestampNs());
        } catch (Throwable t) {
            // Segmentation or compose failed: stop using the mask and send a
            // fully pixelated frame.
            modelOk = false;
            haveMask = false;
            JavaI420Buffer out = JavaI420Buffer.allocate(src.getWidth(), src.getHeight());
            try {
                // Rotation 0 is enough: with modelOk false, alphaAt returns 0 for every pixel, so
                // orientation has no effect.
                compose(src, out, src.getWidth(), src.getHeight(), 0);
            } catch (Throwable ignored) {}
            return new VideoFrame(out, videoFrame.getRotation(), videoFrame.getTimestampNs());
        } finally {
            src.release();
        }
    }

    // ---- segmentation ----

    private void segment(VideoFrame.I420Buffer src, int w, int h, int rot) {
        // Sampling happens in the upright picture, so for 90 and 270 the width and height swap.
        int dw = (rot == 90 || rot == 270) ? h : w;
        int dh = (rot == 90 || rot == 270) ? w : h;
        ByteBuffer yb = src.getDataY(); ByteBuffer ub = src.getDataU(); ByteBuffer vb = src.getDataV();
        int ys = src.getStrideY(); int us = src.getStrideU(); int vs = src.getStrideV();

        // Downscale the *oriented* frame to a fixed S² RGB tensor.
        ((Buffer) input).rewind();
        for (int oy = 0; oy < S; oy++) {
            // Nearest-neighbour row pick, e.g. dh=720 gives rows 0, 2, 5, ... up to 717.
            int y0 = oy * dh / S;
            for (int ox = 0; ox < S; ox++) {
                int x0 = ox * dw / S;
                int sx = srcX(x0, y0, w, h, rot);
                int sy = srcY(x0, y0, w, h, rot);
                float Y = yb.get(sy * ys + sx) & 0xFF;
                // 4:2:0 chroma is half resolution in both directions, hence the shift.
                int cx = sx >> 1; int cy = sy >> 1;
                float U = (ub.get(cy * us + cx) & 0xFF) - 128f;
                float V = (vb.get(cy * vs + cx) & 0xFF) - 128f;
                // BT.601 YUV to RGB, each channel clamped to [0,1].
                input.putFloat(Math.max(0f, Math.min(1f, (1.402f * V + Y) / 255f)));
                input.putFloat(Math.max(0f, Math.min(1f, (Y - 0.344f * U - V * 0.714f) / 255f)));
                input.putFloat(Math.max(0f, Math.min(1f, (U * 1.772f + Y) / 255f)));
            }
        }

        ((Buffer) input).rewind(); ((Buffer) output).rewind();
        interpreter.run(input, output);
        ((Buffer) output).rewind(); FloatBuffer fb = output.asFloatBuffer();
        // The first segmentation after a reset seeds the mask directly instead of blending with
        // stale values.
        if (!haveMask) {
            for (int i = 0; i < S * S; i++) mask[i] = fb.get(i);
            haveMask = true;
        } else {
            // The weights sum to 1 (0.65 + 0.35), so the mask stays in the model's output range.
            for (int i = 0; i < S * S; i++) mask[i] = fb.get(i) * 0.65f + mask[i] * SMOOTHING;
        }
    }

    // ---- pixelated composite into the output buffer ----

    private void compose(VideoFrame.I420Buffer src, JavaI420Buffer out, int w, int h, int rot) {
        int ocw = (rot == 90 || rot == 270) ? h : w;
        int och = (rot == 90 || rot == 270) ? w : h;
        // Block size scales with resolution so the pixelation stays coarse
        // regardless of stream size: ~26 blocks across the longer edge.
        int block = Math.max(8, (Math.max(w, h) / 26) & 0xFFFE);
        // Example: a 1280-wide frame gives 1280/26 = 49, masked to an even 48, with 24 for chroma.
        // An even block keeps block / 2 exact, and the floor of 8 keeps chroma blocks at least 4.
        plane(src.getDataY(), src.getStrideY(), out.getDataY(), out.getStrideY(), w, h, block, 1, ocw, och, rot, w, h);
        // Round up so odd sizes still cover the last chroma column and row.
        int cw = (w + 1) / 2; int ch = (h + 1) / 2;
        plane(src.getDataU(), src.getStrideU(), out.getDataU(), out.getStrideU(), cw, ch, block / 2, 2, ocw, och, rot, w, h);
        plane(src.getDataV(), src.getStrideV(), out.getDataV(), out.getStrideV(), cw, ch, block / 2, 2, ocw, och, rot, w, h);
    }

    // Pixelate one plane of size ow×oh. Each block's average is the background
    // colour; every pixel is blended between its original value (person) and its
    // block colour (background) by the mask. `scale` is 1 for Y and 2 for the
    // chroma planes, mapping plane coords to full-resolution source coords, which
    // are then rotated into the oriented dw×dh space the mask was computed in.
    private void plane(ByteBuffer srcBuf, int srcStride, ByteBuffer outBuf, int outStride,
            int ow, int oh, int block, int scale, int dw, int dh, int rot, int w, int h) {
        // Ceiling division. The last block may be partial, and x1/y1 clamp it.
        int bcols = (ow + block - 1) / block;
        int brows = (oh + block - 1) / block;
        int[] blurs = new int[bcols * brows];
        for (int by = 0; by < brows; by++) {
            for (int bx = 0; bx < bcols; bx++) {
                int y1 = Math.min(oh, (by + 1) * block);
                int x1 = Math.min(ow, (bx + 1) * block);
                int sum = 0; int n = 0;
                // Stride-2 sample of the block: cheaper average, with some aliasing
                // that the pixelation hides.
                for (int oy = by * block; oy < y1; oy += 2) {
                    for (int ox = bx * block; ox < x1; ox += 2) {
                        sum += srcBuf.get(oy * srcStride + ox) & 0xFF;
                        n++;
                    }
                }
                blurs[by * bcols + bx] = n > 0 ? sum / n : 128;
            }
        }
        for (int y = 0; y < oh; y++) {
            int byRow = (y / block) * bcols;
            for (int x = 0; x < ow; x++) {
                // Oriented mask coordinate for this source pixel.
                int mx = x * scale;
                int my = y * scale;
                // Inverse of srcX/srcY, so the mask lookup lands on the cell segment() sampled for
                // this pixel.
                if (rot == 90) {
                    int t = h - 1 - my;
                    my = mx;
                    mx = t;
                } else if (rot == 180) {
                    mx = w - 1 - mx;
                    my = h - 1 - my;
                } else if (rot == 270) {
                    int t = my;
                    my = w - 1 - mx;
                    mx = t;
                }
                // alphaAt clamps into the mask, so scaled chroma coordinates stay in range.
                float alpha = alphaAt(mx, my, dw, dh);
                int orig = srcBuf.get(y * srcStride + x) & 0xFF;
                int blur = blurs[x / block + byRow];
                // lerp: alpha=1 -> orig (sharp person), alpha=0 -> blur (pixelated bg)
                outBuf.put(y * outStride + x, (byte) Math.max(0, Math.min(255, (int) ((orig - blur) * alpha + blur))));
            }
        }
    }

    // Segmentation alpha at oriented coordinate (x,y) of a dw×dh frame with the
    // person-gate floor: clearly background -> 0, clearly person -> 1, and a
    // narrow band between for the edge transition.
    private float alphaAt(int x, int y, int dw, int dh) {
        if (!haveMask || !modelOk) return 0f;  // no usable mask: pixelate everything
        // Example: x=639 in a 1280-wide oriented frame maps to cell 639*256/1280 = 127.
        int tx = Math.max(0, Math.min(S - 1, x * S / dw));
        int ty = Math.max(0, Math.min(S - 1, y * S / dh));
        float pass = mask[ty * S + tx];
        // Example: pass 0.575 gives t = 0.5 and alpha 0.5. Pass at or below 0.4 gives 0, and pass
        // at or above 0.75 gives 1.
        float t = Math.max(0f, Math.min(1f, (pass - ORIG_GATE) / BAND));
        return t * t * (3f - 2f * t);  // smoothstep for a soft but narrow edge
    }

    // Source-space coords for an oriented pixel at the given rotation.
    private int srcX(int ox, int oy, int w, int h, int rot) {
        switch (rot) {
            case 90: return oy;
            case 270: return w - 1 - oy;
            case 180: return w - 1 - ox;
            default: return ox;
        }
    }

    private int srcY(int ox, int oy, int w, int h, int rot) {
        switch (rot) {
            case 90: return h - 1 - ox;
            case 270: return ox;
            case 180: return h - 1 - oy;
            default: return oy;
        }
    }

    // Release the interpreter's native memory. Best-effort; no-op if the model
    // wasn't loaded.
    public final void close() {
        try {
            if (interpreter != null) interpreter.close();
        } catch (Throwable t) {}
    }

    public final boolean getEnabled() {
        return enabled;
    }

    public final boolean getModelOk() {
        return modelOk;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public static final class Companion {
        private Companion() {}
    }
}
