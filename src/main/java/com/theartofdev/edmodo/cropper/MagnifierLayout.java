/*
 * Shows a circular, zoomed copy of its children near the user's finger. dispatchTouchEvent stores
 * the press time and an offset position, turns the display flag on when movement continues 150 ms
 * after the press or when a 1500 ms Handler callback fires, and turns it off on up or cancel.
 * dispatchDraw then snapshots the children into a bitmap, crops a patch around the touch, scales
 * it and draws it clipped to a bordered circle.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MagnifierLayout extends FrameLayout {

    private Paint mPaintShadow;
    private Bitmap mBitmap;
    private Paint mPaintBitmap;
    private Path mPath;
    private long mShowTime = 0;
    private boolean mIsShowMagnifier = false;
    /**
     * Kept as touch x plus radius and touch y minus radius; dispatchDraw removes these offsets to
     * find the crop and circle centers.
     */
    private float mShowMagnifierX = 0;
    private float mShowMagnifierY = 0;
    /** 图标半径 */
    private float mMagnifierRadius = 130f;
    /**
     * Crop side is 2 * radius / rate, so the scaled patch fills the circle diameter.
     */
    private float mScaleRate = 2f;
    /**
     * Shared by all instances and not set in this class; magnifying happens only while it is true.
     */
    public static boolean mIsShow;
    /**
     * When non-null, moves anchor the magnifier to this point instead of the finger.
     */
    public PointF pointCurrentCenter;


    public MagnifierLayout(Context context) {
        this(context, null);
    }

    public MagnifierLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MagnifierLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    int nMarginTop = 32;
    /**
     * Copied once from mMagnifierRadius at construction; later radius changes do not reach it.
     */
    int nRadius = (int) mMagnifierRadius;
    private void init() {
        mPaintShadow = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintShadow.setStyle(Paint.Style.STROKE);
        mPaintShadow.setStrokeWidth(dipToPx(3));
        mPaintShadow.setColor(Color.parseColor("#297EE6"));

        mPaintBitmap = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPath = new Path();
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        // Field initializers have already run, so this converts 32 dp to pixels.
        nMarginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, nMarginTop, getResources().getDisplayMetrics());
    }

    private int dipToPx(int dip) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, this.getResources().getDisplayMetrics());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mShowTime = System.currentTimeMillis();
                mShowMagnifierX = ev.getX() + mMagnifierRadius;
                mShowMagnifierY = ev.getY() - mMagnifierRadius;
                startShowMagnifierDelay();
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves within 150 ms of the press keep the old position; later moves show the
                // magnifier at once and follow the finger.
                if (System.currentTimeMillis() - mShowTime >= 150) {
                    mIsShowMagnifier = true;
                    mShowMagnifierX = ev.getX() + mMagnifierRadius;
                    mShowMagnifierY = ev.getY() - mMagnifierRadius;
                    Log.i("MagnifierLayout", String.format("x=%f,y=%f", mShowMagnifierX, mShowMagnifierY));
                    if (pointCurrentCenter != null) {
                        mShowMagnifierX = pointCurrentCenter.x + mMagnifierRadius + mMagnifierRadius * 0.3f;
                        mShowMagnifierY = pointCurrentCenter.y;
                    }
                    postInvalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Cancels the pending delayed show, so a tap shorter than 1500 ms never shows it.
                stopShowMagnifier();
                mIsShowMagnifier = false;
                postInvalidate();//隐藏
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private Handler mHandler = new Handler();
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            mIsShowMagnifier = true;
            postInvalidate();
        }
    };

    private void startShowMagnifierDelay() {
        mHandler.postDelayed(mRunnable, 1500);
    }

    private void stopShowMagnifier() {
        mHandler.removeCallbacks(mRunnable);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        //draw放大镜
        if (mIsShowMagnifier && mIsShow) {
            try {
                // The snapshot also serves as the normal view content under the circle.
                mBitmap = Bitmap.createBitmap(this.getWidth(), this.getHeight(), Bitmap.Config.RGB_565);
                Canvas bitmapCanvas = new Canvas(mBitmap);
                super.dispatchDraw(bitmapCanvas);
                canvas.drawBitmap(mBitmap, 0, 0, mPaintBitmap);
                canvas.drawCircle(mShowMagnifierX - nRadius, mShowMagnifierY - nMarginTop, mMagnifierRadius, mPaintShadow);
                Log.i("MagnifierLayout", String.format("cx:%f  cy:%f", mShowMagnifierX - nRadius, mShowMagnifierY - nMarginTop));
                canvas.save();
                mPath.reset();
                mPath.addCircle(mShowMagnifierX - nRadius, mShowMagnifierY - nMarginTop, mMagnifierRadius, Path.Direction.CW);
                canvas.clipPath(mPath);
                this.getBackground().draw(canvas);

                float width = mMagnifierRadius * 2 / mScaleRate;
                // Crop is centered on the finger. Example: radius 130, rate 2, touch (400, 600)
                // gives width 130, x 335, y 535.
                int x = Math.max((int) (mShowMagnifierX - mMagnifierRadius - width / 2), 0);
                int y = Math.min(Math.max((int) (mShowMagnifierY + mMagnifierRadius - width / 2), 0), mBitmap.getHeight());
                int cropWidth;
                // Trims the crop at the right and bottom edges so it stays inside the snapshot.
                if (x + width > mBitmap.getWidth()) {
                    cropWidth = mBitmap.getWidth() - x;
                } else {
                    cropWidth = (int) width;
                }
                int cropHeight;
                if (y + width > mBitmap.getHeight()) {
                    cropHeight = mBitmap.getHeight() - y;
                } else {
                    cropHeight = (int) width;
                }
                // A position at or past the right or bottom edge leaves nothing to crop; the
                // snapshot is already drawn.
                if (cropWidth <= 0 || cropHeight <= 0) {
                    canvas.restore();
                    return;
                }
                mBitmap = Bitmap.createBitmap(mBitmap, x, y, cropWidth, cropHeight);
                mBitmap = Bitmap.createScaledBitmap(mBitmap, (int) (mBitmap.getWidth() * mScaleRate), (int) (mBitmap.getHeight() * mScaleRate), true);
                // Centers the scaled patch on the circle: in the example it spans x 270 to 530
                // around 400.
                canvas.drawBitmap(mBitmap, mShowMagnifierX - mMagnifierRadius - nRadius, mShowMagnifierY - mMagnifierRadius - nMarginTop, mPaintBitmap);
                canvas.restore();
                // Each magnified frame allocates new bitmaps, so the scaled copy is freed here.
                mBitmap.recycle();
                mBitmap = null;
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        } else {
            super.dispatchDraw(canvas);
        }

    }
}
