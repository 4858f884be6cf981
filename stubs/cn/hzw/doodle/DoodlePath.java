// Stand-in for the Doodle library (not served here): a stroke (free hand, line, arrow, circle or rectangle) drawn with one pen.
package cn.hzw.doodle;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;

import cn.hzw.doodle.core.IDoodle;
import cn.hzw.doodle.core.IDoodleColor;
import cn.hzw.doodle.core.IDoodleItem;
import cn.hzw.doodle.core.IDoodlePen;
import cn.hzw.doodle.core.IDoodleShape;

public class DoodlePath implements IDoodleItem {

    private static Paint.Cap sStrokeCap = Paint.Cap.ROUND;
    static DoodleView sDrawingView;

    private final IDoodle mDoodle;
    private final IDoodlePen mPen;
    private final IDoodleShape mShape;
    private IDoodleColor mColor;
    private final float mSize;
    private final int mAlpha;
    private final Paint.Cap mCap = sStrokeCap;
    private final Path mPath = new Path();
    private final float mStartX, mStartY;
    private float mEndX, mEndY;

    DoodlePath(IDoodle doodle, float x, float y) {
        mDoodle = doodle;
        mPen = doodle.getPen();
        mShape = doodle.getShape();
        mColor = doodle.getColor().copy();
        mSize = doodle.getSize();
        mAlpha = doodle.getAlphaMark();
        mStartX = mEndX = x;
        mStartY = mEndY = y;
        mPath.moveTo(x, y);
    }

    void to(float x, float y) {
        if (mShape == DoodleShape.HAND_WRITE) {
            mPath.quadTo(mEndX, mEndY, (mEndX + x) / 2, (mEndY + y) / 2);
        }
        mEndX = x;
        mEndY = y;
    }

    public static DoodleColor getMosaicColor(IDoodle doodle, int level) {
        Bitmap src = doodle.getBitmap();
        Bitmap small = Bitmap.createScaledBitmap(src, Math.max(1, src.getWidth() / level), Math.max(1, src.getHeight() / level), false);
        DoodleColor color = new DoodleColor(Bitmap.createScaledBitmap(small, src.getWidth(), src.getHeight(), false));
        color.mLevel = level;
        return color;
    }

    public static void setStrokeCap(Paint.Cap cap) {
        sStrokeCap = cap;
    }

    public static void drawEndInno() {
        if (sDrawingView != null) {
            sDrawingView.endDrawing(true);
        }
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
    }

    @Override
    public void draw(Canvas canvas) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        if (mPen == DoodlePen.ERASER) {
            paint.setShader(new BitmapShader(mDoodle.getBitmap(), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        } else {
            mColor.config(paint);
            if (mAlpha > 0) {
                paint.setAlpha(mAlpha);
            }
        }
        boolean fill = mShape == DoodleShape.FILL_CIRCLE || mShape == DoodleShape.FILL_RECT;
        paint.setStyle(fill ? Paint.Style.FILL : Paint.Style.STROKE);
        paint.setStrokeWidth(mSize);
        paint.setStrokeCap(mCap);
        paint.setStrokeJoin(Paint.Join.ROUND);
        if (mShape == DoodleShape.HAND_WRITE) {
            if (mEndX == mStartX && mEndY == mStartY) {
                canvas.drawPoint(mStartX, mStartY, paint);
            } else {
                Path path = new Path(mPath);
                path.lineTo(mEndX, mEndY);
                canvas.drawPath(path, paint);
            }
        } else if (mShape == DoodleShape.LINE || mShape == DoodleShape.ARROW) {
            canvas.drawLine(mStartX, mStartY, mEndX, mEndY, paint);
            if (mShape == DoodleShape.ARROW) {
                double angle = Math.atan2(mEndY - mStartY, mEndX - mStartX);
                float head = mSize * 3 + 10;
                for (double side = -0.5; side <= 0.5; side += 1) {
                    canvas.drawLine(mEndX, mEndY, mEndX - head * (float) Math.cos(angle + side), mEndY - head * (float) Math.sin(angle + side), paint);
                }
            }
        } else if (mShape == DoodleShape.HOLLOW_CIRCLE || mShape == DoodleShape.FILL_CIRCLE) {
            canvas.drawCircle(mStartX, mStartY, (float) Math.hypot(mEndX - mStartX, mEndY - mStartY), paint);
        } else {
            canvas.drawRect(Math.min(mStartX, mEndX), Math.min(mStartY, mEndY), Math.max(mStartX, mEndX), Math.max(mStartY, mEndY), paint);
        }
    }
}
