// Stand-in for PhotoEditor (not served here): applies colour filters and brush strokes to the view's source and saves the result.
package ja.burhanrashid52.photoeditor2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.io.FileOutputStream;

public class PhotoEditor {
    private final PhotoEditorView mView;

    private PhotoEditor(Builder builder) {
        mView = builder.mView;
    }

    public void setBrushSize(float size) {
        mView.mBrush.setStrokeWidth(size);
    }

    public void setBrushDrawingMode(boolean brushDrawing) {
        mView.mBrushDrawing = brushDrawing;
    }

    public void setFilterEffect(PhotoFilter filter) {
        mView.getSource().setColorFilter(filter.colorFilter());
    }

    public void clearAllViews() {
        mView.mStrokes.clear();
        mView.invalidate();
    }

    public boolean undo() {
        if (mView.mStrokes.isEmpty()) {
            return false;
        }
        mView.mStrokes.remove(mView.mStrokes.size() - 1);
        mView.invalidate();
        return true;
    }

    /** Writes the source bitmap with its filter and strokes (PNG for a .png path, else JPEG), then reports on this thread. */
    public void saveAsFile(String imagePath, OnSaveListener listener) {
        ImageView source = mView.getSource();
        try (FileOutputStream out = new FileOutputStream(imagePath)) {
            Bitmap bitmap = ((BitmapDrawable) source.getDrawable()).getBitmap();
            Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            paint.setColorFilter(source.getColorFilter());
            canvas.drawBitmap(bitmap, 0, 0, paint);
            Matrix toBitmap = new Matrix();
            source.getImageMatrix().invert(toBitmap);
            toBitmap.preTranslate(-source.getLeft() - source.getPaddingLeft(), -source.getTop() - source.getPaddingTop());
            canvas.concat(toBitmap);
            for (Path stroke : mView.mStrokes) {
                canvas.drawPath(stroke, mView.mBrush);
            }
            result.compress(imagePath.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG
                    : Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            listener.onFailure(e);
            return;
        }
        listener.onSuccess(imagePath);
    }

    public interface OnSaveListener {
        void onSuccess(String imagePath);

        void onFailure(Exception exception);
    }

    public static class Builder {
        private final PhotoEditorView mView;
        private boolean mPinchTextScalable;

        public Builder(Context context, PhotoEditorView view) {
            mView = view;
        }

        public Builder setPinchTextScalable(boolean pinchTextScalable) {
            mPinchTextScalable = pinchTextScalable;
            return this;
        }

        public PhotoEditor build() {
            return new PhotoEditor(this);
        }
    }
}
