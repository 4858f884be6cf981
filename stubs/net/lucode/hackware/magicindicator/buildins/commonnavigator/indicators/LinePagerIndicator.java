// Stand-in for MagicIndicator (not served here): a line under (or at a top margin below) the selected title.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;

public class LinePagerIndicator extends View implements IPagerIndicator {
    public static final int MODE_WRAP_CONTENT = 1;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mLineHeight;
    private int mMode;
    private int mTopMargin = -1;
    private View mTarget;

    public LinePagerIndicator(Context context) {
        super(context);
        mLineHeight = 2 * context.getResources().getDisplayMetrics().density;
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    /** Puts the line this far from the top instead of at the bottom. */
    public void setTopMargin(int topMargin) {
        mTopMargin = topMargin;
    }

    /** The line is drawn in {@code color} for each of the {@code count} pages. */
    public void setColors(boolean transition, int count, int color) {
        mPaint.setColor(color);
    }

    @Override
    public void onTitleSelected(View title) {
        mTarget = title;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mTarget == null) {
            return;
        }
        float left = mTarget.getLeft();
        float right = mTarget.getRight();
        if (mMode == MODE_WRAP_CONTENT && mTarget instanceof TextView) {
            TextView text = (TextView) mTarget;
            float width = text.getPaint().measureText(text.getText().toString());
            left = (left + right - width) / 2;
            right = left + width;
        }
        float top = mTopMargin >= 0 ? mTopMargin : getHeight() - mLineHeight;
        canvas.drawRect(left, top, right, top + mLineHeight, mPaint);
    }
}
