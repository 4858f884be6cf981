// Stand-in for the Doodle library (not served here): the shared part of the selectable items (text and image).
package cn.hzw.doodle;

import java.util.ArrayList;
import java.util.List;

import cn.hzw.doodle.core.IDoodle;
import cn.hzw.doodle.core.IDoodleColor;
import cn.hzw.doodle.core.IDoodleItemListener;
import cn.hzw.doodle.core.IDoodlePen;
import cn.hzw.doodle.core.IDoodleSelectableItem;

abstract class DoodleItemBase implements IDoodleSelectableItem {

    final IDoodle mDoodle;
    private final IDoodlePen mPen;
    private final List<IDoodleItemListener> mListeners = new ArrayList<>();
    IDoodleColor mColor;
    float mSize, mScale = 1, mX, mY;

    DoodleItemBase(IDoodle doodle, IDoodlePen pen, IDoodleColor color, float size, float x, float y) {
        mDoodle = doodle;
        mPen = pen;
        mColor = color;
        mSize = size;
        mX = x;
        mY = y;
    }

    @Override
    public IDoodlePen getPen() {
        return mPen;
    }

    @Override
    public IDoodleColor getColor() {
        return mColor;
    }

    @Override
    public void setColor(IDoodleColor color) {
        mColor = color;
        mDoodle.refresh();
    }

    @Override
    public float getSize() {
        return mSize;
    }

    @Override
    public void setSize(float size) {
        mSize = size;
        mDoodle.refresh();
    }

    @Override
    public float getScale() {
        return mScale;
    }

    @Override
    public void setScale(float scale) {
        mScale = scale;
        for (IDoodleItemListener listener : new ArrayList<>(mListeners)) {
            listener.onPropertyChanged(IDoodleItemListener.PROPERTY_SCALE);
        }
        mDoodle.refresh();
    }

    @Override
    public void addItemListener(IDoodleItemListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    @Override
    public void removeItemListener(IDoodleItemListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void translate(float dx, float dy) {
        mX += dx;
        mY += dy;
        mDoodle.refresh();
    }
}
