package com.example.pdfmaker.view.extend;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Horizontal pager of zoomable photos. A gesture with more than one finger belongs to the photo
 * under it (pinch zoom), so the list does not take it over to scroll.
 */
public class PreviewRecyclerView extends RecyclerView {

    public PreviewRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        return super.onInterceptTouchEvent(e) && e.getPointerCount() == 1;
    }
}
