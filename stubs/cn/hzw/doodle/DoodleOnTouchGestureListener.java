// Stand-in for the Doodle library (not served here): turns gestures into strokes, or selects, moves and scales items (text and image pens, edit mode).
package cn.hzw.doodle;

import java.util.List;

import cn.hzw.doodle.core.IDoodle;
import cn.hzw.doodle.core.IDoodleItem;
import cn.hzw.doodle.core.IDoodlePen;
import cn.hzw.doodle.core.IDoodleSelectableItem;

public class DoodleOnTouchGestureListener {

    private final DoodleView mDoodle;
    private final ISelectionListener mSelectionListener;
    private IDoodleSelectableItem mSelectedItem;
    private boolean mSupportScaleItem = true, mMovingItem;
    private float mLastX, mLastY;

    public DoodleOnTouchGestureListener(DoodleView doodle, ISelectionListener selectionListener) {
        mDoodle = doodle;
        mSelectionListener = selectionListener;
    }

    public IDoodleSelectableItem getSelectedItem() {
        return mSelectedItem;
    }

    public void setSelectedItem(IDoodleSelectableItem item) {
        IDoodleSelectableItem old = mSelectedItem;
        if (old == item) {
            return;
        }
        mSelectedItem = item;
        if (old != null) {
            mSelectionListener.onSelectedItem(mDoodle, old, false);
        }
        if (item != null) {
            mSelectionListener.onSelectedItem(mDoodle, item, true);
        }
        mDoodle.invalidate();
    }

    public void center() {
        mDoodle.center();
    }

    public void setSupportScaleItem(boolean support) {
        mSupportScaleItem = support;
    }

    private boolean isItemMode() {
        IDoodlePen pen = mDoodle.getPen();
        return mDoodle.isEditMode() || pen == DoodlePen.TEXT || pen == DoodlePen.BITMAP;
    }

    private IDoodleSelectableItem findItem(float x, float y) {
        List<IDoodleItem> items = mDoodle.getAllItem();
        for (int i = items.size() - 1; i >= 0; i--) {
            IDoodleItem item = items.get(i);
            if (item instanceof IDoodleSelectableItem && ((IDoodleSelectableItem) item).getBounds().contains(x, y)) {
                return (IDoodleSelectableItem) item;
            }
        }
        return null;
    }

    void onSingleTapUp(float x, float y) {
        float bx = mDoodle.toBitmapX(x), by = mDoodle.toBitmapY(y);
        if (!isItemMode()) {
            if (mDoodle.getShape() == DoodleShape.HAND_WRITE) {
                mDoodle.startDrawing(new DoodlePath(mDoodle, bx, by));
                mDoodle.endDrawing(true);
            }
            return;
        }
        IDoodleSelectableItem item = findItem(bx, by);
        if (item != null || mSelectedItem != null) {
            setSelectedItem(item);
        } else {
            mSelectionListener.onCreateSelectableItem(mDoodle, bx, by);
        }
    }

    void onScrollBegin(float x, float y) {
        mLastX = x;
        mLastY = y;
        float bx = mDoodle.toBitmapX(x), by = mDoodle.toBitmapY(y);
        if (isItemMode()) {
            IDoodleSelectableItem item = findItem(bx, by);
            if (item != null) {
                setSelectedItem(item);
            }
            mMovingItem = item != null;
        } else {
            // Every pen except text and image starts a plain stroke in this stub, the copy pen
            // included, so COPY paints with the current colour; in Doodle the copy pen clones
            // image content from a chosen source spot.
            mDoodle.startDrawing(new DoodlePath(mDoodle, bx, by));
        }
    }

    void onScroll(float x, float y) {
        if (mDoodle.mDrawing != null) {
            mDoodle.mDrawing.to(mDoodle.toBitmapX(x), mDoodle.toBitmapY(y));
            mDoodle.invalidate();
        } else if (mMovingItem && mSelectedItem != null) {
            mSelectedItem.translate(mDoodle.toBitmapX(x) - mDoodle.toBitmapX(mLastX), mDoodle.toBitmapY(y) - mDoodle.toBitmapY(mLastY));
        } else if (isItemMode()) {
            mDoodle.moveAndScale(mLastX, mLastY, x, y, 1);
        }
        mLastX = x;
        mLastY = y;
    }

    void onScrollEnd(boolean keep) {
        mMovingItem = false;
        mDoodle.endDrawing(keep);
    }

    void onScale(float fromX, float fromY, float toX, float toY, float factor) {
        if (mSelectedItem != null && mSupportScaleItem) {
            mSelectedItem.setScale(mSelectedItem.getScale() * factor);
        } else {
            mDoodle.moveAndScale(fromX, fromY, toX, toY, factor);
        }
    }

    public interface ISelectionListener {

        void onSelectedItem(IDoodle doodle, IDoodleSelectableItem selectableItem, boolean selected);

        void onCreateSelectableItem(IDoodle doodle, float x, float y);
    }
}
