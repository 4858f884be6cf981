package com.example.pdfmaker.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridView;

/**
 * GridView whose items, while dragging is on (setDrag), can be long-pressed and dragged to
 * another place. The item follows the finger as a translucent copy; each time it passes over
 * another item, OnItemChangeListener gets (from, to) and moves the data and refreshes the adapter.
 */
public class DragGridView extends GridView {
    private final Paint mPaint = new Paint();
    private final Runnable mLongPress = this::startDrag;
    private boolean mDrag;
    private OnItemChangeListener mOnItemChangeListener;
    private int mDragPosition = INVALID_POSITION;
    /** The dragged item's picture; non-null while dragging. */
    private Bitmap mDragBitmap;
    /** The item hidden under the dragged copy. */
    private View mHiddenView;
    private float mDownX;
    private float mDownY;
    private float mX;
    private float mY;
    private float mOffsetX;
    private float mOffsetY;

    public DragGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setAlpha(200);
    }

    public void setDrag(boolean drag) {
        mDrag = drag;
    }

    public void setOnItemChangeListener(OnItemChangeListener onItemChangeListener) {
        mOnItemChangeListener = onItemChangeListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        mX = ev.getX();
        mY = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mX;
                mDownY = mY;
                mDragPosition = pointToPosition((int) mX, (int) mY);
                if (mDragPosition != INVALID_POSITION) {
                    postDelayed(mLongPress, ViewConfiguration.getLongPressTimeout());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDragBitmap != null) {
                    dragTo();
                    return true;
                }
                if (Math.hypot(mX - mDownX, mY - mDownY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    removeCallbacks(mLongPress);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(mLongPress);
                if (mDragBitmap != null) {
                    hideItem(null);
                    mDragBitmap.recycle();
                    mDragBitmap = null;
                    invalidate();
                    // The grid's own press ends as cancelled, so the drop is not also a click.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void startDrag() {
        View item = getChildAt(mDragPosition - getFirstVisiblePosition());
        if (!mDrag || item == null) {
            return;
        }
        mDragBitmap = Bitmap.createBitmap(item.getWidth(), item.getHeight(), Bitmap.Config.ARGB_8888);
        item.draw(new Canvas(mDragBitmap));
        mOffsetX = mDownX - item.getLeft();
        mOffsetY = mDownY - item.getTop();
        hideItem(item);
        getParent().requestDisallowInterceptTouchEvent(true);
        invalidate();
    }

    private void dragTo() {
        int to = pointToPosition((int) mX, (int) mY);
        if (to != INVALID_POSITION && to != mDragPosition && mOnItemChangeListener != null) {
            mOnItemChangeListener.onChange(mDragPosition, to);
            mDragPosition = to;
        }
        // Scrolls while the finger is near the top or bottom edge.
        int edge = getHeight() / 8;
        if (mY < edge) {
            smoothScrollBy(-edge / 4, 0);
        } else if (mY > getHeight() - edge) {
            smoothScrollBy(edge / 4, 0);
        }
        invalidate();
    }

    /** Shows the previously hidden item again and hides item (null hides none). */
    private void hideItem(View item) {
        if (mHiddenView != null) {
            mHiddenView.setVisibility(VISIBLE);
        }
        mHiddenView = item;
        if (item != null) {
            item.setVisibility(INVISIBLE);
        }
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        // After the listener's refresh the dragged item sits at its new position.
        if (mDragBitmap != null) {
            hideItem(getChildAt(mDragPosition - getFirstVisiblePosition()));
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mDragBitmap != null) {
            canvas.drawBitmap(mDragBitmap, mX - mOffsetX, mY - mOffsetY, mPaint);
        }
    }

    public interface OnItemChangeListener {
        /** The dragged item moved from adapter position from to position to. */
        void onChange(int from, int to);
    }
}
