// Stand-in for the Doodle library (not served here): sorts touch events into tap, drag and two-finger pinch for the gesture listener.
package cn.hzw.doodle;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class DoodleTouchDetector {

    final DoodleOnTouchGestureListener mListener;
    private final int mTouchSlop;
    private float mDownX, mDownY, mFocusX, mFocusY, mSpan;
    private boolean mScrolling, mScaling;

    public DoodleTouchDetector(Context context, DoodleOnTouchGestureListener listener) {
        mListener = listener;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                mScrolling = mScaling = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (mScrolling) {
                    mListener.onScrollEnd(false);
                }
                mScrolling = false;
                mScaling = true;
                measure(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mScaling) {
                    if (event.getPointerCount() > 1) {
                        float fromX = mFocusX, fromY = mFocusY, span = mSpan;
                        measure(event);
                        mListener.onScale(fromX, fromY, mFocusX, mFocusY, span > 0 ? mSpan / span : 1);
                    }
                    break;
                }
                if (!mScrolling && Math.hypot(event.getX() - mDownX, event.getY() - mDownY) > mTouchSlop) {
                    mScrolling = true;
                    mListener.onScrollBegin(mDownX, mDownY);
                }
                if (mScrolling) {
                    mListener.onScroll(event.getX(), event.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mScrolling) {
                    mListener.onScrollEnd(true);
                } else if (!mScaling) {
                    mListener.onSingleTapUp(event.getX(), event.getY());
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mScrolling) {
                    mListener.onScrollEnd(false);
                }
                break;
        }
        return true;
    }

    private void measure(MotionEvent event) {
        float x0 = event.getX(0), y0 = event.getY(0), x1 = event.getX(1), y1 = event.getY(1);
        mFocusX = (x0 + x1) / 2;
        mFocusY = (y0 + y1) / 2;
        mSpan = (float) Math.hypot(x1 - x0, y1 - y0);
    }
}
