package com.fenvobex.meet.ui.common.image;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public final class BitmapUtils {

    /**
     * Returns a new bitmap turned clockwise by the given degrees; for 90 or 270 its width and
     * height are swapped. The given bitmap is left as it is.
     */
    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
