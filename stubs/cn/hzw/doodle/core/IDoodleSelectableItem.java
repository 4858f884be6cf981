// Stand-in for the Doodle library (not served here): an item that can be selected, moved and scaled.
package cn.hzw.doodle.core;

import android.graphics.RectF;

public interface IDoodleSelectableItem extends IDoodleItem {

    float getSize();

    void setSize(float size);

    float getScale();

    void setScale(float scale);

    void addItemListener(IDoodleItemListener listener);

    void removeItemListener(IDoodleItemListener listener);

    RectF getBounds();

    void translate(float dx, float dy);
}
