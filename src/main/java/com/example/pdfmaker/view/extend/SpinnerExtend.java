/*
 * Reports a spinner's list opening and closing to a listener. performClick marks the spinner
 * opened and reports the opening. The next time the window regains focus while it is marked, the
 * mark is cleared and the closing is reported.
 */
package com.example.pdfmaker.view.extend;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * Spinner that reports when its list opens (a click) and closes (the window getting its focus
 * back from the list).
 */
public class SpinnerExtend extends AppCompatSpinner {
    private OnSpinnerEventsListener mListener;
    private boolean mOpened;

    public SpinnerExtend(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSpinnerEventsListener(OnSpinnerEventsListener listener) {
        mListener = listener;
    }

    @Override
    public boolean performClick() {
        mOpened = true;
        if (mListener != null) {
            mListener.onSpinnerOpened(this);
        }
        return super.performClick();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Without the mark, every ordinary return of window focus would report a closing. Clearing
        // it means each opening is reported closed only once.
        if (mOpened && hasWindowFocus) {
            mOpened = false;
            if (mListener != null) {
                mListener.onSpinnerClosed(this);
            }
        }
    }

    public interface OnSpinnerEventsListener {
        void onSpinnerOpened(SpinnerExtend spinner);

        void onSpinnerClosed(SpinnerExtend spinner);
    }
}
