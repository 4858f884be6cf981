// Stand-in for the Doodle library (not served here): shows the bitmap scaled to fit and keeps the drawn items, rendered at image resolution.
package cn.hzw.doodle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cn.hzw.doodle.core.IDoodle;
import cn.hzw.doodle.core.IDoodleColor;
import cn.hzw.doodle.core.IDoodleItem;
import cn.hzw.doodle.core.IDoodlePen;
import cn.hzw.doodle.core.IDoodleSelectableItem;
import cn.hzw.doodle.core.IDoodleShape;

public class DoodleView extends FrameLayout implements IDoodle {

    public DoodleOnTouchGestureListener mDoodleOnTouchGestureListener;

    private final Bitmap mBitmap;
    private final Bitmap mCache;
    private final Canvas mCacheCanvas;
    private final IDoodleListener mListener;
    private final List<IDoodleItem> mItems = new ArrayList<>();
    private final List<IDoodleItem> mRedoItems = new ArrayList<>();
    private final Paint mSrcPaint = new Paint();
    private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private DoodleTouchDetector mTouchDetector;
    DoodlePath mDrawing;

    private IDoodlePen mPen = DoodlePen.BRUSH;
    private IDoodleShape mShape = DoodleShape.HAND_WRITE;
    private IDoodleColor mColor = new DoodleColor(Color.RED);
    private float mSize;
    private int mAlphaMark;
    private float mFitScale, mOffX, mOffY, mScale = 1, mTransX, mTransY;
    private float mMinScale = 0.25f, mMaxScale = 5, mZoomerScale, mTouchX, mTouchY;
    private boolean mReady, mDrawableOutside, mEditMode, mZoomerEnabled;

    /**
     * The optimizeDrawing argument is ignored in this stub, and items are always drawn into the
     * cached bitmap; in Doodle this flag changes how drawing is done.
     */
    public DoodleView(Context context, Bitmap bitmap, boolean optimizeDrawing, IDoodleListener listener) {
        super(context);
        setWillNotDraw(false);
        mBitmap = bitmap;
        mCache = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        mCacheCanvas = new Canvas(mCache);
        mListener = listener;
        mSrcPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setColor(0xFF287EE5);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mFitScale = Math.min(w / (float) mBitmap.getWidth(), h / (float) mBitmap.getHeight());
        mOffX = (w - mBitmap.getWidth() * mFitScale) / 2;
        mOffY = (h - mBitmap.getHeight() * mFitScale) / 2;
        if (!mReady && w > 0 && h > 0) {
            mReady = true;
            if (mSize <= 0) {
                mSize = 6 * getUnitSize();
            }
            mListener.onReady(this);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawDoodle(canvas);
        if (mZoomerEnabled && mZoomerScale > 0 && mDrawing != null) {
            float r = Math.min(getWidth(), getHeight()) / 6f;
            Path circle = new Path();
            circle.addCircle(r, r, r, Path.Direction.CW);
            canvas.save();
            canvas.clipPath(circle);
            canvas.translate(r - mTouchX * mZoomerScale, r - mTouchY * mZoomerScale);
            canvas.scale(mZoomerScale, mZoomerScale);
            drawDoodle(canvas);
            canvas.restore();
            mFramePaint.setStrokeWidth(2);
            canvas.drawCircle(r, r, r, mFramePaint);
        }
    }

    private void drawDoodle(Canvas canvas) {
        float scale = mFitScale * mScale;
        canvas.save();
        canvas.translate(mOffX + mTransX, mOffY + mTransY);
        canvas.scale(scale, scale);
        if (!mDrawableOutside) {
            canvas.clipRect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        }
        boolean layer = mDrawing != null && mDrawing.getPen() == DoodlePen.ERASER;
        if (layer) {
            canvas.saveLayer(null, null);
        }
        canvas.drawBitmap(mCache, 0, 0, null);
        if (mDrawing != null) {
            mDrawing.draw(canvas);
        }
        if (layer) {
            canvas.restore();
        }
        IDoodleSelectableItem selected = mTouchDetector == null ? null : mTouchDetector.mListener.getSelectedItem();
        if (selected != null) {
            mFramePaint.setStrokeWidth(2 / scale);
            canvas.drawRect(selected.getBounds(), mFramePaint);
        }
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mTouchX = event.getX();
        mTouchY = event.getY();
        return mTouchDetector != null ? mTouchDetector.onTouchEvent(event) : super.onTouchEvent(event);
    }

    public void setDefaultTouchDetector(DoodleTouchDetector touchDetector) {
        mTouchDetector = touchDetector;
    }

    float toBitmapX(float x) {
        return (x - mOffX - mTransX) / (mFitScale * mScale);
    }

    float toBitmapY(float y) {
        return (y - mOffY - mTransY) / (mFitScale * mScale);
    }

    void moveAndScale(float fromX, float fromY, float toX, float toY, float factor) {
        float x = toBitmapX(fromX), y = toBitmapY(fromY);
        mScale = Math.max(mMinScale, Math.min(mMaxScale, mScale * factor));
        mTransX = toX - mOffX - x * mFitScale * mScale;
        mTransY = toY - mOffY - y * mFitScale * mScale;
        invalidate();
    }

    void center() {
        mScale = 1;
        mTransX = mTransY = 0;
        invalidate();
    }

    void startDrawing(DoodlePath path) {
        mDrawing = path;
        DoodlePath.sDrawingView = this;
        invalidate();
    }

    void endDrawing(boolean keep) {
        DoodlePath path = mDrawing;
        mDrawing = null;
        DoodlePath.sDrawingView = null;
        if (keep && path != null) {
            addItem(path);
        }
        invalidate();
    }

    public void setEditMode(boolean editMode) {
        mEditMode = editMode;
        invalidate();
    }

    public boolean isEditMode() {
        return mEditMode;
    }

    public void enableZoomer(boolean enable) {
        mZoomerEnabled = enable;
    }

    public int getRedoItemCount() {
        return mRedoItems.size();
    }

    public Rect getValidateRect() {
        int w = mBitmap.getWidth(), h = mBitmap.getHeight();
        int[] drawn = new int[w], source = new int[w];
        Rect rect = new Rect();
        for (int y = 0; y < h; y++) {
            mCache.getPixels(drawn, 0, w, 0, y, w, 1);
            mBitmap.getPixels(source, 0, w, 0, y, w, 1);
            int first = -1, last = -1;
            for (int x = 0; x < w; x++) {
                if (drawn[x] != source[x]) {
                    if (first < 0) {
                        first = x;
                    }
                    last = x;
                }
            }
            if (first >= 0) {
                rect.union(first, y, last + 1, y + 1);
            }
        }
        return rect;
    }

    public void resetAllItemColor() {
        for (IDoodleItem item : mItems) {
            item.setColor(mColor.copy());
        }
        refresh();
    }

    @Override
    public Bitmap getBitmap() {
        return mBitmap;
    }

    @Override
    public float getUnitSize() {
        return mFitScale > 0 ? getResources().getDisplayMetrics().density / mFitScale : 1;
    }

    @Override
    public void setSize(float size) {
        mSize = size;
    }

    @Override
    public float getSize() {
        return mSize;
    }

    @Override
    public void setPen(IDoodlePen pen) {
        mPen = pen;
    }

    @Override
    public IDoodlePen getPen() {
        return mPen;
    }

    @Override
    public void setShape(IDoodleShape shape) {
        mShape = shape;
    }

    @Override
    public IDoodleShape getShape() {
        return mShape;
    }

    @Override
    public void setColor(IDoodleColor color) {
        mColor = color;
    }

    @Override
    public IDoodleColor getColor() {
        return mColor;
    }

    @Override
    public void setZoomerScale(float scale) {
        mZoomerScale = scale;
    }

    @Override
    public void setIsDrawableOutside(boolean isDrawableOutside) {
        mDrawableOutside = isDrawableOutside;
        invalidate();
    }

    @Override
    public boolean isDrawableOutside() {
        return mDrawableOutside;
    }

    @Override
    public void setDoodleMinScale(float minScale) {
        mMinScale = minScale;
    }

    @Override
    public void setDoodleMaxScale(float maxScale) {
        mMaxScale = maxScale;
    }

    @Override
    public void addItem(IDoodleItem item) {
        mItems.add(item);
        mRedoItems.clear();
        item.draw(mCacheCanvas);
        invalidate();
    }

    @Override
    public List<IDoodleItem> getAllItem() {
        return Collections.unmodifiableList(mItems);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public boolean undo() {
        if (mItems.isEmpty()) {
            return false;
        }
        mRedoItems.add(mItems.remove(mItems.size() - 1));
        refresh();
        return true;
    }

    @Override
    public boolean redo(int step) {
        int count = Math.min(step, mRedoItems.size());
        for (int i = 0; i < count; i++) {
            mItems.add(mRedoItems.remove(mRedoItems.size() - 1));
        }
        refresh();
        return count > 0;
    }

    @Override
    public void clear() {
        mItems.clear();
        mRedoItems.clear();
        refresh();
    }

    @Override
    public void refresh() {
        mCacheCanvas.drawBitmap(mBitmap, 0, 0, mSrcPaint);
        for (IDoodleItem item : mItems) {
            item.draw(mCacheCanvas);
        }
        invalidate();
    }

    @Override
    public void save() {
        mListener.onSaved(this, mCache.copy(Bitmap.Config.ARGB_8888, true), this::postInvalidate);
    }

    @Override
    public int getAlphaMark() {
        return mAlphaMark;
    }

    @Override
    public void setAlphaMark(int alpha) {
        mAlphaMark = alpha;
    }
}
