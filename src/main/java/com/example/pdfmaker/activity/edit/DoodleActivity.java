/*
 * Hosts an image editor in which the user draws over one page, or over each page of a list, and
 * then saves the result as a new image. Each page's ImageFile caches its own DoodleView in
 * objNoSerializabled, so moving between pages with the arrow buttons swaps the view in the frame
 * and keeps earlier strokes. The last chosen pen, shape, color and size live in activity fields
 * and are applied again to every view created or reused, so a tool choice carries over from page
 * to page. The inner DoodleViewWrapper keeps the tool buttons, size seek bar, color swatch and
 * undo/redo icons matching the view's state. Tapping OK saves a single page through a progress
 * dialog and returns its path; in list mode it saves every cached view on a thread pool and
 * finishes once the last save is counted.
 */
package com.example.pdfmaker.activity.edit;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import cn.forward.androids.utils.ImageUtils;
import cn.forward.androids.utils.LogUtil;
import cn.forward.androids.utils.Util;
import cn.hzw.doodle.DoodleBitmap;
import cn.hzw.doodle.DoodleColor;
import cn.hzw.doodle.DoodleOnTouchGestureListener;
import cn.hzw.doodle.DoodleParams;
import cn.hzw.doodle.DoodlePath;
import cn.hzw.doodle.DoodlePen;
import cn.hzw.doodle.DoodleShape;
import cn.hzw.doodle.DoodleText;
import cn.hzw.doodle.DoodleTouchDetector;
import cn.hzw.doodle.DoodleView;
import cn.hzw.doodle.IDoodleListener;
import cn.hzw.doodle.core.IDoodle;
import cn.hzw.doodle.core.IDoodleColor;
import cn.hzw.doodle.core.IDoodleItem;
import cn.hzw.doodle.core.IDoodleItemListener;
import cn.hzw.doodle.core.IDoodlePen;
import cn.hzw.doodle.core.IDoodleSelectableItem;
import cn.hzw.doodle.core.IDoodleShape;
import cn.hzw.doodle.dialog.DialogController;
import cn.hzw.doodle.imagepicker.ImageSelectorView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.base.BaseFragmentActivity;
import com.example.pdfmaker.base.ProgressDlg;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.PathUtils;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.utils.ThreadPoolUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.view.BaseDialogView;
import com.example.pdfmaker.view.DialogColorChoose;
import com.example.pdfmaker.view.ViewUtils;
import com.example.pdfmaker.view.extend.SeekbarExtend;
import com.example.pdfmaker.view.helper.ColorHelper;
import com.example.pdfmaker.vo.ConstValue;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_doodle)
public class DoodleActivity extends BaseFragmentActivity {

    /**
     * Default sizes in doodle units; onReady multiplies each one by the view's unit size to seed
     * mPenSizeMap, for example a unit size of 1.5 gives the mosaic pen a starting size of 30.
     */
    public final static int DEFAULT_MOSAIC_SIZE = 20;
    public final static int DEFAULT_COPY_SIZE = 20;
    public final static int DEFAULT_TEXT_SIZE = 18;
    public final static int DEFAULT_BITMAP_SIZE = 80;

    /**
     * Editing mode carried in DoodleParams.mDoodleType; it decides which tool button is hidden,
     * which palette initData loads and which analytics event names are logged.
     */
    public final static int DOODLE_TYPE_DOODLE = 1;
    public final static int DOODLE_TYPE_INNOTATE = 2;

    /**
     * Intent and Bundle key for the DoodleParams parcelable, used both by the starters and by the
     * saved instance state.
     */
    public final static String KEY_PARAMS = "key_doodle_params";
    /**
     * Result extra holding the absolute path of the saved image in single-page mode.
     */
    public final static String KEY_IMAGE_PATH = "key_image_path";
    /**
     * Result code set when the doodle view reports an error through its listener.
     */
    public final static int RESULT_ERROR = -111;

    public static final String TAG = "Doodle";

    /**
     * Tool buttons that onClick highlights with a blue circle after resetUnChecked has turned all
     * four gray; btn_fill_rect is hidden in annotate mode and btn_pen_mark in doodle mode.
     */
    @ViewInject(R.id.btn_fill_rect) ImageView btn_fill_rect;
    @ViewInject(R.id.btn_pen_eraser) ImageView btn_pen_eraser;
    @ViewInject(R.id.btn_pen_hand) ImageView btn_pen_hand;
    @ViewInject(R.id.btn_pen_mark) ImageView btn_pen_mark;
    @ViewInject(R.id.cv_ok) CardView cv_ok;
    @ViewInject(R.id.img_bursh) ImageView img_bursh;
    /**
     * Round brush-size preview floating over the doodle view; the seek bar listener resizes and
     * shows it while the user drags, and it is hidden again when tracking stops.
     */
    @ViewInject(R.id.ll_brush) LinearLayout ll_brush;
    @ViewInject(R.id.ll_color_container) LinearLayout ll_color_container;
    @ViewInject(R.id.ll_page_swiper_container) LinearLayout ll_page_swiper_container;
    @ViewInject(R.id.tv_color) TextView tv_color;

    /**
     * Same object as mDoodleView, seen through the IDoodle interface; both are replaced whenever
     * createDoodleView switches to another page's view.
     */
    private IDoodle mDoodle;
    private FrameLayout mFrameLayout;
    private DoodleParams mDoodleParams;
    private DoodleView mDoodleView;
    /**
     * Gesture listener belonging to the current view; it is stored on the view as well, so a
     * reused view keeps its own selection listener.
     */
    private DoodleOnTouchGestureListener mTouchGestureListener;

    private TextView mItemScaleTextView;
    private View mSettingsPanel;
    private TextView mPaintSizeView;
    private View mPenContainer;
    private View mSizeContainer;
    private View mMosaicMenu;
    private ImageView mBtnUndo;
    private ImageView mRedoBtn;
    private View mBtnColor;
    private View mColorContainer;
    private View mEditBtn;
    private SeekbarExtend mEditSizeSeekBar;

    /**
     * Both runnables have empty bodies; createDoodleText only removes pending posts of the hide
     * runnable from the settings panel.
     */
    private Runnable mHideDelayRunnable;
    private Runnable mShowDelayRunnable;
    private AlphaAnimation mViewHideAnimation;
    private AlphaAnimation mViewShowAnimation;
    private ImageFile mImageFile;
    private View mSelectedEditContainer;

    /**
     * Mosaic strength last applied; a value of zero or below makes setPen press the middle mosaic
     * level button instead of reusing a level.
     */
    private int mMosaicLevel = -1;

    ColorHelper mColorHelper;
    private ValueAnimator mRotateAnimator;

    ArrayList<DoodleView> mArrayDoodleView = new ArrayList<>();

    /**
     * Starts the editor on one image; with no "arrayImages" extra, refreshNumber takes the
     * single-page path and saving returns the file path through KEY_IMAGE_PATH.
     */
    public static void startActivityForResult(Activity activity, DoodleParams params, ImageFile imgFile, int req) {
        Intent i = new Intent(activity, DoodleActivity.class);
        i.putExtra(KEY_PARAMS, params);
        i.putExtra("imageFile", imgFile);
        activity.startActivityForResult(i, req);
    }

    /**
     * Starts the editor on a list of pages; the page arrows and counter are shown, and saving
     * writes every edited page before updating the PDF record.
     */
    public static void startActivityForResult(Activity activity, DoodleParams params, ArrayList<ImageFile> arrayImgFile, int req) {
        Intent i = new Intent(activity, DoodleActivity.class);
        i.putExtra(KEY_PARAMS, params);
        i.putExtra("arrayImages", arrayImgFile);
        activity.startActivityForResult(i, req);
    }

    /**
     * Only the parameters are kept across recreation; drawn strokes are not put in the bundle.
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_PARAMS, mDoodleParams);
    }

    /**
     * Restored params are used by initControl, which reads the intent extra only when
     * mDoodleParams is still null.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onRestoreInstanceState(savedInstanceState, persistentState);
        mDoodleParams = savedInstanceState.getParcelable(KEY_PARAMS);
    }

    /**
     * Reads both possible extras; exactly one of them is expected to be set, depending on which
     * starter was used.
     */
    @Override
    public void onBaseCreate() {
        mImageFile = (ImageFile) getIntent().getSerializableExtra("imageFile");
        mArrayImageFiles = (ArrayList) getIntent().getSerializableExtra("arrayImages");

    }

    /**
     * Ordering matters here: the params must be known before the first view is built, and
     * refreshNumber must run before initView so that initView's touch listener finds a view to
     * attach to.
     */
    @Override
    public void initControl() {

        // In list mode the first page becomes the current one and the page switcher is shown; an
        // empty list leaves mImageFile as it came from the intent.
        if (mArrayImageFiles != null) {
            if (mArrayImageFiles.size() > 0){
                mImageFile = mArrayImageFiles.get(0);
            }
            ll_page_swiper_container.setVisibility(View.VISIBLE);
        }



        if (mDoodleParams == null){
            mDoodleParams = getIntent().getExtras().getParcelable(KEY_PARAMS);
        }
        // Without parameters the editor cannot size or configure the view, so the activity closes
        // before anything is built.
        if (mDoodleParams == null) {
            LogUtil.e("TAG", "mDoodleParams is null!");
            finish();
            return;
        }


        if (mDoodleParams.mDoodleType == DOODLE_TYPE_DOODLE){
            FirebaseUtils.logEventScanner("SMUDGE_DISPLAY");

            btn_pen_mark.setVisibility(View.GONE);
        }
        else if (mDoodleParams.mDoodleType == DOODLE_TYPE_INNOTATE){
            FirebaseUtils.logEventScanner("ANNOTATE_DISPLAY");

            btn_fill_rect.setVisibility(View.GONE);
        }

        // Full-screen mode is requested through the window flags.
        if (mDoodleParams.mIsFullScreen) {
            // 全屏
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        mFrameLayout = (FrameLayout) findViewById(R.id.doodle_container);


        // Left arrow does nothing on the first page; otherwise it steps back one page and rebuilds
        // or reuses that page's view.
        img_page_left.setOnClickListener(view -> {
            if (nCurrentNumber == 0) return;

            nCurrentNumber --;

            mImageFile = mArrayImageFiles.get(nCurrentNumber);

            refreshNumber();

        });
        // Right arrow stops on the last page; refreshNumber picks the new mImageFile from
        // nCurrentNumber.
        img_page_right.setOnClickListener(view -> {
            if (nCurrentNumber == mArrayImageFiles.size() - 1) return;

            nCurrentNumber ++;

            refreshNumber();

        });

        refreshNumber();

        initView();
    }

    /**
     * Builds the palette; doodle mode gets three fixed swatches, while annotate mode gets fixed
     * colors, saved custom colors and a gradient entry that opens the color picker.
     */
    @Override
    public void initData() {


        mColorHelper = new ColorHelper(this);
        String[] colors = new String[] {"#ffffff", "#000000", "#808080"};

        if (mDoodleParams.mDoodleType == DOODLE_TYPE_INNOTATE)
            colors = getInnoColor();


        initColorHelper(colors, 0);


        // When the view already exists the first palette entry becomes the drawing color;
        // otherwise onReady applies it once the view is ready.
        if (mDoodle != null)
            mDoodle.setColor(new DoodleColor(Color.parseColor(mColorHelper.getFirstHexColor())));
    }

    public int getDoodleTypeDoodle (){
        return mDoodleParams.mDoodleType;
    }


    /**
     * Builds or reuses the DoodleView for mImageFile, wires its gesture listener, places it in the
     * frame and applies the tool settings remembered from earlier pages. When the filtered bitmap
     * cannot be loaded it shows an error toast and leaves the current view in place.
     */
    private void createDoodleView(){

        Bitmap b = mImageFile.getFilterBitmap(mCtx);

        if (b == null) {
            Utility.toastMakeError(mCtx, getResources().getString(R.string.oper_err));
            return ;
        }

        // A page that was shown before already owns a view, which carries its strokes and undo
        // history, so that view is reused instead of drawing on a fresh copy of the bitmap.
        if (mImageFile.objNoSerializabled != null)
        {
            mDoodleView = (DoodleView)mImageFile.objNoSerializabled;
            mDoodle = mDoodleView;
        }
        else
        {
            mDoodleView = new DoodleViewWrapper(this, b, mDoodleParams.mOptimizeDrawing, new IDoodleListener() {
                @Override
                public void onSaved(IDoodle doodle, Bitmap bitmap, Runnable runnable) {
                    // In list mode each view's save result goes to the shared multi-page counter;
                    // in single-page mode it is written through the progress dialog and returned
                    // to the caller.
                    if (mArrayImageFiles != null)
                        thread_saveMultipImage(doodle, bitmap, runnable);
                    else
                        onSaveBitmap(bitmap, runnable);

                }

                @Override
                public void onReady(IDoodle doodle) {
                    // Size starts from the unit-based parameter, for example a mPaintUnitSize of 3
                    // with a unit size of 2 gives 6; if that is not positive, the pixel size
                    // parameter is used, and the view's own size is the last fallback.
                    float unitSize = mDoodleParams.mPaintUnitSize > 0 ? mDoodleParams.mPaintUnitSize * mDoodle.getUnitSize() : 0;
                    if (unitSize <= 0) {
                        unitSize = mDoodleParams.mPaintPixelSize > 0 ? mDoodleParams.mPaintPixelSize : mDoodle.getSize();
                    }

                    // Settings remembered from earlier pages win over the defaults, so a newly
                    // opened page starts with the same tool as the previous one.
                    if (fLastFontSize > 0)
                        mDoodle.setSize(fLastFontSize);
                    else
                        mDoodle.setSize(unitSize);

                    if (mLastDoodlePen != null)
                        mDoodle.setPen(mLastDoodlePen);
                    else
                        mDoodle.setPen(DoodlePen.BRUSH);

                    if (mLastDoodleShape != null)
                        mDoodle.setShape(mLastDoodleShape);
                    else
                        mDoodle.setShape(DoodleShape.HAND_WRITE);

                    if (mLastDoodleColor != null)
                        mDoodle.setColor(mLastDoodleColor);
                    else {
                        // The params color is set first and is then replaced by the first palette
                        // color whenever initData has already created the color helper.
                        mDoodle.setColor(new DoodleColor(mDoodleParams.mPaintColor));

                        if (mColorHelper != null)
                            mDoodle.setColor(new DoodleColor(Color.parseColor(mColorHelper.getFirstHexColor())));
                    }


                    // A zoomer scale of zero or less hides the zoom button, but the value is still
                    // passed to the view.
                    if (mDoodleParams.mZoomerScale <= 0) {
                        findViewById(R.id.btn_zoomer).setVisibility(View.GONE);
                    }
                    mDoodle.setZoomerScale(mDoodleParams.mZoomerScale);
                    mTouchGestureListener.setSupportScaleItem(mDoodleParams.mSupportScaleItem);

                    // Seeds the per-pen sizes; DoodleViewWrapper.setPen saves the outgoing pen's
                    // size here and restores the incoming one's, so each pen keeps its own width.
                    mPenSizeMap.put(DoodlePen.BRUSH, mDoodle.getSize());
                    mPenSizeMap.put(DoodlePen.MOSAIC, mDoodle.getUnitSize() * DEFAULT_MOSAIC_SIZE);
                    mPenSizeMap.put(DoodlePen.COPY, mDoodle.getUnitSize() * DEFAULT_COPY_SIZE);
                    mPenSizeMap.put(DoodlePen.ERASER, mDoodle.getSize());
                    mPenSizeMap.put(DoodlePen.TEXT, mDoodle.getUnitSize() * DEFAULT_TEXT_SIZE);
                    mPenSizeMap.put(DoodlePen.BITMAP, mDoodle.getUnitSize() * DEFAULT_BITMAP_SIZE);

                }

                // A load or draw error sends RESULT_ERROR back to the caller and closes the
                // editor.
                public void onError(int i, String s) {
                    setResult(RESULT_ERROR);
                    finish();
                }
            });
            mDoodle = mDoodleView;
            // Caches the view on the page so that returning to this page reuses it, and so that
            // saving can find every edited page.
            mImageFile.objNoSerializabled = mDoodleView;

        }

        // A reused view keeps its listener, along with the pen, color and size that listener saved
        // before an item was selected.
        if (mDoodleView.mDoodleOnTouchGestureListener != null)
            mTouchGestureListener = mDoodleView.mDoodleOnTouchGestureListener;
        else {


            mTouchGestureListener = new DoodleOnTouchGestureListener(mDoodleView, new DoodleOnTouchGestureListener.ISelectionListener() {
                // Tool state in force before the first selection; each value is captured only
                // while it is null, so moving from one selected item to another keeps the original
                // values.
                IDoodlePen mLastPen = null;
                IDoodleColor mLastColor = null;
                Float mSize = null;

                IDoodleItemListener mIDoodleItemListener = new IDoodleItemListener() {
                    @Override
                    public void onPropertyChanged(int event) {
                        // Property events can arrive after deselection; with nothing selected
                        // there is no scale to show.
                        if (mTouchGestureListener.getSelectedItem() == null) {
                            return;
                        }

                        // 1: the item's scale changed
                        if (event == 1) {
                            // Scale is shown as a rounded percentage, for example 1.234 * 100 +
                            // 0.5 = 123.9, truncated to 123%.
                            mItemScaleTextView.setText((int) (mTouchGestureListener.getSelectedItem().getScale() * 100 + 0.5f) + "%");
                        }
                    }
                };

                @Override
                public void onSelectedItem(IDoodle doodle, IDoodleSelectableItem selectableItem, boolean selected) {
                    if (selected) {
                        if (mLastPen == null) {
                            mLastPen = mDoodle.getPen();
                        }
                        if (mLastColor == null) {
                            mLastColor = mDoodle.getColor();
                        }
                        if (mSize == null) {
                            mSize = mDoodle.getSize();
                        }
                        // Selecting an item switches to edit mode and loads the item's pen, color
                        // and size into the view, so the size seek bar and swatch edit that item.
                        mDoodleView.setEditMode(true);
                        mDoodle.setPen(selectableItem.getPen());
                        mDoodle.setColor(selectableItem.getColor());
                        mDoodle.setSize(selectableItem.getSize());
                        mEditSizeSeekBar.setProgress((int) selectableItem.getSize());
                        mSelectedEditContainer.setVisibility(View.VISIBLE);
                        mSizeContainer.setVisibility(View.VISIBLE);

                        mItemScaleTextView.setText((int) (selectableItem.getScale() * 100 + 0.5f) + "%");
                        // The item listener keeps the percentage label in step while the user
                        // pinches the item.
                        selectableItem.addItemListener(mIDoodleItemListener);
                    } else {
                        // Tool state is restored only when nothing else is selected, then each
                        // saved value is cleared so the next selection captures fresh values.
                        selectableItem.removeItemListener(mIDoodleItemListener);
                        if (mTouchGestureListener.getSelectedItem() == null) {
                            if (mLastPen != null) {
                                mDoodle.setPen(mLastPen);
                                mLastPen = null;
                            }
                            if (mLastColor != null) {
                                mDoodle.setColor(mLastColor);
                                mLastColor = null;
                            }
                            if (mSize != null) {
                                mDoodle.setSize(mSize);
                                mSize = null;
                            }
                            mSelectedEditContainer.setVisibility(View.GONE);
                        }
                    }
                }

                @Override
                public void onCreateSelectableItem(IDoodle doodle, float x, float y) {
                    // Tapping empty space creates an item only for the text and bitmap pens; other
                    // pens ignore the callback.
                    if (mDoodle.getPen() == DoodlePen.TEXT) {
                        createDoodleText(null, x, y);
                    } else if (mDoodle.getPen() == DoodlePen.BITMAP) {
                        createDoodleBitmap(null, x, y);
                    }
                }
            }) {
                @Override
                public void setSupportScaleItem(boolean support) {
                    super.setSupportScaleItem(support);
                    if (support) {
                        mItemScaleTextView.setVisibility(View.VISIBLE);
                    } else {
                        mItemScaleTextView.setVisibility(View.GONE);
                    }
                }
            };
            mDoodleView.mDoodleOnTouchGestureListener = mTouchGestureListener;
        }

        // A new touch detector is set every time, including on a reused view.
        mDoodleView.setDefaultTouchDetector(new DoodleTouchDetector(getApplicationContext(), mTouchGestureListener));
        mDoodle.setIsDrawableOutside(mDoodleParams.mIsDrawableOutside);


        // Any earlier page's view is taken out of the frame before the current one is added, so
        // only one doodle view is drawn.
        for (int i = 0; i < mFrameLayout.getChildCount(); i++){
            View view = mFrameLayout.getChildAt(i);
            if (view instanceof DoodleView){
                mFrameLayout.removeView(view);
            }
        }
        mFrameLayout.addView(mDoodleView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Keeps the brush-size preview above the newly added view.
        ll_brush.bringToFront();
        mDoodle.setDoodleMinScale(mDoodleParams.mMinScale);
        mDoodle.setDoodleMaxScale(mDoodleParams.mMaxScale);

        // Applied again here for reused views, where onReady does not fire a second time.
        if (fLastFontSize > 0)
            mDoodle.setSize(fLastFontSize);

        if (mLastDoodlePen != null)
            mDoodle.setPen(mLastDoodlePen);

        if (mLastDoodleShape != null)
            mDoodle.setShape(mLastDoodleShape);

        if (mLastDoodleColor != null)
            mDoodle.setColor(mLastDoodleColor);


    }

    /**
     * Index of the shown page in mArrayImageFiles, from 0 to size - 1.
     */
    int nCurrentNumber = 0;

    @ViewInject(R.id.img_page_left) ImageView img_page_left;
    @ViewInject(R.id.img_page_right) ImageView img_page_right;
    @ViewInject(R.id.tv_numbers) TextView tv_numbers;

    /**
     * Updates the page arrows and counter, selects the page at nCurrentNumber and shows its view.
     * In single-image mode it only builds the view.
     */
    private void refreshNumber() {

        if (mArrayImageFiles == null && mImageFile != null) {

            createDoodleView();

            return ; // show selected image
        }

        // Disabled arrow icons mark the first and last page; the click handlers check the same
        // bounds.
        if (nCurrentNumber == 0) {
            img_page_left.setImageResource(R.mipmap.ic_page_left_disable);
        } else {
            img_page_left.setImageResource(R.mipmap.ic_page_left);
        }

        if (nCurrentNumber == mArrayImageFiles.size() - 1) {
            img_page_right.setImageResource(R.mipmap.ic_page_right_disable);
        } else {
            img_page_right.setImageResource(R.mipmap.ic_page_right);
        }

        if (nCurrentNumber < mArrayImageFiles.size()) {
            mImageFile = mArrayImageFiles.get(nCurrentNumber);

            // Counter is one-based, for example index 1 of 5 pages shows 2/5.
            tv_numbers.setText(String.format("%d/%d", nCurrentNumber + 1, mArrayImageFiles.size()));


            createDoodleView();


        }

    }

    /**
     * Palette for annotate mode: four fixed colors, then the saved custom colors, then the
     * gradient marker that opens the picker. With two saved colors the array has 7 slots, the
     * saved ones at 4 and 5 and the marker at 6.
     */
    private String[] getInnoColor() {
        List<String> entries = SpUtils.getNewColor();

        String[] arrays = new String[5 + entries.size()];

        arrays[0] = "#FA4A4A";
        arrays[1] = "#FFBB34";
        arrays[2] = "#3DC77A";
        arrays[3] = "#287EE5";

        for (int i = 0; i < entries.size(); i ++){
            arrays[i + 4] = entries.get(i);
        }

        arrays[arrays.length - 1] = ColorHelper.GRADIENT_COLOR;

        return arrays;
    }

    /**
     * Skips analytics for the first selection callback, so only selections that come after it are
     * logged.
     */
    boolean mIsFirstEnter = true;

    /**
     * Fills ll_color_container with swatches and routes taps; nColorId chooses the swatch that
     * starts selected.
     */
    private void initColorHelper(final String[] arrayColors, int nColorId) {
        mColorHelper.initColor(arrayColors, nColorId, ll_color_container, new ColorHelper.IOnColorCallback() {
            @Override
            public void onSelected(String hexColor) {

                // The gradient entry is not a color; it opens the picker, and a chosen color is
                // applied, saved and the palette rebuilt with it included.
                if (hexColor.equals(ColorHelper.GRADIENT_COLOR)) {
                    FirebaseUtils.logEventScanner("SMUDGE_ADDCOLOR_TAP");

                    ViewUtils.showColorChoose(mCtx, new DialogColorChoose.IOnColorChoosedCallback() {
                        @Override
                        public void onChoosedColor(String hexColor) {
                            setDoodleColor(hexColor);
                            int saveNewColor = SpUtils.saveNewColor(hexColor);
                            initColorHelper(getInnoColor(), saveNewColor + 3);
                        }

                        @Override
                        public void onCancel() {
                            // 重新设置
                            if (mDoodle != null){
                                // Cancelling the picker reselects the swatch that matches the
                                // current drawing color, compared in lower case because the
                                // palette mixes upper- and lower-case hex strings.
                                String hexColor = ((DoodleColor)(mDoodle.getColor())).toHexColor().toLowerCase();
                                for (int i = 0; i < arrayColors.length; i++){
                                    if (hexColor.equals(arrayColors[i].toLowerCase()))
                                        mColorHelper.setCurrentIndex(i);
                                }
                            }
                        }
                    });
                } else {
                    if (mIsFirstEnter == false){
                        if ("#ffffff".equals(hexColor)){
                            FirebaseUtils.logEventScanner("SMUDGE_WHITE_TAP");
                        }
                        else if ("#000000".equals(hexColor)){
                            FirebaseUtils.logEventScanner("SMUDGE_BLACK_TAP");
                        }
                        else if ("#808080".equals(hexColor)){
                            FirebaseUtils.logEventScanner("SMUDGE_GRAY_TAP");
                        }
                        else if ("#FA4A4A".equals(hexColor)){
                            FirebaseUtils.logEventScanner("SMUDGE_RED_TAP");
                        }
                        else if ("#FFBB34".equals(hexColor)){
                            FirebaseUtils.logEventScanner("SMUDGE_YELLOW_TAP");
                        }
                        else if ("#3DC77A".equals(hexColor)){
                            FirebaseUtils.logEventScanner("SMUDGE_BLUE_TAP");
                        }
                        else if ("#287EE5".equals(hexColor)){
                            FirebaseUtils.logEventScanner("SMUDGE_GREEN_TAP");
                        }
                    }
                    mIsFirstEnter = false;


                    // Every ordinary swatch tap, logged or not, becomes the drawing color.
                    setDoodleColor(hexColor);
                }

            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Null in single-image mode; in list mode it holds the pages, and each page's
     * objNoSerializabled holds that page's view.
     */
    private ArrayList<ImageFile> mArrayImageFiles;

    /**
     * Save counters for list mode: mTotalSavedCount is counted on the OK tap and mSavedCount rises
     * as each background save ends; equality means the last save has finished.
     */
    int mSavedCount = 0;
    int mTotalSavedCount = 0;

    /**
     * Writes one page's rendered bitmap as a JPEG under a new GUID name on the thread pool,
     * records its path on the page that owns the view, and finishes the activity after the final
     * save.
     */
    private void thread_saveMultipImage(final IDoodle mDoodle, final Bitmap bitmap, final Runnable onComplete) {

        ThreadPoolUtils.THREADPOOL.execute(new Runnable() {
            @Override
            public void run() {
                String path = PathUtils.getImageDoodleRootPath() + File.separator + Utility.getGUID() + ".jpg";
                File file = new File(path);

                FileOutputStream fos = null;
                boolean saved = false;

                try{

                    fos = new FileOutputStream(file);
                    // A failed compress or open leaves saved false, so the page keeps its earlier
                    // view path, but the save is still counted so the final step still runs.
                    saved = bitmap.compress(Bitmap.CompressFormat.JPEG, ConstValue.BITMAP_COMPRESS_QUALITY, fos);

                }catch (Exception e){
                    e.printStackTrace();
                }finally {
                    Util.closeQuietly(fos);
                    // The completion callback runs whether or not writing succeeded.
                    onComplete.run();
                }


                for (ImageFile imageFile : mArrayImageFiles){

                    // Pages are matched by view identity, since each view belongs to exactly one
                    // page.
                    if (imageFile.objNoSerializabled == mDoodle){
                        if (saved)
                            imageFile.setViewImagePath(path);
                        break;
                    }
                }
                boolean allSaved;
                // Several pool threads can finish at once; the increment and the comparison share
                // one lock so exactly one thread sees the final count.
                synchronized (DoodleActivity.this) {
                    mSavedCount ++;
                    allSaved = mSavedCount == mTotalSavedCount;
                }

                if (allSaved) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the UI thread: the PDF thumbnail becomes the first page's
                            // view image, the page list is stored, and RESULT_OK closes the
                            // editor.
                            PdfFile pdfFile = DBService.getInstance().queryPdfById(mImageFile.pdfId);

                            pdfFile.thumbPath = mArrayImageFiles.get(0).getViewImagePath();

                            PdfFile.updatePdfImageFiles(pdfFile, mArrayImageFiles);

                            setResult(RESULT_OK);
                            finish();
                        }
                    });
                }
            }
        });
    }

    /**
     * Single-page save: writes the bitmap as a PNG in the background and returns its path to the
     * caller on the main thread.
     */
    private void onSaveBitmap(final Bitmap bitmap, final Runnable onComplete) {

        mProgressDlg.showDialog(new ProgressDlg.EventsInProgressDlg(){


            @Override
            public Object doInBackground(String... strings) {
                File file = null;
                String savePath = mDoodleParams.mSavePath;
                boolean savePathIsFolder = mDoodleParams.mSavePathIsDir;


                // Without a save path the file is app-specific storage temp/Doodle/<millis>.png; a
                // directory path gets a <millis>.png name; any other path is used as the file
                // itself.
                if (TextUtils.isEmpty(savePath)) {
                    file = getExternalFilesDir("temp");
                    file = new File(file, "Doodle");
                    file = new File(file, System.currentTimeMillis() + ".png");
                } else {
                    if (savePathIsFolder) {
                        file = new File(savePath);
                        file = new File(file, System.currentTimeMillis() + ".png");
                    } else {
                        file = new File(savePath);
                    }
                }
                File savedFile = file;
                {
                    File dir = file.getParentFile();
                    // Creates missing parent folders before the stream opens.
                    dir.mkdirs();

                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(file);
                        bitmap.compress(Bitmap.CompressFormat.PNG,ConstValue.BITMAP_COMPRESS_QUALITY, fos);
                    } catch (Exception e) {
                        e.printStackTrace();

                        // Returning null makes onMainExecute show the save error toast and keep
                        // the editor open.
                        return null;
                    } finally {
                        Util.closeQuietly(fos);
                        // The doodle's completion callback runs after the stream is closed, on
                        // success or failure alike.
                        onComplete.run();

                    }
                }

                return savedFile;
            }

            @Override
            public void onMainExecute(Object savedFile) {
                // Only a File result counts as success.
                if (savedFile instanceof File) {
                    File savedImageFile = (File) savedFile;
                    Intent data = new Intent();
                    data.putExtra(KEY_IMAGE_PATH, savedImageFile.getAbsolutePath());
                    setResult(Activity.RESULT_OK, data);
                    finish();
                } else {
                    Utility.toastMakeError(mCtx, getResources().getString(R.string.save_err));
                }
            }
        });

    }

    /**
     * Builds a bitmap the full screen width wide and 20% of the screen height tall, every pixel
     * one parsed color. A 1080 by 2400 screen gives 1080 * 480 = 518400 pixels.
     */
    private Bitmap createEmptyBitmap() {
        int height = (int) (getResources().getDisplayMetrics().heightPixels * 0.2f);
        int width = getResources().getDisplayMetrics().widthPixels;
        int count = width * height;
        int[] pixels = new int[count];
        for (int i = 0; i < count; i++) {
            pixels[i] = Color.parseColor("#999999");
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * DoodleView subclass that mirrors each state change into the activity's controls: pen and
     * shape buttons, panel visibility, swatch color, size seek bar, mosaic level buttons and
     * undo/redo icons. It also applies size and color changes to the selected item.
     */
    private class DoodleViewWrapper extends DoodleView {

        /**
         * Button ids for each pen and shape, used by setSingleSelected to highlight exactly one
         * button in each group.
         */
        private Map<IDoodlePen, Integer> mBtnPenIds = new HashMap<>();
        private Map<IDoodleShape, Integer> mBtnShapeIds = new HashMap<>();
        TextView mPaintSizeView;
        View mBtnEditMode;
        /**
         * isDrawableOutside value from before edit mode, restored on leaving it; null until edit
         * mode has been entered.
         */
        Boolean mLastIsDrawableOutside = null;

        public DoodleViewWrapper(Context context, Bitmap bitmap, boolean optimizeDrawing, IDoodleListener callback) {
            super(context, bitmap, optimizeDrawing, callback);

            mBtnPenIds.put(DoodlePen.BRUSH, R.id.btn_pen_hand);
            mBtnPenIds.put(DoodlePen.BURSH_INK, R.id.btn_pen_mark);
            mBtnPenIds.put(DoodlePen.MOSAIC, R.id.btn_pen_mosaic);
            mBtnPenIds.put(DoodlePen.COPY, R.id.btn_pen_copy);
            mBtnPenIds.put(DoodlePen.ERASER, R.id.btn_pen_eraser);
            mBtnPenIds.put(DoodlePen.TEXT, R.id.btn_pen_text);
            mBtnPenIds.put(DoodlePen.BITMAP, R.id.btn_pen_bitmap);

            mBtnShapeIds.put(DoodleShape.HAND_WRITE, R.id.btn_hand_write);
            mBtnShapeIds.put(DoodleShape.ARROW, R.id.btn_arrow);
            mBtnShapeIds.put(DoodleShape.LINE, R.id.btn_line);
            mBtnShapeIds.put(DoodleShape.HOLLOW_CIRCLE, R.id.btn_holl_circle);
            mBtnShapeIds.put(DoodleShape.FILL_CIRCLE, R.id.btn_fill_circle);
            mBtnShapeIds.put(DoodleShape.HOLLOW_RECT, R.id.btn_holl_rect);
            mBtnShapeIds.put(DoodleShape.FILL_RECT, R.id.btn_fill_rect);
            mPaintSizeView = (TextView) DoodleActivity.this.findViewById(R.id.paint_size_text);
            mBtnEditMode = DoodleActivity.this.findViewById(R.id.doodle_btn_brush_edit);

        }

        @Override
        public void setPen(IDoodlePen pen) {
            // The outgoing pen is read before super.setPen so its size can be saved under it
            // below.
            IDoodlePen oldPen = getPen();
            super.setPen(pen);

            // Panels start hidden, then each pen shows what it uses: text and bitmap show the edit
            // button, mosaic shows its level menu, and eraser, copy, mosaic and bitmap hide the
            // color control.
            mMosaicMenu.setVisibility(View.GONE);
            mEditBtn.setVisibility(View.GONE);
            if (pen == DoodlePen.BITMAP || pen == DoodlePen.TEXT) {
                mEditBtn.setVisibility(View.VISIBLE);
                if (pen == DoodlePen.BITMAP)
                    mColorContainer.setVisibility(View.GONE);
                else
                    mColorContainer.setVisibility(View.VISIBLE);
            } else if (pen == DoodlePen.MOSAIC) {
                mMosaicMenu.setVisibility(View.VISIBLE);
                mColorContainer.setVisibility(View.GONE);
            }

            else if (pen == DoodlePen.COPY || pen == DoodlePen.ERASER) {
                // 复制和橡皮擦不能设置颜色
                mColorContainer.setVisibility(View.GONE);
            } else {
                mColorContainer.setVisibility(View.VISIBLE);
            }

            setSingleSelected(mBtnPenIds.values(), mBtnPenIds.get(pen));

            // While an item is selected the size and color belong to that item, so the per-pen
            // size swap is skipped.
            if (mTouchGestureListener.getSelectedItem() != null) {
                return;
            }

            // Saves the size of the pen being left and restores the stored size of the new one; a
            // positive fLastFontSize overrides the stored value.
            mPenSizeMap.put(oldPen, getSize());
            Float size = mPenSizeMap.get(pen);
            if (size != null)
            {
                if (fLastFontSize > 0)
                    mDoodle.setSize(fLastFontSize);
                else
                    mDoodle.setSize(size);
            }

            if (isEditMode()) {
                mColorContainer.setVisibility(View.GONE);
                mMosaicMenu.setVisibility(View.GONE);
            }
            if (pen == DoodlePen.BRUSH) {
                // Brush, text and bitmap pens take their color from the swatch background, either
                // a plain color or a bitmap pattern.
                Drawable drawable = mBtnColor.getBackground();
                if (drawable instanceof ColorDrawable) {
                    mDoodle.setColor(new DoodleColor(((ColorDrawable) drawable).getColor()));
                } else {
                    mDoodle.setColor(new DoodleColor(((BitmapDrawable) drawable).getBitmap()));
                }
            } else if (pen == DoodlePen.MOSAIC) {
                // With no level chosen yet, clicking the middle level button sets one; otherwise
                // the mosaic color is rebuilt from the stored level.
                if (mMosaicLevel <= 0) {
                    mMosaicMenu.findViewById(R.id.btn_mosaic_level2).performClick();
                } else {
                    mDoodle.setColor(DoodlePath.getMosaicColor(mDoodle, mMosaicLevel));
                }
            } else if (pen == DoodlePen.COPY || pen == DoodlePen.ERASER) {
                // 复制和橡皮擦不能设置颜色
            } else if (pen == DoodlePen.TEXT) {
                Drawable drawable = mBtnColor.getBackground();
                if (drawable instanceof ColorDrawable) {
                    mDoodle.setColor(new DoodleColor(((ColorDrawable) drawable).getColor()));
                } else {
                    mDoodle.setColor(new DoodleColor(((BitmapDrawable) drawable).getBitmap()));
                }
            } else if (pen == DoodlePen.BITMAP) {
                Drawable drawable = mBtnColor.getBackground();
                if (drawable instanceof ColorDrawable) {
                    mDoodle.setColor(new DoodleColor(((ColorDrawable) drawable).getColor()));
                } else {
                    mDoodle.setColor(new DoodleColor(((BitmapDrawable) drawable).getBitmap()));
                }
            }
        }

        @Override
        public void setShape(IDoodleShape shape) {
            super.setShape(shape);

            // Highlights the button of the new shape and clears the others.
            setSingleSelected(mBtnShapeIds.values(), mBtnShapeIds.get(shape));
        }

        @Override
        public void setSize(float size) {
            super.setSize(size);

            // Keeps the seek bar in step with size changes made in code, such as pen switches and
            // item selection.
            mEditSizeSeekBar.setProgress((int) size);

            if (mTouchGestureListener.getSelectedItem() != null) {
                mTouchGestureListener.getSelectedItem().setSize(getSize());
            }
        }

        @Override
        public void setColor(IDoodleColor color) {
            // The pen is read before super.setColor so the check below uses the pen in force for
            // this change.
            IDoodlePen pen = getPen();
            super.setColor(color);
            DoodleColor doodleColor = null;
            if (color instanceof DoodleColor) {
                doodleColor = (DoodleColor) color;
            }

            // The swatch is repainted only for pens that accept a color; the selected item
            // receives a copy so later changes to the view color do not reach it.
            if (doodleColor != null && canChangeColor(pen)) {
                if (doodleColor.getType() == DoodleColor.Type.COLOR) {
                    mBtnColor.setBackgroundColor(doodleColor.getColor());
                } else if (doodleColor.getType() == DoodleColor.Type.BITMAP) {
                    mBtnColor.setBackgroundDrawable(new BitmapDrawable(doodleColor.getBitmap()));
                }

                if (mTouchGestureListener.getSelectedItem() != null) {
                    mTouchGestureListener.getSelectedItem().setColor(getColor().copy());
                }
            }

            // Syncs the mosaic level buttons when a mosaic color with a different level arrives;
            // levels 5, 20 and 50 map to level buttons 1, 2 and 3, and any other level changes no
            // button.
            if (doodleColor != null && pen == DoodlePen.MOSAIC && doodleColor.getLevel() != mMosaicLevel) {
                switch (doodleColor.getLevel()) {
                    case 5:
                        DoodleActivity.this.findViewById(R.id.btn_mosaic_level1).performClick();
                        break;
                    case 20:
                        DoodleActivity.this.findViewById(R.id.btn_mosaic_level2).performClick();
                        break;
                    case 50:
                        DoodleActivity.this.findViewById(R.id.btn_mosaic_level3).performClick();
                        break;
                }
            }
        }

        @Override
        public void enableZoomer(boolean enable) {
            super.enableZoomer(enable);
            DoodleActivity.this.findViewById(R.id.btn_zoomer).setSelected(enable);

            if (enable) {
                // Shows the magnification factor, for example x2.0, when the zoomer is turned on.
                Toast.makeText(DoodleActivity.this, "x" + mDoodleParams.mZoomerScale, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public boolean undo() {
            // Clears the selection first, so the item being undone does not stay selected.
            mTouchGestureListener.setSelectedItem(null);
            boolean val = super.undo();

            setRedoUndo();

            return val;

        }

        /**
         * Enables or greys the undo and redo icons from the current item and redo counts.
         */
        private void setRedoUndo() {

            if (mDoodle.getItemCount() > 0){
                mBtnUndo.setImageDrawable(getResources().getDrawable(R.mipmap.ic_doodle_undo_enable));
            }
            else
            {
                mBtnUndo.setImageDrawable(getResources().getDrawable(R.mipmap.ic_doodle_undo_disable));
            }

            if (getRedoItemCount() > 0){
                mRedoBtn.setImageDrawable(getResources().getDrawable(R.mipmap.ic_doodle_redo_enable));
            }
            else
            {
                mRedoBtn.setImageDrawable(getResources().getDrawable(R.mipmap.ic_doodle_redo_disable));

            }
        }

        @Override
        public boolean redo(int times) {
            boolean val = super.redo(times);
            setRedoUndo();
            return val;
        }

        @Override
        public void clear() {
            super.clear();
            // Clearing empties both histories, so both icons go to their disabled state.
            mTouchGestureListener.setSelectedItem(null);

            mRedoBtn.setImageDrawable(getResources().getDrawable(R.mipmap.ic_doodle_redo_disable));
            mBtnUndo.setImageDrawable(getResources().getDrawable(R.mipmap.ic_doodle_undo_disable));
        }

        @Override
        public void addItem(IDoodleItem item) {
            super.addItem(item);

            // Any added item makes undo possible, so the icon switches to enabled.
            if (getItemCount() > 0){
                mBtnUndo.setImageDrawable(getResources().getDrawable(R.mipmap.ic_doodle_undo_enable));
            }
            else
                mBtnUndo.setImageDrawable(getResources().getDrawable(R.mipmap.ic_doodle_undo_disable));

        }

        @Override
        public void setEditMode(boolean editMode) {
            // Repeated calls with the same mode return early, so the toast and the saved
            // isDrawableOutside value are not overwritten.
            if (editMode == isEditMode()) {
                return;
            }

            super.setEditMode(editMode);

            mBtnEditMode.setSelected(editMode);
            if (editMode) {
                Toast.makeText(DoodleActivity.this, R.string.doodle_edit_mode, Toast.LENGTH_SHORT).show();

                // Edit mode allows drawing outside the image and hides the tool panels; the
                // previous value is kept for leaving edit mode.
                mLastIsDrawableOutside = mDoodle.isDrawableOutside();
                mDoodle.setIsDrawableOutside(true);

                mPenContainer.setVisibility(View.INVISIBLE);
                mSizeContainer.setVisibility(View.INVISIBLE);
                mColorContainer.setVisibility(View.INVISIBLE);
                mBtnUndo.setVisibility(View.INVISIBLE);
                mMosaicMenu.setVisibility(View.INVISIBLE);
            } else {
                if (mLastIsDrawableOutside != null) {
                    mDoodle.setIsDrawableOutside(mLastIsDrawableOutside);
                }
                // On leaving edit mode the view is re-centred, and setPen runs again when nothing
                // is selected, to bring back the panels and color that edit mode hid.
                mTouchGestureListener.center();

                if (mTouchGestureListener.getSelectedItem() == null)
                    setPen(getPen());

                mTouchGestureListener.setSelectedItem(null);
                mPenContainer.setVisibility(View.VISIBLE);
                mSizeContainer.setVisibility(View.VISIBLE);
                mBtnUndo.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Selects the view whose id equals id and deselects the rest; the comparison unboxes the
         * Integer, so ids are compared by value.
         */
        private void setSingleSelected(Collection<Integer> ids, int id) {
            for (Integer integer : ids) {
                if (integer == id) {
                    DoodleActivity.this.findViewById(integer).setSelected(true);
                } else {
                    DoodleActivity.this.findViewById(integer).setSelected(false);
                }
            }
        }
    }

    /**
     * Eraser, bitmap, copy and mosaic pens ignore swatch colors; every other pen accepts one.
     */
    private boolean canChangeColor(IDoodlePen pen) {
        return pen != DoodlePen.ERASER
                && pen != DoodlePen.BITMAP
                && pen != DoodlePen.COPY
                && pen != DoodlePen.MOSAIC
                ;
    }

    /**
     * Opens the text dialog. With text null it creates a text item at (x, y) using the current
     * size and a copy of the current color, and selects it; otherwise it replaces that item's
     * text.
     */
    private void createDoodleText(final DoodleText text, float x, float y) {
        if (isFinishing()) {
            return;
        }
        String textStr = null;
        if (text != null) {
            textStr = text.getText();
        }
        DialogController.showInputTextDialog(this, textStr, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String inputText = (view.getTag() + "").trim();
                // Input that is blank after trimming is ignored, leaving any existing text
                // unchanged.
                if (TextUtils.isEmpty(inputText)) {
                    // 内容为空，不处理
                    return;
                }
                if (text == null) {
                    DoodleText doodleText = new DoodleText(mDoodle, inputText, mDoodle.getSize(), mDoodle.getColor().copy(), x, y);
                    mDoodle.addItem(doodleText);
                    mTouchGestureListener.setSelectedItem(doodleText);
                } else {
                    text.setText(inputText);
                }
                mDoodle.refresh();
            }
        }, null);
        if (text == null) {
            mSettingsPanel.removeCallbacks(mHideDelayRunnable);
        }
    }

    /**
     * Opens the image picker and uses only the first selected path, decoded at about a quarter of
     * the view's width and height. With bitmap null it adds and selects a new item at (x, y);
     * otherwise it swaps that item's image.
     */
    private void createDoodleBitmap(final DoodleBitmap bitmap, final float x, final float y) {
        DialogController.showSelectImageDialog(this, new ImageSelectorView.ImageSelectorListener() {
            @Override
            public void onEnter(List<String> selectImagePathList) {
                Bitmap bmp = ImageUtils.createBitmapFromPath(selectImagePathList.get(0), mDoodleView.getWidth() / 4, mDoodleView.getHeight() / 4);
                if (bitmap == null) {
                    DoodleBitmap doodleBitmap = new DoodleBitmap(mDoodle, bmp, mDoodle.getSize(), x, y);
                    mDoodle.addItem(doodleBitmap);
                    mTouchGestureListener.setSelectedItem(doodleBitmap);
                } else {
                    bitmap.setBitmap(bmp);
                }
                mDoodle.refresh();
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Looks up the panel views, wires the undo long-press, item scale label, size seek bar, touch
     * logging and OK button, and prepares the show/hide fade animations.
     */
    private void initView() {


        mBtnUndo = (ImageView) findViewById(R.id.btn_undo);
        mBtnUndo.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A registered dialog interceptor may handle the clear-all request itself; when it
                // returns true no confirmation dialog is shown.
                if (DoodleParams.getDialogInterceptor() != null) {
                    if (DoodleParams.getDialogInterceptor().onShow(DoodleActivity.this, mDoodle, DoodleParams.DialogType.CLEAR_ALL)) {
                        return true;
                    }
                }
                DialogController.showEnterCancelDialog(DoodleActivity.this,
                        getString(R.string.doodle_clear_screen), getString(R.string.doodle_cant_undo_after_clearing),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mDoodle.clear();
                            }
                        }, null);
                return true;
            }
        });


        mSelectedEditContainer = findViewById(R.id.doodle_selectable_edit_container);
        mSelectedEditContainer.setVisibility(View.GONE);
        mItemScaleTextView = (TextView) findViewById(R.id.item_scale);
        mItemScaleTextView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Long-pressing the scale label resets the selected item to 100%.
                if (mTouchGestureListener.getSelectedItem() != null) {
                    mTouchGestureListener.getSelectedItem().setScale(1.0f);
                }
                return true;
            }
        });


        mSettingsPanel = findViewById(R.id.doodle_panel);
        mPaintSizeView = (TextView) findViewById(R.id.paint_size_text);
        mPenContainer = findViewById(R.id.pen_container);
        mSizeContainer = findViewById(R.id.size_container);
        mMosaicMenu = findViewById(R.id.mosaic_menu);
        mEditBtn = findViewById(R.id.doodle_selectable_edit);
        mRedoBtn = (ImageView) findViewById(R.id.btn_redo);
        mBtnColor = findViewById(R.id.btn_set_color);
        mColorContainer = findViewById(R.id.btn_set_color_container);
        mEditSizeSeekBar = (SeekbarExtend) findViewById(R.id.doodle_seekbar_size);
        mEditSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress can change before any view exists; without one there is nothing to
                // resize.
                if (mDoodle == null) return;

                // mIsClickedSet marks progress changes made by enableSlide, which skip the preview
                // and logging; the flag is cleared below, so only the next change is skipped.
                if (mIsClickedSet == false) {
                    if (fromUser == true)
                    {
                        // For pens other than the eraser the preview circle follows the size in
                        // dp, for example progress 30 gives a box of dip2px(30) with the inner
                        // image half that width.
                        if (mDoodle.getPen() != DoodlePen.ERASER) {
                            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ll_brush.getLayoutParams();
                            params.width = Utility.dip2px(mCtx, progress);
                            params.height = params.width;
                            ll_brush.requestLayout();

                            ll_brush.setVisibility(View.INVISIBLE);
                            // mIsFirstSet keeps the preview hidden for the first drag change after
                            // enableSlide set it.
                            if (mIsFirstSet == false) {
                                ll_brush.setVisibility(View.VISIBLE);
                            }
                            mIsFirstSet = false;


                            LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams)img_bursh.getLayoutParams();
                            lParams.width = params.width / 2;
                            lParams.height = lParams.width;
                            img_bursh.requestLayout();

                            // The size drag is logged at most once: the first user change is
                            // skipped, and mIsSliderRecord blocks every later log.
                            if (mIsSliderFirst == false) {
                                if (mIsSliderRecord == false) {

                                    if (mDoodleParams.mDoodleType == DOODLE_TYPE_DOODLE){
                                        FirebaseUtils.logEventScanner("SMUDGE_SIZE_DRAG");

                                    }
                                    else if (mDoodleParams.mDoodleType == DOODLE_TYPE_INNOTATE){
                                        FirebaseUtils.logEventScanner("ANNOTATE_SIZE_DRAG");

                                    }
                                }

                                mIsSliderRecord = true;
                            }
                            mIsSliderFirst = false;
                        }
                        else {
                            ll_brush.setVisibility(View.INVISIBLE);

                        }

                    }
                }

                mIsClickedSet = false;

                // Zero is not a valid size, so the bar is pushed back to 1. Other values update
                // the view only when the truncated size differs, which avoids a loop with
                // DoodleViewWrapper.setSize, which sets the progress again.
                if (progress > 0) {
                    if ((int) mDoodle.getSize() != progress) {
                        mDoodle.setSize(progress);
                        if (mTouchGestureListener.getSelectedItem() != null) {
                            mTouchGestureListener.getSelectedItem().setSize(progress);
                        }
                    }
                } else {
                    mEditSizeSeekBar.setProgress(1);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // 拖动完了
                ll_brush.setVisibility(View.INVISIBLE);


            }
        });


        // initView runs after refreshNumber in initControl, so this listener goes on the view of
        // the first page shown.
        if (mDoodleView != null)
            mDoodleView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    switch (motionEvent.getAction()&MotionEvent.ACTION_MASK) {

                        case MotionEvent.ACTION_DOWN:
                            // 按下

                            if (mDoodleParams.mDoodleType == DOODLE_TYPE_DOODLE)
                                FirebaseUtils.logEventScanner("SMUDGE_IMAGE_SMUDGE");
                            else
                                FirebaseUtils.logEventScanner("ANNOTATE_IMAGE_ANNOTATE");


                            break;
                        case MotionEvent.ACTION_MOVE:
                            // 移动
                            break;
                        case MotionEvent.ACTION_UP:
                            DoodlePath.drawEndInno();
                            break;
                    }
                    // Returning false lets the doodle view's own touch handling carry on after
                    // logging.
                    return false;
                }
            });

        mViewShowAnimation = new AlphaAnimation(0, 1);
        mViewShowAnimation.setDuration(150);

        mViewHideAnimation = new AlphaAnimation(1, 0);
        mViewHideAnimation.setDuration(150);

        mHideDelayRunnable = new Runnable() {
            @Override
            public void run() {
            }
        };

        mShowDelayRunnable = new Runnable() {
            @Override
            public void run() {
            }
        };

        cv_ok.setOnClickListener(view -> {
            if (mDoodleParams.mDoodleType == DOODLE_TYPE_DOODLE)
                FirebaseUtils.logEventScanner("SMUDGE_NEXT_TAP");
            else
                FirebaseUtils.logEventScanner("ANNOTATE_NEXT_TAP");

            // List mode counts every page that has a view, shows the progress dialog and saves
            // each view; each save's onSaved leads to thread_saveMultipImage, and the last one
            // finishes the activity.
            if (mArrayImageFiles != null) {
                mProgressDlg.showDialog();

                for (ImageFile imageFile : mArrayImageFiles) {
                    if (imageFile.objNoSerializabled instanceof DoodleView) {
                        mTotalSavedCount ++;
                    }
                }

                for (ImageFile imageFile : mArrayImageFiles) {
                    if (! (imageFile.objNoSerializabled instanceof DoodleView)) continue;

                    DoodleView doodleView = (DoodleView)imageFile.objNoSerializabled;

                    if (doodleView == null) continue;
                    doodleView.save();
                }
            } else {
                if (mDoodle != null)
                    mDoodle.save();
            }
        });
    }

    /**
     * Turns all four tool buttons gray; onClick then turns the chosen one blue.
     */
    private void resetUnChecked(){


        btn_pen_hand.setBackground(getResources().getDrawable(R.drawable.shape_circle_solid_gray));
        btn_fill_rect.setBackground(getResources().getDrawable(R.drawable.shape_circle_solid_gray));
        btn_pen_eraser.setBackground(getResources().getDrawable(R.drawable.shape_circle_solid_gray));
        btn_pen_mark.setBackground(getResources().getDrawable(R.drawable.shape_circle_solid_gray));
    }

    /**
     * Switches the size seek bar between active and dimmed styling, and fades the size label to
     * 30% when disabled.
     */
    private void enableSlide(boolean bEnable){

        float alpha = bEnable ? 1f : 0.3f;

        mEditSizeSeekBar.setIsSlider(bEnable);

        if (bEnable){
            mEditSizeSeekBar.setProgressDrawable(getDrawableByRsid(R.drawable.layer_seekbar));

            mEditSizeSeekBar.setProgressBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#525C66")));
            mEditSizeSeekBar.setThumbTintList(ColorStateList.valueOf(Color.parseColor("#287EE5")));
            mEditSizeSeekBar.setProgressTintList(null);


        }
        else{
            mEditSizeSeekBar.setProgressTintList(ColorStateList.valueOf(Color.parseColor("#1a3256")));
            mEditSizeSeekBar.setThumbTintList(ColorStateList.valueOf(Color.parseColor("#1a3256")));
        }
        // Moving the progress up by one and back down redraws the bar with its new tint and leaves
        // the value where it was; both flags are set before each move so the listener skips the
        // preview and logging.
        mIsFirstSet = true;
        mIsClickedSet = true;
        mEditSizeSeekBar.setProgress(mEditSizeSeekBar.getProgress() + 1);

        mIsFirstSet = true;
        mIsClickedSet = true;
        mEditSizeSeekBar.setProgress(mEditSizeSeekBar.getProgress() - 1);


        mPaintSizeView.setAlpha(alpha);

    }

    /**
     * Enables or disables each swatch and fades the color row to 30% when disabled.
     */
    private void enableColor(boolean bEnable){
        float alpha = bEnable ? 1 : 0.3f;
        for (int i = 0; i < ll_color_container.getChildCount(); i++){
            View view = ll_color_container.getChildAt(i);
            view.setEnabled(bEnable);
        }

        tv_color.setAlpha(alpha);


        ll_color_container.setAlpha(alpha);

    }

    /**
     * Applies a hex color and remembers it for later pages. When an alpha mark is set, its hex
     * value is inserted after the '#', so an alpha of 128 turns "#FA4A4A" into "#80FA4A4A", an
     * ARGB string.
     */
    private void setDoodleColor(String hexColor){

        if (mDoodle == null) return;

        if (mDoodle.getAlphaMark() > 0){
            hexColor = hexColor.replace("#", String.format("#%x", mDoodle.getAlphaMark()));
        }

        mDoodle.setColor(new DoodleColor(Color.parseColor(hexColor)));
        mLastDoodleColor = mDoodle.getColor();

    }

    /**
     * Logs the undo tap for the current mode, then undoes; the wrapper's undo refreshes both
     * icons.
     */
    public void onUndoClick(View view){
        if (mDoodleParams.mDoodleType == DOODLE_TYPE_DOODLE)
            FirebaseUtils.logEventScanner("SMUDGE_WITHDRAW_TAP");
        else if (mDoodleParams.mDoodleType == DOODLE_TYPE_INNOTATE)
            FirebaseUtils.logEventScanner("ANNOTATE_WITHDRAW_TAP");

        if (mDoodle == null) return;

        mDoodle.undo();
    }

    public void onRedoClick(View view){
        if (mDoodleParams.mDoodleType == DOODLE_TYPE_DOODLE)
            FirebaseUtils.logEventScanner("SMUDGE_AHEAD_TAP");
        else if (mDoodleParams.mDoodleType == DOODLE_TYPE_INNOTATE)
            FirebaseUtils.logEventScanner("ANNOTATE_AHEAD_TAP");
        if (mDoodle == null) return;
        // A failed redo greys the redo icon straight away.
        if (!mDoodle.redo(1)){
            mRedoBtn.setImageDrawable(getResources().getDrawable(R.mipmap.ic_doodle_redo_disable));

        }
    }

    /**
     * Tool choices that outlive a page: onClick and setDoodleColor set them, and createDoodleView
     * and onReady apply them to each view.
     */
    IDoodleColor mLastDoodleColor;
    IDoodlePen mLastDoodlePen;
    IDoodleShape mLastDoodleShape;

    /**
     * Tool button handler: resets the buttons, sliders, alpha mark and round stroke cap, applies
     * the chosen tool, then stores its pen and shape for later pages.
     */
    public void onClick (View view){
        if (mDoodle == null) return;

        int nId = view.getId();

        resetUnChecked();

        enableSlide(true);
        enableColor(true);

        // -1 clears any marker alpha, so setDoodleColor inserts none for the other tools.
        mDoodle.setAlphaMark(-1);

        DoodlePath.setStrokeCap(Paint.Cap.ROUND);

        switch (nId){
            case R.id.btn_pen_hand:

                if (mDoodleParams.mDoodleType == DOODLE_TYPE_DOODLE)
                    FirebaseUtils.logEventScanner("SMUDGE_HANDSMUDGE_TAP");
                else if (mDoodleParams.mDoodleType == DOODLE_TYPE_INNOTATE)
                    FirebaseUtils.logEventScanner("ANNOTATE_PEN_TAP");

                mDoodle.setPen(DoodlePen.BRUSH);
                mDoodle.setShape(DoodleShape.HAND_WRITE);
                btn_pen_hand.setBackground(getResources().getDrawable(R.drawable.shape_circle_solid_blue));

                // Applies the current color again without alpha, since the alpha mark was just
                // cleared.
                setDoodleColor(((DoodleColor)mDoodle.getColor()).toHexColor());

                break;

            case R.id.btn_fill_rect:

                FirebaseUtils.logEventScanner("SMUDGE_RECTANGLESMUDGE_TAP");

                mDoodle.setPen(DoodlePen.BRUSH);
                mDoodle.setShape(DoodleShape.FILL_RECT);
                btn_fill_rect.setBackground(getResources().getDrawable(R.drawable.shape_circle_solid_blue));

                // Filled rectangles have no stroke width, so the size slider is dimmed.
                enableSlide(false);

                break;

            case R.id.btn_pen_mark:

                FirebaseUtils.logEventScanner("ANNOTATE_MARKER_TAP");

                mDoodle.setPen(DoodlePen.BURSH_INK);
                mDoodle.setShape(DoodleShape.HAND_WRITE);

                // The marker uses square stroke ends and alpha 128, then applies the current color
                // again so the alpha is built into it.
                DoodlePath.setStrokeCap(Paint.Cap.SQUARE);
                btn_pen_mark.setBackground(getResources().getDrawable(R.drawable.shape_circle_solid_blue));

                mDoodle.setAlphaMark(128);
                setDoodleColor(((DoodleColor)mDoodle.getColor()).toHexColor());
                break;
            case R.id.btn_pen_eraser:

                if (mDoodleParams.mDoodleType == DOODLE_TYPE_DOODLE)
                    FirebaseUtils.logEventScanner("SMUDGE_ERASER_TAP");
                else if (mDoodleParams.mDoodleType == DOODLE_TYPE_INNOTATE)
                    FirebaseUtils.logEventScanner("ANNOTATE_ERASER_TAP");

                mDoodle.setPen(DoodlePen.ERASER);
                mDoodle.setShape(DoodleShape.HAND_WRITE);
                btn_pen_eraser.setBackground(getResources().getDrawable(R.drawable.shape_circle_solid_blue));

                // The eraser has no color, so the swatches are disabled.
                enableColor(false);
                break;
        }

        mLastDoodlePen = mDoodle.getPen();
        mLastDoodleShape = mDoodle.getShape();
    }

    boolean mIsSliderRecord = false;
    boolean mIsDoodledRecord = false;

    boolean mIsFirstSet = true;
    boolean mIsSliderFirst = true;
    /**
     * Last size used by each pen, seeded in onReady and updated by DoodleViewWrapper.setPen.
     */
    private Map<IDoodlePen, Float> mPenSizeMap = new HashMap<IDoodlePen, Float>();
    boolean mIsClickedSet = false;

    /**
     * When positive, this size overrides both the default and the per-pen sizes.
     */
    float fLastFontSize = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back first leaves item edit mode and is consumed; only outside edit mode does it reach
        // the normal back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mDoodleView != null && mDoodleView.isEditMode()) {
                mDoodleView.setEditMode(false);
                return true;
            }
        }


        return super.onKeyDown(keyCode, event);
    }

    /**
     * Fades a view in unless it is already visible; clearAnimation stops a running fade before the
     * new one starts.
     */
    private void showView(View view) {
        if (view.getVisibility() == View.VISIBLE) {
            return;
        }
        view.clearAnimation();
        view.startAnimation(mViewShowAnimation);
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Fades a view out and sets it to GONE; views that are not visible are left alone.
     */
    private void hideView(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        view.clearAnimation();
        view.startAnimation(mViewHideAnimation);
        view.setVisibility(View.GONE);
    }


    @Override
    public void onBackPressed() {

        // Hardware back goes through the same exit path as the on-screen back button and is also
        // logged as a device back.
        onBackClick(null);
        logDeviceBack();
    }

    @Override
    public void onBackClick(View view) {

        if (mDoodleParams.mDoodleType == DOODLE_TYPE_DOODLE)
            FirebaseUtils.logEventScanner("SMUDGE_EXIT_TAP");
        else if (mDoodleParams.mDoodleType == DOODLE_TYPE_INNOTATE)
            FirebaseUtils.logEventScanner("ANNOTATE_EXIT_TAP");


        // With nothing drawn the editor closes straight away; otherwise a discard confirmation
        // closes it only on OK.
        if (mDoodle != null && (mDoodle.getAllItem() == null || mDoodle.getItemCount() == 0)){
            finish();
            return ;
        }

        ViewUtils.showSignatureDiscard(mCtx, new BaseDialogView.IOnClickedCallback() {
            @Override
            public void onOk() {
                finish();
            }

            @Override
            public void onCancel() {

            }
        });
    }
}
