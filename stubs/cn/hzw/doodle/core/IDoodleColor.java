// Stand-in for the Doodle library (not served here): a colour that sets up a paint.
package cn.hzw.doodle.core;

import android.graphics.Paint;

public interface IDoodleColor {

    IDoodleColor copy();

    void config(Paint paint);
}
