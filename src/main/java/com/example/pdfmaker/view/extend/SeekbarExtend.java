package com.example.pdfmaker.view.extend;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * SeekBar that can be locked: while it is not a slider, touches leave its value alone.
 */
public class SeekbarExtend extends AppCompatSeekBar {
    private boolean mIsSlider = true;

    public SeekbarExtend(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIsSlider(boolean isSlider) {
        mIsSlider = isSlider;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mIsSlider && super.onTouchEvent(event);
    }
}
