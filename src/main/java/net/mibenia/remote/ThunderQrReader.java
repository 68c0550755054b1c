/*
 * Decodes a QR code from the luminance plane of a camera frame with ZXing and returns its text
 * only if it starts with the pairing prefix; in every other case it returns null.
 */
package net.mibenia.remote;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Collections;

public final class ThunderQrReader {
  public static String scan(byte[] luminance, int width, int height) {
    // Rejects frames under 40 pixels on a side or with fewer than width*height bytes; the long
    // cast keeps the product from overflowing.
    if (luminance == null || width < 40 || height < 40 || (long) width * height > luminance.length) return null;
    PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
        luminance, width, height, 0, 0, width, height, false);
    try {
      BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
      String value = new QRCodeReader()
          .decode(bitmap, Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE))
          .getText();
      return value.startsWith("thunderremote://pair?") ? value : null;
    } catch (ReaderException ignored) {
      return null;
    }
  }
}
