package com.js.giffix;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * Stands in for com.js.giffix.GIFFix, a GIF-to-PNG converter that no registry serves. Decodes
 * with BitmapFactory and encodes the bitmap as PNG.
 */
public class GIFFix {

    /**
     * @param gif image bytes; null is allowed (callers probe with it)
     * @return the PNG bytes, or null if the bytes are no GIF or cannot be decoded
     */
    public static byte[] gif2png(byte[] gif) {
        if (gif == null || gif.length < 6 || gif[0] != 'G' || gif[1] != 'I' || gif[2] != 'F') {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(gif, 0, gif.length);
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        boolean ok = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        bitmap.recycle();
        return ok ? out.toByteArray() : null;
    }
}
