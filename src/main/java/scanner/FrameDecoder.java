/*
 * Reads a printed code (QR, Data Matrix, bar codes) from a camera frame with ZXing, using the
 * frame's luminance plane. Shared by the scan processors.
 */
package scanner;

import android.graphics.RectF;

import androidx.camera.core.ImageProxy;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;

public final class FrameDecoder {

    private final MultiFormatReader reader = new MultiFormatReader();

    /** The decoded text with its area, or null when the frame holds no readable code. */
    public Result decode(ImageProxy image) {
        ImageProxy.PlaneProxy plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        buffer.rewind();
        int width = image.getWidth();
        int height = image.getHeight();
        int rowStride = plane.getRowStride();
        byte[] data = new byte[rowStride * height];
        buffer.get(data, 0, Math.min(data.length, buffer.remaining()));
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, rowStride, height, 0, 0, width, height, false);
        try {
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (NotFoundException e) {
            return null;
        } finally {
            reader.reset();
        }
    }

    public static RectF area(Result result) {
        ResultPoint[] points = result.getResultPoints();
        if (points == null || points.length == 0) {
            return new RectF();
        }
        RectF r = new RectF(points[0].getX(), points[0].getY(), points[0].getX(), points[0].getY());
        for (ResultPoint p : points) {
            r.union(p.getX(), p.getY());
        }
        return r;
    }
}
