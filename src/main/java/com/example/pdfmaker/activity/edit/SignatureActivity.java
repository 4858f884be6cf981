/*
 * Lets the user draw a signature, choose its pen color, clear it and save it as a PNG whose path
 * goes back to the calling activity. Once the container has been laid out, initDoodle builds a
 * DoodleView wrapper over a transparent bitmap the size of the container. The wrapper's touch
 * override sets mIsDoodle and hides the placeholder. That flag gates the OK button and the discard
 * prompt on back. On save, onSaved crops the bitmap to the drawn area, writes it to the signature
 * folder and finishes with the file path as the result.
 */
package com.example.pdfmaker.activity.edit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import cn.forward.androids.utils.Util;
import cn.hzw.doodle.DoodleColor;
import cn.hzw.doodle.DoodleOnTouchGestureListener;
import cn.hzw.doodle.DoodlePen;
import cn.hzw.doodle.DoodleShape;
import cn.hzw.doodle.DoodleTouchDetector;
import cn.hzw.doodle.DoodleView;
import cn.hzw.doodle.IDoodleListener;
import cn.hzw.doodle.core.IDoodle;
import cn.hzw.doodle.core.IDoodleSelectableItem;

import com.example.pdfmaker.R;
import com.example.pdfmaker.base.BaseFragmentActivity;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.PathUtils;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.view.BaseDialogView;
import com.example.pdfmaker.view.ViewUtils;
import com.example.pdfmaker.vo.ConstValue;

import java.io.File;
import java.io.FileOutputStream;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_signature)
public class SignatureActivity extends BaseFragmentActivity {

    @ViewInject(R.id.doodle_container)
    private FrameLayout doodle_container;
    @ViewInject(R.id.ll_color_container)
    LinearLayout ll_color_container;
    @ViewInject(R.id.btn_clear)
    Button btn_clear;
    @ViewInject(R.id.cv_ok)
    CardView cv_ok;
    @ViewInject(R.id.tv_place_holder)
    TextView tv_place_holder;

    /**
     * Both this field and mDoodleView are assigned the same wrapper object in initDoodle and stay
     * null until that posted call runs.
     */
    private IDoodle mDoodle; // doodle是这样类型的一个东西...
    private DoodleView mDoodleView; // doodle就是DoodleView！
    private DoodleOnTouchGestureListener mTouchGestureListener;
    /**
     * Set by every touch dispatched to the wrapper and reset by the clear button. It decides
     * whether OK saves and whether back asks for confirmation.
     */
    private boolean mIsDoodle;//是否涂鸦

    /**
     * Result extra key whose value is the absolute path of the saved PNG.
     */
    public final static String KEY_IMAGE_PATH = "KEY_IMAGE_PATH";
    public static String KEY_SIGNATURE_DATA = "KEY_SIGNATURE_DATA";

    /**
     * The Context is cast to Activity, so callers must pass an Activity. The path comes back in
     * its onActivityResult under ConstValue.RQ_SIGNATURE.
     */
    public static void navThis(Context ctx) {
        Intent it = new Intent(ctx, SignatureActivity.class);
        ((Activity) ctx).startActivityForResult(it, ConstValue.RQ_SIGNATURE);
    }

    @Override
    public void onBaseCreate() {

    }

    @Override
    public void initControl() {
        FirebaseUtils.logEventScanner("HANDWRITTENSIGN_DISPLAY");
        setStatusTitle(getResources().getString(R.string.draw_your_signature));
        // Posting defers setup until the container is laid out, because createEmptyBitmap reads
        // doodle_container.getHeight().
        doodle_container.post(() -> initDoodle());
        // Each swatch child is expected to be a LinearLayout wrapping a CardView, which is what
        // the listener casts it to.
        for (int i = 0; i < ll_color_container.getChildCount(); i++) {
            ll_color_container.getChildAt(i).setOnClickListener(cv_color_selected());
        }
        btn_clear.setOnClickListener(v -> {
            FirebaseUtils.logEventScanner("HANDWRITTENSIGN_CLEAR_TAP");
            mIsDoodle = false;
            mDoodle.clear();
            tv_place_holder.setVisibility(View.VISIBLE);
        });
        cv_ok.setOnClickListener(v -> {
            FirebaseUtils.logEventScanner("HANDWRITTENSIGN_NEXT_TAP");
            if (!mIsDoodle) {
                Utility.toastMakeError(mCtx, "Please sign on the screen");
                return;
            }
            // save hands the rendered bitmap to onSaved below, which does the cropping, writing
            // and finishing.
            mDoodle.save();
        });
    }

    @Override
    public void initData() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The prompt appears on every resume for as long as the stored flag reads false.
        if (!SpUtils.getSignaturePrompt()) {
            ViewUtils.showSignaturePrompt(mCtx);
        }
    }

    @Override
    public void onBackPressed() {
        // Routes the hardware back key through the same discard check as the on-screen back.
        onBackClick(null);
        logDeviceBack();
    }

    private void initDoodle() {
        Bitmap bmp = createEmptyBitmap();
        // The container height is set to the bitmap height, which was itself taken from the
        // container, so the canvas fills it one to one.
        doodle_container.getLayoutParams().height = bmp.getHeight();
        mDoodleView = new DoodleViewWrapper(mCtx, bmp, true, new IDoodleListener() {
            @Override
            public void onSaved(IDoodle doodle, Bitmap bitmap, Runnable callback) {
                // The valid rect bounds the strokes. Width and height are clamped so the crop
                // stays inside the bitmap. For example, with a bitmap 1080 wide and a rect from
                // 1000 to 1100, w goes from 100 to 80.
                Rect rect = mDoodleView.getValidateRect();
                int w = rect.right - rect.left;
                int h = rect.bottom - rect.top;
                if (w > bitmap.getWidth() - rect.left) {
                    w = bitmap.getWidth() - rect.left;
                }
                if (h > bitmap.getHeight() - rect.top) {
                    h = bitmap.getHeight() - rect.top;
                }
                // A zero-area crop finishes without setResult, so the caller receives
                // RESULT_CANCELED.
                if (h == 0 || w == 0) {
                    finish();
                    return;
                } //没涂点东西
                Bitmap bitmapTrim = Bitmap.createBitmap(bitmap, rect.left, rect.top, w, h);
                File sdDir = new File(PathUtils.getImageSignRootPath());
                // The file name is the current time in milliseconds. The folder is created before
                // the stream is opened.
                File dest = new File(sdDir, System.currentTimeMillis() + ".png");
                sdDir.mkdirs();
                FileOutputStream outputStream = null;
                // On failure the user sees a toast and the screen stays open. The finally block
                // closes the stream and runs the library callback in both cases.
                try {
                    outputStream = new FileOutputStream(dest);
                    bitmapTrim.compress(Bitmap.CompressFormat.PNG, ConstValue.BITMAP_COMPRESS_QUALITY, outputStream);
                    Intent it = new Intent();
                    it.putExtra(KEY_IMAGE_PATH, dest.getAbsolutePath());
                    setResult(Activity.RESULT_OK, it);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                    Utility.toastMakeError(mCtx, "Failed to save the signature, please try again");
                } finally {
                    Util.closeQuietly(outputStream);
                    callback.run();
                }
            }

            @Override
            public void onReady(IDoodle doodle) {
                // Sets a 3dp brush converted to pixels, freehand shape and black ink, matching the
                // default swatch.
                mDoodle.setSize(Utility.dip2px(mCtx, 3)); // 画笔大小 是按比例还是按像素?
                mDoodle.setPen(DoodlePen.BRUSH); // 画笔样式
                mDoodle.setShape(DoodleShape.HAND_WRITE);
                mDoodle.setColor(new DoodleColor(Color.BLACK));
            }
        });

        mDoodle = mDoodleView;

        // 设置doodle可用
        mTouchGestureListener = new DoodleOnTouchGestureListener(mDoodleView, new DoodleOnTouchGestureListener.ISelectionListener() {
            @Override
            public void onCreateSelectableItem(IDoodle doodle, float x, float y) {

            }

            @Override
            public void onSelectedItem(IDoodle doodle, IDoodleSelectableItem selectableItem, boolean selected) {

            }
        });
        DoodleTouchDetector detector = new DoodleTouchDetector(getApplicationContext(), mTouchGestureListener);
        mDoodleView.setDefaultTouchDetector(detector);//涂鸦的事件监听
        mDoodleView.setIsDrawableOutside(false);//不允许画到外面
        // -1 is MATCH_PARENT for both width and height.
        doodle_container.addView(mDoodleView, -1, -1);
    }

    /**
     * Highlights the tapped swatch and logs an event chosen by its tag. It then uses the card's
     * background color as the pen color and recolors strokes already drawn via resetAllItemColor.
     */
    private View.OnClickListener cv_color_selected() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                normalColorView();
                ((LinearLayout) v).setBackground(getDrawableByRsid(R.drawable.shape_blue_circle));
                CardView cv = (CardView) ((LinearLayout) v).getChildAt(0);
                String tag = Utility.getSafeString(cv.getTag());
                if ("#000000".equals(tag)) {
                    FirebaseUtils.logEventScanner("HANDWRITTENSIGN_BLACK_TAP");
                } else if ("#297EE6".equals(tag)) {
                    FirebaseUtils.logEventScanner("HANDWRITTENSIGN_BLUE_TAP");
                } else if ("#FA4A4A".equals(tag)) {
                    FirebaseUtils.logEventScanner("HANDWRITTENSIGN_RED_TAP");
                }
                // The pen color comes from the card itself; the tag only selects which analytics
                // event is logged.
                int color = cv.getCardBackgroundColor().getDefaultColor();
                mDoodleView.setColor(new DoodleColor(color));
                mDoodleView.resetAllItemColor();
            }
        };
    }

    /**
     * Removes the highlight from every swatch by giving each a transparent background.
     */
    private void normalColorView() {
        for (int i = 0; i < ll_color_container.getChildCount(); i++) {
            ((LinearLayout) ll_color_container.getChildAt(i)).setBackgroundColor(0x00000000);
        }
    }

    /**
     * Width is the screen width and height the container height. The int array is all zeros, so
     * every ARGB pixel is fully transparent. For example, 1080 by 600 allocates 648000 ints.
     */
    private Bitmap createEmptyBitmap() {
        int heightPixels = mCtx.getResources().getDisplayMetrics().heightPixels;
        int height = doodle_container.getHeight();
        int widthPixels = mCtx.getResources().getDisplayMetrics().widthPixels;
        int[] data = new int[widthPixels * height];
        return Bitmap.createBitmap(data, widthPixels, height, Bitmap.Config.ARGB_8888);
    }

    @Override
    public void onBackClick(View v) {
        FirebaseUtils.logEventScanner("HANDWRITTENSIGN_EXIT_TAP");
        // Only after drawing does back ask for confirmation. Confirming finishes without a result,
        // and cancelling keeps the screen open.
        if (mIsDoodle) {
            ViewUtils.showSignatureDiscard(mCtx, new BaseDialogView.IOnClickedCallback() {
                @Override
                public void onOk() {
                    finish();
                }

                @Override
                public void onCancel() {

                }
            });
        } else {
            super.onBackClick(v);
        }
    }

    /**
     * Ensures the write event is logged only on the first touch in this activity instance.
     */
    boolean mIsRecorded = false;

    class DoodleViewWrapper extends DoodleView {

        public DoodleViewWrapper(Context context, Bitmap bitmapIn, boolean onlyDrawGraph, IDoodleListener mDoodleListener) {
            super(context, bitmapIn, onlyDrawGraph, mDoodleListener);
        }

        /**
         * Every touch event, moves included, marks the signature as drawn and hides the
         * placeholder before the view handles it.
         */
        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            if (!mIsRecorded) {
                FirebaseUtils.logEventScanner("HANDWRITTENSIGN_SIGNATURE_WRITE");
            }
            mIsRecorded = true;
            mIsDoodle = true;
            tv_place_holder.setVisibility(View.INVISIBLE);
            return super.dispatchTouchEvent(event);
        }
    }
}
