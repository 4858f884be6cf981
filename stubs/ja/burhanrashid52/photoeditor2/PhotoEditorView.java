// Stand-in for PhotoEditor (not served here): the source image with the brush strokes drawn over it.
package ja.burhanrashid52.photoeditor2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class PhotoEditorView extends RelativeLayout {
    final List<Path> mStrokes = new ArrayList<>();
    final Paint mBrush = new Paint(Paint.ANTI_ALIAS_FLAG);
    boolean mBrushDrawing;
    private final ImageView mSource;

    public PhotoEditorView(Context context) {
        this(context, null);
    }

    public PhotoEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSource = new ImageView(context);
        mSource.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(mSource, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mBrush.setStyle(Paint.Style.STROKE);
        mBrush.setStrokeCap(Paint.Cap.ROUND);
        mBrush.setStrokeJoin(Paint.Join.ROUND);
    }

    public ImageView getSource() {
        return mSource;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mBrushDrawing) {
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mStrokes.add(new Path());
            mStrokes.get(mStrokes.size() - 1).moveTo(event.getX(), event.getY());
        } else if (!mStrokes.isEmpty()) {
            mStrokes.get(mStrokes.size() - 1).lineTo(event.getX(), event.getY());
        }
        invalidate();
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        for (Path stroke : mStrokes) {
            canvas.drawPath(stroke, mBrush);
        }
    }
}
