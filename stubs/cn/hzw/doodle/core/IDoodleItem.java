// Stand-in for the Doodle library (not served here): one drawn item, painted in bitmap coordinates.
package cn.hzw.doodle.core;

import android.graphics.Canvas;

public interface IDoodleItem {

    IDoodlePen getPen();

    IDoodleColor getColor();

    void setColor(IDoodleColor color);

    void draw(Canvas canvas);
}
