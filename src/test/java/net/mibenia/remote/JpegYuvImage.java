/*
 * Replaces YuvImage.compressToJpeg under Robolectric: it converts the real object's NV21 bytes to
 * RGB one pixel at a time and writes a JPEG through ImageIO, ignoring the rectangle and quality
 * arguments.
 */
package net.mibenia.remote;

import android.graphics.Rect;
import android.graphics.YuvImage;
import java.awt.image.BufferedImage;
import java.io.OutputStream;
import javax.imageio.ImageIO;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/** Test shadow: Robolectric's YuvImage writes no JPEG, so NV21 is encoded here with ImageIO. */
@Implements(YuvImage.class)
public class JpegYuvImage {
    @RealObject private YuvImage image;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) throws Exception {
        int width = image.getWidth(), height = image.getHeight();
        byte[] nv21 = image.getYuvData();
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // NV21 stores the full Y plane first, then one interleaved V,U pair per 2×2 block;
                // for a 4×4 image, pixel (3,1) reads its chroma at 16 + 0·4 + 1·2 = 18.
                int chroma = width * height + (y / 2) * width + (x / 2) * 2;
                int luma = nv21[y * width + x] & 0xFF, v = (nv21[chroma] & 0xFF) - 128, u = (nv21[chroma + 1] & 0xFF) - 128;
                // BT.601 full-range conversion; clamp holds each channel in 0..255 before the
                // three are packed into one 0xRRGGBB int.
                int r = clamp(luma + 1.402 * v), g = clamp(luma - 0.344 * u - 0.714 * v), b = clamp(luma + 1.772 * u);
                picture.setRGB(x, y, r << 16 | g << 8 | b);
            }
        }
        // ImageIO.write returns false when it finds no writer for "jpg", and that value is
        // returned as is.
        return ImageIO.write(picture, "jpg", stream);
    }

    private static int clamp(double value) { return (int) Math.max(0, Math.min(255, value)); }
}
