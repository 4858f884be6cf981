// Stand-in for the Doodle library (not served here): a text item; x, y is the start of its baseline.
package cn.hzw.doodle;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import cn.hzw.doodle.core.IDoodle;
import cn.hzw.doodle.core.IDoodleColor;

public class DoodleText extends DoodleItemBase {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String mText;

    public DoodleText(IDoodle doodle, String text, float size, IDoodleColor color, float x, float y) {
        super(doodle, DoodlePen.TEXT, color, size, x, y);
        mText = text;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
        mDoodle.refresh();
    }

    @Override
    public void draw(Canvas canvas) {
        mColor.config(mPaint);
        mPaint.setTextSize(mSize * mScale);
        canvas.drawText(mText, mX, mY, mPaint);
    }

    @Override
    public RectF getBounds() {
        mPaint.setTextSize(mSize * mScale);
        Paint.FontMetrics metrics = mPaint.getFontMetrics();
        return new RectF(mX, mY + metrics.ascent, mX + mPaint.measureText(mText), mY + metrics.descent);
    }
}
