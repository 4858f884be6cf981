// Stand-in for the Doodle library (not served here): an image item; x, y is its top left corner and size its width.
package cn.hzw.doodle;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import cn.hzw.doodle.core.IDoodle;

public class DoodleBitmap extends DoodleItemBase {

    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Bitmap mBitmap;

    public DoodleBitmap(IDoodle doodle, Bitmap bitmap, float size, float x, float y) {
        super(doodle, DoodlePen.BITMAP, doodle.getColor().copy(), size, x, y);
        mBitmap = bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        mDoodle.refresh();
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawBitmap(mBitmap, null, getBounds(), mPaint);
    }

    @Override
    public RectF getBounds() {
        float width = mSize * mScale;
        return new RectF(mX, mY, mX + width, mY + width * mBitmap.getHeight() / mBitmap.getWidth());
    }
}
