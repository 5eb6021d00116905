/*
 * Provides the coordinate mapping between an upright view and a buffer stored at rotation 0, 90,
 * 180 or 270, plus three in-place drawing operations on a JavaI420Buffer: plane-by-plane copy, an
 * eye bar (mask) and a block mosaic (pixelate). Mask and pixelate take a pose in upright
 * coordinates, turn its region into a clamped buffer bounding box through rect, and then write
 * with absolute puts. Luma is handled at full resolution, and the U and V planes at half
 * resolution with halved coordinates.
 */
package ca.ellara.messenger;

import java.nio.ByteBuffer;

import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;

/**
 * Direct writes into an I420 frame buffer with an
 * orientation mapping: the face is found on an UPRIGHT view, and each
 * drawn pixel maps back to its buffer position. Cost is the mask area
 * only.
 */
public final class I420Draw {
    /**
     * The class holds no state, so this one instance can serve every frame.
     */
    public static final I420Draw INSTANCE = new I420Draw();

    private I420Draw() {}

    // Upright (rot 0) view dims uw×uh ↔ buffer dims w×h.
    public int srcX(int ux, int uy, int w, int h, int rot) {
        // rot must already be 0, 90, 180 or 270; any other value falls to the identity default.
        // Example with a 640×480 buffer at rot 90: upright (0,0) gives buffer x = 0 here and y =
        // 479 in srcY, the bottom-left corner.
        switch (rot) {
            case 90:  return uy;
            case 180: return w - 1 - ux;
            case 270: return w - 1 - uy;
            default:  return ux;
        }
    }

    /**
     * Used together with srcX, it places each upright pixel at exactly one buffer pixel.
     */
    public int srcY(int ux, int uy, int w, int h, int rot) {
        switch (rot) {
            case 90:  return h - 1 - ux;
            case 180: return h - 1 - uy;
            case 270: return ux;
            default:  return uy;
        }
    }

    // Inverse mapping: buffer pixel -> upright view coords (used to
    // test each drawn pixel against the upright-space ellipse).
    public long up(int x, int y, int w, int h, int rot) {
        // This undoes srcX/srcY. With the same 640×480 buffer at rot 90, pixel (0,479) gives back
        // upright (0,0).
        int ux, uy;
        switch (rot) {
            case 90:  ux = h - 1 - y; uy = x; break;
            case 180: ux = w - 1 - x; uy = h - 1 - y; break;
            case 270: ux = y; uy = w - 1 - x; break;
            default:  ux = x; uy = y; break;
        }
        // ux goes in the high 32 bits and uy in the low 32. The mask stops a negative uy's sign
        // bits from overwriting ux. cov splits the value back with a shift and an int cast.
        return ((long) ux << 32) | (uy & 0xffffffffL);
    }

    /** Rotate-remap a rect of the upright view to bounding buffer
     *  coords. Returns {minX,minY,maxX,maxY} (maxes inclusive),
     *  clamped in bounds. */
    private int[] rect(int w, int h, int rot, float l, float t, float r, float b) {
        // A turn by a multiple of 90° keeps an axis-aligned rectangle axis-aligned, so the min and
        // max over the four mapped corners bound it exactly. The float corners are truncated
        // toward zero before mapping.
        int minx = Integer.MAX_VALUE, miny = Integer.MAX_VALUE;
        int maxx = Integer.MIN_VALUE, maxy = Integer.MIN_VALUE;
        float[][] corners = {{l, t}, {r, t}, {l, b}, {r, b}};
        for (float[] corner : corners) {
            float cx = corner[0];
            float cy = corner[1];
            int bx = srcX((int) cx, (int) cy, w, h, rot);
            int by = srcY((int) cx, (int) cy, w, h, rot);
            minx = Math.min(minx, bx);
            miny = Math.min(miny, by);
            maxx = Math.max(maxx, bx);
            maxy = Math.max(maxy, by);
        }
        // Clamping keeps the callers' loops inside the buffer when a face region crosses the frame
        // edge.
        return new int[]{
                clamp(minx, 0, w - 1),
                clamp(miny, 0, h - 1),
                clamp(maxx, 0, w - 1),
                clamp(maxy, 0, h - 1),
        };
    }

    private static int clamp(int v, int min, int max) {
        return Math.min(max, Math.max(min, v));
    }

    private void plane(ByteBuffer src, int ss, ByteBuffer dst, int sd, int rw, int rows) {
        // Only rw bytes of each row are copied, so any stride padding in dst keeps its allocated
        // contents.
        byte[] row = new byte[rw];
        for (int y = 0; y < rows; y++) {
            src.position(y * ss);
            src.get(row, 0, rw);
            dst.position(y * sd);
            dst.put(row, 0, rw);
        }
        // Both buffers are left at position 0, ready for later relative reads.
        src.rewind();
        dst.rewind();
    }

    public void copy(VideoFrame.I420Buffer src, JavaI420Buffer dst, int w, int h) {
        plane(src.getDataY(), src.getStrideY(), dst.getDataY(), dst.getStrideY(), w, h);
        // Chroma planes are half size rounded up, so a 5×3 frame has 3×2 chroma samples.
        plane(src.getDataU(), src.getStrideU(), dst.getDataU(), dst.getStrideU(), (w + 1) / 2, (h + 1) / 2);
        plane(src.getDataV(), src.getStrideV(), dst.getDataV(), dst.getStrideV(), (w + 1) / 2, (h + 1) / 2);
    }

    public void mask(JavaI420Buffer dst, int w, int h, int rot, int uw, int uh,
            FaceDetect.Pose p, EyeMask.Colors col) {
        float ew = p.getEyeDist();
        float co = (float) Math.cos(p.getAngle());
        float si = (float) Math.sin(p.getAngle());
        // The bar is scanned within a square of half-side band around the eye centre, and each
        // pixel in that square is then tested by cov.
        float band = EyeMask.HALF_W * ew * 1.05f;
        int[] b = rect(w, h, rot,
                p.getCx() - band, p.getCy() - band,
                p.getCx() + band, p.getCy() + band);

        ByteBuffer dy = dst.getDataY();
        int sy = dst.getStrideY();
        // This pass writes only the Y plane, taking index 0 of the rim or body colour.
        for (int y = b[1]; y <= b[3]; y++)
            for (int x = b[0]; x <= b[2]; x++) {
                int c = cov(x, y, w, h, rot, p, ew, co, si);
                if (c == 0) continue;
                int[] yuv = (c == 2) ? col.getRim() : col.getBody();
                dy.put(y * sy + x,
                        (byte) clamp(yuv[0], 0, 255));
            }

        // Chroma: one luma-position sample per 2×2 cell decides the
        // cell's color.
        ByteBuffer du = dst.getDataU();
        ByteBuffer dv = dst.getDataV();
        int su = dst.getStrideU(), sv = dst.getStrideV();
        // Chroma cell (cx, cy) covers luma pixels 2cx..2cx+1, so halving the luma bounds gives the
        // cells the box touches.
        for (int cy = b[1] / 2; cy <= b[3] / 2; cy++)
            for (int cx = b[0] / 2; cx <= b[2] / 2; cx++) {
                int c = cov(Math.min(cx * 2, w - 1), Math.min(cy * 2, h - 1), w, h, rot, p, ew, co, si);
                if (c == 0) continue;
                int[] yuv = (c == 2) ? col.getRim() : col.getBody();
                du.put(cy * su + cx,
                        (byte) clamp(yuv[1], 0, 255));
                dv.put(cy * sv + cx,
                        (byte) clamp(yuv[2], 0, 255));
            }
    }

    // 0 none, 1 body, 2 rim.
    private int cov(int x, int y, int w, int h, int rot, FaceDetect.Pose p,
            float ew, float co, float si) {
        // Rotates the pixel's upright offset by minus the pose angle and divides it by the eye
        // distance. Example: at angle 0 with ew = 50, a pixel 25 to the right of the centre gives
        // (0.5, 0).
        long u = up(x, y, w, h, rot);
        float dx = (int) (u >> 32) - p.getCx();
        float dy = (int) u - p.getCy();
        return EyeMask.INSTANCE.coverage((dx * co + dy * si) / ew, (-dx * si + dy * co) / ew);
    }

    /**
     * Block-average mosaic over the face region mapped from the
     * upright view and clamped at the frame edges (partial blocks
     * average their valid pixels). Chroma is blocked too so nothing
     * leaks through color. Called with null to cover the whole frame.
     */
    public void pixelate(JavaI420Buffer dst, int w, int h, int rot, int uw, int uh,
            FaceDetect.Pose p) {
        int[] b;
        if (p == null) {
            b = new int[]{0, 0, w - 1, h - 1};
        } else {
            // Example: with boxW = 100 and eyeDist = 50, max(100, 130) × 0.9 gives a half-width of
            // 117 on each side of the box centre.
            float halfW = Math.max(p.getBoxW(), p.getEyeDist() * 2.6f) * 0.9f;
            float halfH = Math.max(p.getBoxH(), p.getEyeDist() * 2.6f) * 0.9f;
            b = rect(w, h, rot, p.getBoxCx() - halfW, p.getBoxCy() - halfH,
                    p.getBoxCx() + halfW, p.getBoxCy() + halfH);
        }
        // Block size is the longer side over 26, rounded down to even, with a floor of 8. So 1280
        // gives 48 and 180 gives 8. An even size makes the blk/2 chroma blocks line up exactly
        // with the luma blocks.
        int blk = Math.max(8, (Math.max(w, h) / 26) & 0xfffe);
        block(dst.getDataY(), dst.getStrideY(), b[0], b[1], b[2], b[3], blk);
        block(dst.getDataU(), dst.getStrideU(), b[0] / 2, b[1] / 2, b[2] / 2, b[3] / 2, blk / 2);
        block(dst.getDataV(), dst.getStrideV(), b[0] / 2, b[1] / 2, b[2] / 2, b[3] / 2, blk / 2);
    }

    private void block(ByteBuffer buf, int s, int x0, int y0, int x1, int y1, int blk) {
        // Tiles start at (x0, y0) in steps of blk. The last tile in each row and column is cut
        // short at x1/y1, so partial tiles average only their own pixels.
        for (int y = y0; y <= y1; y += blk) {
            int yEnd = Math.min(y1, y + blk - 1);
            for (int x = x0; x <= x1; x += blk) {
                int xEnd = Math.min(x1, x + blk - 1);
                int sum = 0, n = 0;
                for (int yy = y; yy <= yEnd; yy++)
                    for (int xx = x; xx <= xEnd; xx++) { sum += buf.get(yy * s + xx) & 0xff; n++; }
                // n is at least 1 for every tile, and the integer division rounds the mean down.
                byte avg = (byte) (sum / Math.max(n, 1));
                for (int yy = y; yy <= yEnd; yy++)
                    for (int xx = x; xx <= xEnd; xx++) buf.put(yy * s + xx, avg);
            }
        }
    }
}
