// Stand-in for PhotoEditor (not served here): the filters, as colour matrices.
package ja.burhanrashid52.photoeditor2;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

public enum PhotoFilter {
    NONE, CONTRAST, GRAY_SCALE;

    ColorFilter colorFilter() {
        if (this == NONE) {
            return null;
        }
        ColorMatrix matrix = new ColorMatrix();
        if (this == GRAY_SCALE) {
            matrix.setSaturation(0);
        } else {
            float c = 1.5f, t = (1 - c) * 128;
            matrix.set(new float[]{c, 0, 0, 0, t, 0, c, 0, 0, t, 0, 0, c, 0, t, 0, 0, 0, 1, 0});
        }
        return new ColorMatrixColorFilter(matrix);
    }
}
