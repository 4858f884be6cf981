/*
 * Shows a batch of page images in a swipeable banner and lets the user crop, rotate, filter, sign,
 * mark up or delete each page before handing the result to the next screen. Pages live in
 * mArrayDatas, which may end with an add-page placeholder. ImageAdapter binds each entry's lazily
 * built pair of CropImageViews and its delete icon, and every menu reads and writes the entry
 * under the banner's current item. The entry mode (mszFrom, mIsEdit and the package flavour), set
 * in onBaseCreate and initControl, decides which menus appear and where nextStep routes. Crop and
 * filter work is committed by cropImageInBackground and nextStep off the UI thread.
 */
package com.example.pdfmaker.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.edit.OCRActivity;
import com.example.pdfmaker.activity.edit.SignaturePreviewActivity;
import com.example.pdfmaker.activity.tools.AntiWatermarkActivity;
import com.example.pdfmaker.base.BaseFragmentActivity;
import com.example.pdfmaker.base.ProgressDlg;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.service.FileService;
import com.example.pdfmaker.service.createpdf.util.FileUtils;
import com.example.pdfmaker.utils.BitmapUtils;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.GlobalSetting;
import com.example.pdfmaker.utils.PackageConfigUtils;
import com.example.pdfmaker.utils.PathUtils;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.utils.ThreadPoolUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.view.ViewUtils;
import com.example.pdfmaker.view.helper.ViewEditFilterHelper;
import com.example.pdfmaker.vo.ConstValue;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;
import com.selrarix.CaptureEngine;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.youth.banner.Banner;
import com.youth.banner.adapter.BannerAdapter;
import com.youth.banner.listener.OnPageChangeListener;
import com.youth.banner.transformer.AlphaPageTransformer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_mul_edit_page)
public class MulEditPageActivity extends BaseFragmentActivity {

    @ViewInject(R.id.txv_common_title)
    TextView txv_common_title;
    @ViewInject(R.id.banner)
    Banner banner;
    @ViewInject(R.id.ll_next)
    LinearLayout ll_next;
    @ViewInject(R.id.img_signature_vip)
    ImageView img_signature_vip;
    @ViewInject(R.id.img_recognize_vip)
    ImageView img_recognize_vip;
    @ViewInject(R.id.tv_numbers)
    TextView tv_numbers;
    @ViewInject(R.id.img_page_left)
    ImageView img_page_left;
    @ViewInject(R.id.img_page_right)
    ImageView img_page_right;
    @ViewInject(R.id.img_apply_all)
    ImageView img_apply_all;
    @ViewInject(R.id.ll_filter_container)
    LinearLayout ll_filter_container;
    @ViewInject(R.id.ll_filter)
    LinearLayout ll_filter;
    @ViewInject(R.id.ll_menu_container)
    LinearLayout ll_menu_container;
    @ViewInject(R.id.ll_retake)
    public LinearLayout ll_retake;
    @ViewInject(R.id.ll_rotate)
    LinearLayout ll_rotate;
    @ViewInject(R.id.ll_apply_all)
    LinearLayout ll_apply_all;
    @ViewInject(R.id.ll_page_swiper_container)
    LinearLayout ll_page_swiper_container;
    @ViewInject(R.id.ll_signature)
    LinearLayout ll_signature;
    @ViewInject(R.id.ll_edit)
    LinearLayout ll_edit;
    @ViewInject(R.id.ll_anti_theft)
    LinearLayout ll_anti_theft;
    @ViewInject(R.id.ll_ocr)
    LinearLayout ll_ocr;
    @ViewInject(R.id.tv_tap_crop)
    TextView tv_tap_crop;
    @ViewInject(R.id.view_dot)
    View view_dot;
    @ViewInject(R.id.ll_filter_container_0)
    LinearLayout ll_filter_container_0;
    @ViewInject(R.id.ll_filter_container_1)
    LinearLayout ll_filter_container_1;
    @ViewInject(R.id.ll_apply_all_0)
    LinearLayout ll_apply_all_0;
    @ViewInject(R.id.ll_crop_container)
    LinearLayout ll_crop_container;
    @ViewInject(R.id.crop_image_for_crop)
    CropImageView crop_image_for_crop;
    @ViewInject(R.id.ll_crop)
    LinearLayout ll_crop;
    @ViewInject(R.id.ll_rotate_left)
    LinearLayout ll_rotate_left;
    @ViewInject(R.id.ll_rotate_right)
    LinearLayout ll_rotate_right;
    @ViewInject(R.id.ll_all)
    LinearLayout ll_all;
    @ViewInject(R.id.cv_crop_finish)
    View cv_crop_finish;
    @ViewInject(R.id.img_all_auto)
    ImageView img_all_auto;
    @ViewInject(R.id.tv_all_auto)
    TextView tv_all_auto;
    @ViewInject(R.id.cv_apply_all)
    View cv_apply_all;
    @ViewInject(R.id.cv_apply_all_next)
    LinearLayout cv_apply_all_next;
    @ViewInject(R.id.img_all_auto_0)
    ImageView img_all_auto_0;
    @ViewInject(R.id.tv_all_auto_0)
    TextView tv_all_auto_0;
    @ViewInject(R.id.ll_all_0)
    LinearLayout ll_all_0;
    @ViewInject(R.id.ll_rotate_left_0)
    LinearLayout ll_rotate_left_0;
    @ViewInject(R.id.ll_rotate_right_0)
    LinearLayout ll_rotate_right_0;
    @ViewInject(R.id.ll_bottom_container)
    LinearLayout ll_bottom_container;
    @ViewInject(R.id.lot_animation)
    LottieAnimationView lot_animation;
    @ViewInject(R.id.lot_animation_filter)
    LottieAnimationView lot_animation_filter;
    @ViewInject(R.id.ll_markup)
    LinearLayout ll_markup;
    @ViewInject(R.id.ll_retake_1)
    LinearLayout ll_retake_1;

    Drawable drawableLeft;
    Drawable drawableLeftDisable;
    Drawable drawableRight;
    Drawable drawableRightDisable;
    Drawable drawableCircleChecked;
    Drawable drawableCircleUnChecked;
    String mszFrom;
    String mszSubFrom;
    /**
     * Pages shown in the banner. When mIsAddNewPage is set, the last entry is a placeholder whose
     * isAddMark() is true and which renders as the camera tile. The adapter, getCurrentImageFile
     * and resetNumbers all index into this list by banner position.
     */
    ArrayList<ImageFile> mArrayDatas;

    /**
     * Page to open on, taken from the "selectIndex" extra; it also seeds nLastPosition.
     */
    int mSelectedIndex;
    PdfFile mPdfFile;
    /**
     * One-shot flag. The first non-overlay bind that finds it true plays the filter scan animation
     * and clears it. Edit mode and the maker doc flow clear it up front, so no animation plays
     * there.
     */
    boolean mIsFilterAnimate = true;
    /**
     * Filter type last chosen in the filter strip; cv_apply_all copies it onto every page. Types
     * used here are 0 original, 1 no-shadow/docs, 2 gray, 3 black and white, 4 lighten/image and 5
     * magic/super.
     */
    int mFilterType = 0;
    ImageAdapter mAdapterImage;

    /**
     * True when the screen was opened to edit existing pages (the "isEdit" extra). It changes
     * which menus show, the analytics names, and whether an add page is appended.
     */
    boolean mIsEdit;
    /**
     * Set while the filter strip opened from ll_filter is active. Together with mIsCropMode it
     * makes getItemCount hide a trailing placeholder.
     */
    boolean mIsFilterMode;

    /**
     * Page the filter strip is working on; filterCurrent and ll_filter refresh it from the banner
     * position.
     */
    ImageFile mCurrentImageFile;
    ViewEditFilterHelper mFilterHelper;
    boolean mIsFilterRecorded;
    /**
     * Pages the user deleted. They leave mArrayDatas at once, but their database rows are removed
     * only inside nextStep's background task.
     */
    ArrayList<ImageFile> mArrayImageFileForDelete = new ArrayList<>();
    boolean mHasSign;
    boolean mHasDoodle;
    /**
     * Rectangle-detection and perspective-warp engine used by detectImage and wrapBitmap; it is
     * created once per activity in onBaseCreate.
     */
    CaptureEngine mEngine = null;
    /**
     * True while the crop panel drives the banner. onBindView then hosts the full-resolution
     * cropImageViewForCrop instead of the thumbnail preview.
     */
    boolean mIsCropMode;
    /**
     * Position of the previously selected page. onPageSelected compares against it to tell a
     * forward move from a backward one.
     */
    int nLastPosition = 0;
    /**
     * The arrow buttons set this just before they change page, so onPageSelected skips its swipe
     * analytics; onPageSelected clears it again.
     */
    boolean mIsFromArrowClicked = false;
    /**
     * Limits the edit-mode crop-area drag event to one log per touch. It is set on the first
     * onChanged and cleared by onKeyDown.
     */
    boolean mIsCropDragRecorded;
    /**
     * Whether a trailing add-page placeholder is kept. It is true for capture (non-edit) sessions
     * unless the id-card scan or the maker doc flow turns it off.
     */
    boolean mIsAddNewPage = false;
    /**
     * Analytics context from the "interfaceType" extra. Values 0, 1 and 2 select the CROPBATCH,
     * EDITBATCH/EDIT and PAGEEDIT event families.
     */
    int nInterfaceType;

    /**
     * Index of the page being retaken, or -1. onActivityResult replaces an entry only when this
     * index is valid.
     */
    int nRetakeIndex = -1;

    /**
     * Hides the VIP badges once a subscription succeeds. It is registered in initControl and
     * unregistered in onDestroy.
     */
    BroadcastReceiver mBroadcastRecv = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 订阅成功后隐藏 vip 标识
            if (intent.getAction().equals("ACTION_SUBSCRIBE_SUCCESS") && img_recognize_vip != null) {
                img_recognize_vip.setVisibility(View.INVISIBLE);
                img_signature_vip.setVisibility(View.INVISIBLE);
            }
        }
    };

    boolean bNext = false;

    /**
     * The shorter overloads all funnel into the eight-argument navThis. Where an argument is not
     * given, they default to isEdit false, index 0, interface type 0 and an empty subFrom.
     */
    public static void navThis(Context ctx, String from, PdfFile pdfFile, ArrayList<ImageFile> arrayImageFiles) {
        navThis(ctx, from, pdfFile, arrayImageFiles, false, 0);
    }

    public static void navThis(Context ctx, String from, String subFrom, PdfFile pdfFile, ArrayList<ImageFile> arrayImageFiles) {
        navThis(ctx, from, subFrom, pdfFile, arrayImageFiles, false, 0, 0);
    }

    public static void navThis(Context ctx, String from, PdfFile pdfFile, ArrayList<ImageFile> arrayImageFiles, boolean isEdit, int nIndex) {
        navThis(ctx, from, "", pdfFile, arrayImageFiles, isEdit, nIndex, 0);
    }

    public static void navThis(Context ctx, String from, PdfFile pdfFile, ArrayList<ImageFile> arrayImageFiles, boolean isEdit, int nIndex, int interfaceType) {
        navThis(ctx, from, "", pdfFile, arrayImageFiles, isEdit, nIndex, interfaceType);
    }

    /**
     * Packs the arguments into extras that onBaseCreate reads back. ctx is cast to Activity, so it
     * must be one. The result comes back to the caller under ConstValue.RQ_EDIT_PAGE, which this
     * class itself handles when it opens a nested scanIdCardEdit session.
     */
    public static void navThis(Context ctx, String from, String subFrom, PdfFile pdfFile, ArrayList<ImageFile> arrayImageFiles, boolean isEdit, int nIndex, int interfaceType) {
        Intent intent = new Intent(ctx, MulEditPageActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("pdfFile", pdfFile);
        // Extras are marshalled when the activity starts, so the opened activity works on its own
        // copies of these ImageFile objects.
        bundle.putSerializable("arrayImages", arrayImageFiles);
        bundle.putBoolean("isEdit", isEdit);
        bundle.putInt("interfaceType", interfaceType);
        bundle.putInt("selectIndex", nIndex);
        bundle.putString("from", from);
        bundle.putString("subFrom", subFrom);

        intent.putExtras(bundle);
        ((Activity) ctx).startActivityForResult(intent, ConstValue.RQ_EDIT_PAGE);
    }

    /**
     * Reads the launch extras and builds the working page list before any view is configured.
     * initControl depends on mArrayDatas, mszFrom, mIsEdit and mIsAddNewPage as they are set here.
     */
    @Override
    public void onBaseCreate() {
        mArrayDatas = (ArrayList<ImageFile>) mIntent.getSerializableExtra("arrayImages");
        if (mArrayDatas == null) {
            mArrayDatas = new ArrayList<>();
        }

        // 移除可能存在的添加占位标识
        for (int i = 0; i < mArrayDatas.size(); i++) {
            // Only the first placeholder found is removed, because the loop breaks. A fresh
            // placeholder is appended below when this session needs one.
            ImageFile imageFile = mArrayDatas.get(i);
            if (imageFile.isAddMark()) {
                mArrayDatas.remove(i);
                break;
            }
        }

        mPdfFile = (PdfFile) mIntent.getSerializableExtra("pdfFile");
        mIsEdit = mIntent.getBooleanExtra("isEdit", false);
        nInterfaceType = mIntent.getIntExtra("interfaceType", 0);
        mSelectedIndex = mIntent.getIntExtra("selectIndex", 0);
        // getSafeString keeps mszFrom non-null, which the mszFrom.equals(...) calls in initControl
        // rely on. mszSubFrom is read raw and is only ever compared with a literal on the left.
        mszFrom = Utility.getSafeString(mIntent.getStringExtra("from"));
        mszSubFrom = mIntent.getStringExtra("subFrom");
        // Only capture sessions get the add page by default; the flows below may switch it off
        // again.
        if (!mIsEdit) {

            mIsAddNewPage = true;
            FirebaseUtils.logEvent("CROPBATCH_DISPLAY");
        } else {
            FirebaseUtils.logEvent("PAGEEDIT_DISPLAY");
        }
        if (nInterfaceType == 0) {
            FirebaseUtils.logEventScanner("CROPBATCH_DISPLAY");
        } else if (nInterfaceType == 1) {
            FirebaseUtils.logEventScanner("EDIT_DISPLAY");
        } else if (nInterfaceType == 2) {
            FirebaseUtils.logEventScanner("PAGEEDIT_DISPLAY");
        }

        // Files shared to or opened in the app are handled as a no-shadow batch, whatever the
        // "from" extra says.
        if (BaseActivity.isSharedOrOpen(this)) {
            mszFrom = "noShadow";
        }
        if ("scanIdCard".equals(mszFrom)) {
            // 证件扫描模式
            mIsAddNewPage = false;

            // A single id-card page has nothing to page through, so the counter and arrows are
            // hidden.
            if (mArrayDatas.size() == 1) {
                ll_page_swiper_container.setVisibility(View.GONE);
            }
        }
        // The maker doc flow edits the pages it receives and offers no add page.
        if (PackageConfigUtils.isPackageMaker() && "doc".equals(mszFrom)) {
            mIsAddNewPage = false;
        }
        // The placeholder is appended last so that hasAddNewPage, getItemCount and the insert in
        // onActivityResult find it at the end.
        if (mIsAddNewPage) {
            mArrayDatas.add(getAddImageFile());
        }

        mEngine = new CaptureEngine(mCtx);

        // Seeds the swipe-direction comparison with the starting page, so the first selection is
        // not read as a move.
        nLastPosition = mSelectedIndex;
    }

    /**
     * Sets up the menus for the entry mode, binds the adapter, wires every button, and finally
     * installs the filter and crop handlers. The mode branches only toggle visibility and
     * ImageFile flags. The shared code after them depends on mIsCropMode and the list as the
     * branches leave them.
     */
    @Override
    public void initControl() {
        // Clears any watermark configuration from an earlier session, except in scanIdCardEdit,
        // where nextStep applies that configuration.
        if (!"scanIdCardEdit".equals(mszFrom)) {
            GlobalSetting.mImageAntiTheftConfigModel = null;
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_SUBSCRIBE_SUCCESS");
        // Registered on mCtx; the receiver reacts only to ACTION_SUBSCRIBE_SUCCESS.
        mCtx.registerReceiver(mBroadcastRecv, intentFilter);

        // Sets the arrow icons and the counter before the adapter exists; this runs again once the
        // starting page is known.
        resetNumbers(0);
        if (mIsEdit) {
            // 编辑模式
            ((LinearLayout) ll_crop.getParent()).setVisibility(View.VISIBLE);
            ((LinearLayout) ll_retake.getParent()).setVisibility(View.GONE);
            ((LinearLayout) ll_rotate.getParent()).setVisibility(View.VISIBLE);
            ((LinearLayout) ll_filter.getParent()).setVisibility(View.GONE);
            ((LinearLayout) ll_signature.getParent()).setVisibility(View.VISIBLE);
            ((LinearLayout) ll_markup.getParent()).setVisibility(View.VISIBLE);
            ((LinearLayout) ll_ocr.getParent()).setVisibility(View.GONE);

            ((LinearLayout) ll_all_0.getParent()).setVisibility(View.GONE);

            // Edit sessions open straight into the filter strip, without the apply-to-all option
            // and without the intro scan animation.
            ll_filter_container_0.setVisibility(View.VISIBLE);
            ll_apply_all_0.setVisibility(View.GONE);
            mIsFilterAnimate = false;
        }

        // No-shadow mode shows only the filter strip. Outside the maker flavour it forces every
        // page onto filter type 1; the maker flavour brings back crop, rotate, retake and
        // deletable pages.
        if (mszFrom.equals("noShadow")) {
            view_dot.setVisibility(View.GONE);
            txv_common_title.setEnabled(false);

            if (mArrayDatas.size() == 1) {
                ll_apply_all.setVisibility(View.GONE);
            }

            mArrayDatas.remove(mArrayDatas.size() - 1); // 移除 + 图标

            ll_bottom_container.setVisibility(View.GONE);
            ll_filter_container_0.setVisibility(View.VISIBLE);
            if (mArrayDatas.size() == 1) {
                ll_apply_all.setVisibility(View.GONE);
                ll_page_swiper_container.setVisibility(View.GONE);
            }
            if (!PackageConfigUtils.isPackageMaker()) {
                for (ImageFile imageFile : mArrayDatas) {
                    imageFile.filterType = 1;
                }
            }

            if (PackageConfigUtils.isPackageMaker()) {
                ((LinearLayout) ll_crop.getParent()).setVisibility(View.VISIBLE);
                ((LinearLayout) ll_retake.getParent()).setVisibility(View.GONE);
                ((LinearLayout) ll_retake_1.getParent()).setVisibility(View.VISIBLE);
                ((LinearLayout) ll_rotate.getParent()).setVisibility(View.VISIBLE);

                ((LinearLayout) ll_all_0.getParent()).setVisibility(View.GONE);

                ll_filter_container_0.setVisibility(View.VISIBLE);
                ll_apply_all_0.setVisibility(View.GONE);
                ll_bottom_container.setVisibility(View.VISIBLE);
                // Maker no-shadow sessions keep their pages deletable, so each page gets its
                // delete-icon flag.
                for (ImageFile imageFile : mArrayDatas) {
                    imageFile.isShowDelIcon = true;
                }
            }

        } else if (mszFrom.equals("scanIdCard")) {
            /* === 证件扫描模式==== */

            // 去除多余图标
            String szPdfName = PdfFile.getDefaultFileName();
            // The title starts as a generated default name, which the rename dialog can change.
            txv_common_title.setText(szPdfName);

            ((LinearLayout) ll_retake.getParent()).setVisibility(View.GONE);
            ((LinearLayout) ll_rotate.getParent()).setVisibility(View.GONE);
            ((LinearLayout) ll_crop.getParent()).setVisibility(View.GONE);
            ((LinearLayout) ll_anti_theft.getParent()).setVisibility(View.VISIBLE);
            ((LinearLayout) ll_edit.getParent()).setVisibility(View.VISIBLE);

            // The hint invites a tap on the page. In id-card scans, the preview's click listener
            // in onBindView forwards that tap to ll_edit.
            tv_tap_crop.setVisibility(View.VISIBLE);
        } else if ("scanIdCardEdit".equals(mszFrom)) {
            ((LinearLayout) ll_rotate.getParent()).setVisibility(View.GONE);
            ((LinearLayout) ll_crop.getParent()).setVisibility(View.GONE);
            ((LinearLayout) ll_anti_theft.getParent()).setVisibility(View.GONE);
            ((LinearLayout) ll_edit.getParent()).setVisibility(View.GONE);
            ((LinearLayout) ll_filter.getParent()).setVisibility(View.GONE);

            ((LinearLayout) ll_rotate_left_0.getParent()).setVisibility(View.VISIBLE);
            ((LinearLayout) ll_rotate_right_0.getParent()).setVisibility(View.VISIBLE);
            ((LinearLayout) ll_all_0.getParent()).setVisibility(View.VISIBLE);

            // scanIdCardEdit opens directly in crop mode with swiping disabled. Each page shows
            // its crop overlay over its original imagePath rather than any edited view path.
            mIsCropMode = true;
            setHasGalleryEffect(false);
            banner.setUserInputEnabled(false);
            ll_crop_container.setVisibility(View.VISIBLE);

            for (ImageFile imageFile : mArrayDatas) {
                imageFile.isShowCropOverlay = true;
                imageFile.isShowDelIcon = false;
                imageFile.hasRotate = false;
                imageFile.setViewImagePath(imageFile.imagePath);
            }
        } else if ("doc".equals(mszFrom)) {
            // 从 doc 界面过来

            for (ImageFile imageFile : mArrayDatas) {
                if (imageFile.isAddMark()) {
                    continue;
                }
                // Doc entries start with overlays and delete icons on; the placeholder is skipped
                // because it has no image.
                imageFile.isShowCropOverlay = true;
                imageFile.isShowDelIcon = true;
                imageFile.hasRotate = false;
            }

            // Only the scanner flavour turns crop mode on for the doc flow at this point; the
            // maker flavour turns it on a few lines below.
            if (PackageConfigUtils.isPackageScanner()) {
                mIsCropMode = true;
            }
            banner.setUserInputEnabled(false);
        }

        // The drawables are cached so later code can read the toggle state by comparing
        // getDrawable() by reference. Every state change must use these same instances.
        drawableLeft = getDrawableByRsid(R.mipmap.ic_page_left);
        drawableLeftDisable = getDrawableByRsid(R.mipmap.ic_page_left_disable);
        drawableRight = getDrawableByRsid(R.mipmap.ic_page_right);
        drawableRightDisable = getDrawableByRsid(R.mipmap.ic_page_right_disable);
        drawableCircleChecked = getDrawableByRsid(R.mipmap.ic_circle_checked);
        drawableCircleUnChecked = getDrawableByRsid(R.mipmap.ic_circle_uncheck);

        img_page_left.setImageDrawable(drawableLeftDisable);
        img_page_right.setImageDrawable(drawableRight);


        // Scanner sessions start with apply-to-all checked, so a filter pick is copied to every
        // page.
        if (PackageConfigUtils.isPackageScanner()) {
            img_apply_all.setImageDrawable(drawableCircleChecked);
        }
        if (PackageConfigUtils.isPackageMaker() && "doc".equals(mszFrom)) {
            mIsFilterAnimate = false;
            mIsCropMode = true;
        }

        if (GlobalSetting.isVip) {
            img_signature_vip.setVisibility(View.INVISIBLE);
            img_recognize_vip.setVisibility(View.INVISIBLE);
        }

        // The apply-to-all toggle is hidden when there is only one real page. That is a list of
        // two when the second entry is the placeholder, and a list of one otherwise.
        if (hasAddNewPage()) {
            if (mArrayDatas.size() == 2) {
                ll_apply_all.setVisibility(View.GONE);
            }
        } else {
            if (mArrayDatas.size() == 1) {
                ll_apply_all.setVisibility(View.GONE);
            }
        }
        setHasGalleryEffect(true);
        // The adapter is given mArrayDatas itself, so later list edits need only a notify call.
        mAdapterImage = new ImageAdapter(mArrayDatas);
        banner.setAdapter(mAdapterImage);
        banner.addPageTransformer(new AlphaPageTransformer());

        // Rebinds the current page once, 600 ms after setup, so onBindView and its crop-point
        // posts run for it a second time.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // 延迟刷新当前页
                mAdapterImage.notifyItemChanged(banner.getCurrentItem());
            }
        }, 600);

        // Each page change logs a direction event, where a move to a higher index counts as a left
        // swipe. It then restores the delete icon on the new page, updates the counter and keeps
        // any open panel in step with the new page.
        banner.addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (!mIsFromArrowClicked) {
                    if (mIsEdit) {
                        if (mIsCropMode) {
                            if (position > nLastPosition) {
                                FirebaseUtils.logEvent("PAGEEDIT_CROP_SWIPE_LEFT");
                            } else if (position < nLastPosition) {
                                FirebaseUtils.logEvent("PAGEEDIT_CROP_SWIPE_RIGHT");
                            }
                        } else if (mIsFilterMode) {
                            if (position > nLastPosition) {
                                FirebaseUtils.logEvent("FILTERCHOICE_SWIPE_LEFT");
                            } else if (position < nLastPosition) {
                                FirebaseUtils.logEvent("FILTERCHOICE_SWIPE_RIGHT");
                            }
                        } else {
                            if (position > nLastPosition) {
                                FirebaseUtils.logEvent("PAGEEDIT_SWIPE_LEFT");
                            } else if (position < nLastPosition) {
                                FirebaseUtils.logEvent("PAGEEDIT_SWIPE_RIGHT");
                            }
                        }
                    } else {
                        // 拍摄模式
                        if (mIsCropMode) {
                            if (position > nLastPosition) {
                                FirebaseUtils.logEvent("CROPBATCH_SWIPE_LEFT");
                            } else if (position < nLastPosition) {
                                FirebaseUtils.logEvent("CROPBATCH_SWIPE_RIGHT");
                            }
                        } else if (mIsFilterMode) {
                            if (position > nLastPosition) {
                                FirebaseUtils.logEvent("FILTERCHOICE_SWIPE_LEFT");
                            } else if (position < nLastPosition) {
                                FirebaseUtils.logEvent("FILTERCHOICE_SWIPE_RIGHT");
                            }
                        } else {
                            if (position > nLastPosition) {
                                FirebaseUtils.logEvent("CROPBATCH_SWIPE_LEFT");
                            } else if (position < nLastPosition) {
                                FirebaseUtils.logEvent("CROPBATCH_SWIPE_RIGHT");
                            }
                        }
                    }
                }
                // Updated even for arrow-driven moves, so the next swipe is compared with the
                // right page.
                nLastPosition = position;
                mIsFromArrowClicked = false;
                mArrayDatas.get(position).isShowDelIcon = true;
                resetNumbers(position);
                // Rebuilds the filter strip for the new page's image and filter type.
                if (ll_filter_container_0.getVisibility() == View.VISIBLE) {
                    filterCurrent();
                }
                // In crop mode, a page that has never been detected is detected now, on the UI
                // thread. It is then rebound with the REFRESH_CROP_POINTS payload, so its posted
                // setCropPoints picks up the new points.
                if (ll_crop_container.getVisibility() == View.VISIBLE) {
                    ImageFile imageFile = getCurrentImageFile();
                    if (imageFile != null) {
                        if (ll_crop_container.getVisibility() == View.VISIBLE) {
                            if (imageFile.cropRealPoints == null) {
                                detectImage(imageFile);
                                mAdapterImage.notifyItemChanged(position, REFRESH_CROP_POINTS);
                            }
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Jumps to the requested page without animation. The size guard below keeps an
        // out-of-range index from throwing when its delete icon is flagged.
        banner.setCurrentItem(mSelectedIndex, false);
        if (mArrayDatas.size() > mSelectedIndex) {
            mArrayDatas.get(mSelectedIndex).isShowDelIcon = true;
        }

        // Edit and no-shadow sessions open with the filter strip visible, so the strip is filled
        // for the starting page.
        if (ll_filter_container_0.getVisibility() == View.VISIBLE) {
            filterCurrent();
        }
        resetNumbers(mSelectedIndex);
        // Each arrow tap moves one page and updates the counter directly, bounded by index 0 and
        // the last position. The right arrow can land on the placeholder, and resetNumbers answers
        // that by disabling the bottom menu.
        img_page_left.setOnClickListener(v -> {
            mIsFromArrowClicked = true;
            if (nInterfaceType == 0) {
                FirebaseUtils.logEventScanner("CROPBATCH_LEFTICON_TAP");
            } else if (nInterfaceType == 1) {
                FirebaseUtils.logEventScanner("EDITBATCH_LEFTICON_TAP");
            } else if (nInterfaceType == 2) {
                FirebaseUtils.logEventScanner("PAGEEDIT_LEFTICON_TAP");
            }

            int nIndex = banner.getCurrentItem();
            nIndex--;
            if (nIndex >= 0) {
                banner.setCurrentItem(nIndex, true);
                resetNumbers(nIndex);
            }
        });

        img_page_right.setOnClickListener(v -> {
            mIsFromArrowClicked = true;
            if (nInterfaceType == 0) {
                FirebaseUtils.logEventScanner("CROPBATCH_RIGHTICON_TAP");
            } else if (nInterfaceType == 1) {
                FirebaseUtils.logEventScanner("EDITBATCH_RIGHTICON_TAP");
            } else if (nInterfaceType == 2) {
                FirebaseUtils.logEventScanner("PAGEEDIT_RIGHTICON_TAP");
            }
            int nIndex = banner.getCurrentItem();
            nIndex++;
            if (nIndex < mArrayDatas.size()) {
                banner.setCurrentItem(nIndex, true);
                resetNumbers(nIndex);
            }
        });

        ll_retake.setOnClickListener(v -> {
            if (PackageConfigUtils.isPackageMaker()) {
                FirebaseUtils.logEventScanner("EDIT_RETAKE_TAP");
            } else {
                FirebaseUtils.logEventScanner("CROPBATCH_RETAKE_TAP");
            }

            // indexOf(null) gives -1 when the current page is the placeholder, which turns the
            // replacement in onActivityResult into a no-op.
            ImageFile imageFile = getCurrentImageFile();
            nRetakeIndex = mArrayDatas.indexOf(imageFile);

            ArrayList<ImageFile> arrayImages = new ArrayList<>();
            arrayImages.addAll(mArrayDatas);

            if (arrayImages.size() > 0) {
                arrayImages.remove(arrayImages.size() - 1);
            }
            // When a result carries an "imageFile" extra, onActivityResult puts that image at
            // nRetakeIndex.
            CameraActivity.navThis(mCtx, "replace", mPdfFile, null);
        });

        ll_retake_1.setOnClickListener(v -> {
            // The second retake button in the maker no-shadow layout reuses ll_retake's handler.
            ll_retake.performClick();
        });

        ll_rotate.setOnClickListener(v -> {
            if (nInterfaceType == 0) {
                FirebaseUtils.logEventScanner("CROPBATCH_ROTATE_TAP");
            } else if (nInterfaceType == 1) {
                if (PackageConfigUtils.isPackageMaker()) {
                    FirebaseUtils.logEventScanner("EDIT_ROTATE_TAP");
                }
            } else if (nInterfaceType == 2) {
                FirebaseUtils.logEventScanner("PAGEEDIT_ROTATE_TAP");
            }
            FirebaseUtils.logEvent("CROPBATCH_ROTATE_TAP");
            // rotateDegreeInc accumulates the net turn, which cropImageInBackground applies after
            // warping. Two taps give -180.
            ImageFile imageFile = getCurrentImageFile();
            if (imageFile != null) {
                imageFile.setRotateDegree(imageFile.rotateDegree - 90);
                imageFile.rotateDegreeInc -= 90;
                // saveImageResultPathWithRotate is called after both angles change. The
                // full-resolution crop view, if already built, is turned by the same -90.
                imageFile.saveImageResultPathWithRotate();
                if (imageFile.cropImageViewForCrop != null) {
                    imageFile.cropImageViewForCrop.rotateImage(-90);
                }
                refreshCurrent();
            }
        });

        // Renaming works on a throwaway PdfFile that carries only the current title. On completion
        // that object, given a fresh GUID id, replaces mPdfFile and the title, and nextStep later
        // passes it on.
        txv_common_title.setOnClickListener(v -> {
            FileService fileService = new FileService();
            PdfFile pdfFile = new PdfFile();
            pdfFile.fileName = txv_common_title.getText().toString();
            // A completed rename keeps the pending deletions, so nextStep still removes them from
            // the database.
            fileService.showRenameWindow(mCtx, pdfFile, null, new FileService.IOnFileServiceEvent() {
                @Override
                protected void onCompleted(Object value) {
                    PdfFile pdfFile = (PdfFile) value;
                    pdfFile.id = Utility.getGUID();
                    txv_common_title.setText(pdfFile.fileName);
                    mPdfFile = pdfFile;
                }
            });
        });

        // Signing starts from the current page. An RQ_SIGNATURE result then replaces that page's
        // view path, and refreshCurrent rebinds it.
        ll_signature.setOnClickListener(v -> {
            FirebaseUtils.logEventScanner("PAGEEDIT_SIGN_TAP");
            ImageFile imageFile = getCurrentImageFile();
            SignaturePreviewActivity.navThis(mCtx, imageFile);
        });

        // The markup popup edits the current page. An RQ_DOODLE result's "key_image_path" becomes
        // that page's view path.
        ll_markup.setOnClickListener(v -> {
            FirebaseUtils.logEventScanner("PAGEEDIT_MARKUP_TAP");
            ImageFile imageFile = getCurrentImageFile();
            // 标记
            ViewUtils.showPopupMarkMenu(mCtx, getWindow().getDecorView(), imageFile);
        });

        ll_ocr.setOnClickListener(v -> {

            FirebaseUtils.logEvent("PAGEEDIT_RECOGNIZE_TAP");
            // Non-VIP users are sent to the subscription screen instead. OCR runs on the page's
            // original imagePath, not on its filtered view path.
            if (!GlobalSetting.isVip) {
                VipActivity.navThis(mCtx, "edit_ocr");
                return;
            }
            ImageFile imageFile = getCurrentImageFile();
            OCRActivity.navThis(mCtx, imageFile.imagePath);
        });

        ll_anti_theft.setOnClickListener(v -> {
            // Only real pages go to the watermark screen. Its RQ_ANTI_THEFT result replaces the
            // whole list and appends the placeholder again.
            List<ImageFile> ds = new ArrayList<>();

            for (int i = 0; i < mArrayDatas.size(); i++) {
                ImageFile imageFile = mArrayDatas.get(i);
                if (imageFile.isAddMark()) {
                    continue;
                }
                ds.add(imageFile);
            }
            AntiWatermarkActivity.navThis(mCtx, mszFrom, null, ds, false);
        });

        ll_edit.setOnClickListener(v -> {
            // Opens a nested scanIdCardEdit session of this activity. If the first page is a
            // merged double-sided card, its obj holds the source pages set by
            // cropImageInBackground. Those are edited instead, with subFrom idCard_Double, so
            // finishing merges them again. The result returns under RQ_EDIT_PAGE.
            ArrayList<ImageFile> arrayImages = mArrayDatas;
            String szSubFrom = "";
            if ("scanIdCard".equals(mszFrom) && mArrayDatas.size() > 0) {
                ImageFile imageFile = mArrayDatas.get(0);
                if (imageFile.obj instanceof List) {
                    arrayImages = (ArrayList<ImageFile>) imageFile.obj;
                    szSubFrom = "idCard_Double";
                }
            }
            navThis(mCtx, "scanIdCardEdit", szSubFrom, null, arrayImages, false, banner.getCurrentItem(), 0);
        });

        ll_next.setOnClickListener(v -> {
            nextStep();
        });

        // First-run guider animations play until nextStep or the apply-all button clears their
        // preference flags. Crop and edit modes track separate flags.
        if (mIsCropMode) {
            boolean isFirst = SpUtils.getIsFirstCropNextGuider();
            if (isFirst) {
                lot_animation.setAnimation("lottie/guider_crop.json");
                lot_animation.playAnimation();
            }
        } else {
            boolean isFirst = SpUtils.getIsFirstEditNextGuider();
            if (isFirst) {
                lot_animation.setAnimation("lottie/guider_crop.json");
                lot_animation.playAnimation();
            }
        }
        boolean isFirst = SpUtils.getIsFirstEditFilterNextGuider();
        if (isFirst) {
            lot_animation_filter.setAnimation("lottie/guider_crop.json");
            lot_animation_filter.playAnimation();
        }
        // initFilterEvent compares drawables against the cached instances, so it must run after
        // they are loaded above.
        initFilterEvent();
        initCropEvent();
    }

    @Override
    public void initData() {
        /* ==== 处理分享和打开的文件 ==== */
        BaseActivity.thread_sharedOrOpen(this, new BaseActivity.IOnSharedOpenCallback() {
            @Override
            public void onComplete(ArrayList<ImageFile> arrayValues) {
                // Each incoming page gets filter type 1 before it is appended after the existing
                // entries.
                for (ImageFile imageFile : arrayValues) {
                    imageFile.filterType = 1;
                }
                mArrayDatas.addAll(arrayValues);

                mAdapterImage.notifyDataSetChanged();

                // The counter is reset to page 0, while the banner position itself is not moved
                // here.
                resetNumbers(0);
                filterCurrent();
            }

            @Override
            public void onError() {
                Utility.toastMakeError(mCtx, getResources().getString(R.string.oper_err));
            }
        });
        /* ==== end 处理分享和打开的文件 ==== */
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mBroadcastRecv);

        // Recycles each page's bitmaps and drops the view references held on the ImageFile
        // objects. Any exception ends the loop and is not rethrown.
        try {
            for (ImageFile imageFile : mArrayDatas) {
                imageFile.cropImageView.getBitmap().recycle();
                imageFile.cropImageViewForCrop.getBitmap().recycle();
                imageFile.cropImageView = null;
                imageFile.cropImageViewForCrop = null;
                imageFile.imgDelete = null;
            }
        } catch (Exception e) {

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results that carry data are handled; each request code maps to one flow
        // started from this screen.
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == ConstValue.RQ_SELECTED_IMAGE) {
                ArrayList<ImageFile> arrayImageFiles = (ArrayList<ImageFile>) data.getSerializableExtra("arrayImages");
                if (arrayImageFiles != null) {
                    // New images go just before the last entry, which is the placeholder, and the
                    // banner moves to the first of them. Example: [A, B, +] plus [C, D] gives [A,
                    // B, C, D, +]; nIndex is 3 and nNewIndex is 2, which is C.
                    int nIndex = mArrayDatas.size();
                    mArrayDatas.addAll(mArrayDatas.size() - 1, arrayImageFiles);
                    mAdapterImage.notifyDataSetChanged();

                    int nNewIndex = nIndex - 1;
                    resetNumbers(nNewIndex);
                    banner.setCurrentItem(nNewIndex);
                }

                // A single "imageFile" extra is the retaken page. It takes the slot recorded in
                // nRetakeIndex with its delete icon shown, and the filter strip is refreshed.
                ImageFile imageFile = (ImageFile) data.getSerializableExtra("imageFile");
                if (imageFile != null) {
                    if (!mIsEdit) {
                        if (PackageConfigUtils.isPackageScanner()) {
                            // 显示裁剪框
                            imageFile.isShowCropOverlay = true;
                        }
                    }
                    if (nRetakeIndex >= 0 && nRetakeIndex < mArrayDatas.size()) {
                        imageFile.isShowDelIcon = true;
                        mArrayDatas.remove(nRetakeIndex);
                        mArrayDatas.add(nRetakeIndex, imageFile);

                        mAdapterImage.notifyItemChanged(nRetakeIndex);

                        filterCurrent();
                    }
                }

            } else if (requestCode == ConstValue.RQ_SIGNATURE) {
                // 数字签名
                ImageFile imageFile = (ImageFile) data.getSerializableExtra("imageFile");
                // The signed image becomes the current page's view path, while imagePath keeps the
                // original.
                ImageFile imageFileCurrent = getCurrentImageFile();
                imageFileCurrent.setViewImagePath(imageFile.imagePath);
                refreshCurrent();
                mHasSign = true;
            } else if (requestCode == ConstValue.RQ_DOODLE) {
                // 编辑
                String szImagePath = data.getStringExtra("key_image_path");

                ImageFile imageFileCurrent = getCurrentImageFile();
                imageFileCurrent.setViewImagePath(szImagePath);
                refreshCurrent();
                mHasDoodle = true;
            } else if (requestCode == ConstValue.RQ_ANTI_THEFT) {
                // The watermark screen returns only real pages, so the placeholder is appended
                // again here.
                List<ImageFile> arrayImages = (List<ImageFile>) data.getSerializableExtra("arrayImages");
                mArrayDatas.clear();
                mArrayDatas.addAll(arrayImages);
                mArrayDatas.add(getAddImageFile());
                mAdapterImage.notifyDataSetChanged();
            } else if (requestCode == ConstValue.RQ_EDIT_PAGE) {
                // Handles the nested scanIdCardEdit session started by ll_edit by replacing the
                // list with its edited pages.
                String szFrom = data.getStringExtra("from");

                if ("scanIdCardEdit".equals(szFrom)) {
                    ArrayList<ImageFile> arrayImages = (ArrayList<ImageFile>) data.getSerializableExtra("arrayImages");
                    mArrayDatas.clear();
                    mArrayDatas.addAll(arrayImages);
                    if (mIsAddNewPage) {
                        mArrayDatas.add(getAddImageFile());
                    }
                    mAdapterImage.notifyDataSetChanged();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True when the last entry is the placeholder; false for an empty list.
     */
    private boolean hasAddNewPage() {
        if (mArrayDatas.size() > 0) {
            ImageFile imageFile = mArrayDatas.get(mArrayDatas.size() - 1);
            return imageFile.isAddMark();
        }
        return false;
    }

    private void initFilterEvent() {

        // The scanner flavour shows the apply-and-continue button, which forwards its tap to
        // cv_apply_all.
        if (PackageConfigUtils.isPackageScanner()) {
            cv_apply_all.setVisibility(View.GONE);
            cv_apply_all_next.setVisibility(View.VISIBLE);
        }

        // Enters filter mode. Each real page's filterType is copied to filterTypeBackup, so
        // finishFilterMenu(false) can undo every choice made in the strip.
        ll_filter.setOnClickListener(v -> {
            if (mIsEdit) {
                FirebaseUtils.logEvent("FILTERCHOICE_DISPLAY");
            } else {
                FirebaseUtils.logEvent("CROPBATCH_FILTERCHOICE_TAP");
            }

            setHasGalleryEffect(false);
            mIsFilterMode = true;

            ll_filter_container_0.setVisibility(View.VISIBLE);
            ll_bottom_container.setVisibility(View.GONE);

            mCurrentImageFile = getCurrentImageFile();

            for (ImageFile imageFile : mArrayDatas) {
                if (imageFile.isAddMark()) {
                    continue;
                }
                imageFile.filterTypeBackup = imageFile.filterType;
            }
            filterCurrent();
        });

        cv_apply_all.setOnClickListener(v -> {
            SpUtils.setIsFirstEditFilterNextGuider(false);
            lot_animation_filter.setVisibility(View.INVISIBLE);

            // The toggle state is read by comparing drawable references with the cached instances
            // that ll_apply_all sets.
            if (img_apply_all.getDrawable() == drawableCircleChecked) {
                // 应用全部
                mProgressDlg.showDialog(new ProgressDlg.EventsInProgressDlg() {
                    @Override
                    public Object doInBackground(String... strings) {
                        for (ImageFile imageFile : mArrayDatas) {
                            imageFile.filterType = mFilterType;

                            filterImage(imageFile, imageFile.filterType, -1);
                        }
                        return null;
                    }

                    @Override
                    public void onMainExecute(Object value) {
                        mAdapterImage.notifyDataSetChanged();
                    }
                }, getResources().getString(R.string.handling));
            } else {
                // When unchecked, only an analytics event naming the current page's filter is
                // sent, because the filter was already applied when it was picked.
                int filterType = getCurrentImageFile().filterType;
                String szFilterName = "orignal";
                switch (filterType) {
                    case 5:
                        szFilterName = "magic";
                        break;

                    case 4:
                        szFilterName = "lighten";
                        break;

                    case 3:
                        szFilterName = "bw";
                        break;

                    case 2:
                        szFilterName = "gray";
                        break;

                    case 1:
                        szFilterName = "no_shadow";
                        break;
                }

                Bundle bundle = new Bundle();
                bundle.putString("filter", szFilterName);
                bundle.putString("Apply_to_all_pages", "no");
                FirebaseUtils.logEvent("FILTERCHOICE_NEXT_TAP", bundle);

                if ("noShadow".equals(mszFrom)) {
                    // 去阴影模式
                    ll_next.performClick();
                }

            }
            // No-shadow mode keeps the strip open, since it is that mode's main view. Everywhere
            // else, filter mode closes and the chosen filters are kept.
            if (!"noShadow".equals(mszFrom)) {
                finishFilterMenu(true);
            }
        });

        cv_apply_all_next.setOnClickListener(v -> {
            cv_apply_all.performClick();
        });

        // Toggles apply-to-all by swapping between the two cached drawables. filterCurrent's
        // callback and cv_apply_all read the state back by reference.
        ll_apply_all.setOnClickListener(v -> {
            FirebaseUtils.logEventScanner("EDITBATCH_APPLY2ALL_TAP");
            if (img_apply_all.getDrawable() == drawableCircleUnChecked) {
                img_apply_all.setImageDrawable(drawableCircleChecked);
            } else {
                img_apply_all.setImageDrawable(drawableCircleUnChecked);
            }

        });
    }

    private void initCropEvent() {

        // Enters crop mode: swiping is locked and the crop panel replaces the bottom menu. Every
        // entry's overlay is switched on and its view path reset to imagePath, so cropping starts
        // again from the original file.
        ll_crop.setOnClickListener(v -> {
            if (PackageConfigUtils.isPackageMaker()) {
                FirebaseUtils.logEventScanner("EDIT_CROP_TAP");
            } else {
                if (mIsEdit) {
                    // 编辑模式裁剪
                    FirebaseUtils.logEventScanner("PAGEEDIT_CROP_TAP");
                    FirebaseUtils.logEvent("PAGEEDIT_CROP_DISPLAY");
                } else {
                    // 拍摄裁剪
                    FirebaseUtils.logEvent("CROPBATCH_CROP_TAP");
                    if (PackageConfigUtils.isPackageMaker()) {
                        FirebaseUtils.logEventScanner("EDIT_CROP_TAP");
                    }
                }
            }

            mIsCropMode = true;
            setHasGalleryEffect(false);
            banner.setUserInputEnabled(false);

            ll_crop_container.setVisibility(View.VISIBLE);
            ll_bottom_container.setVisibility(View.GONE);

            if (PackageConfigUtils.isPackageMaker()) {
                ll_filter_container_1.setVisibility(View.GONE);
            }

            // The label names what the next tap will do: "all" expands the frame to the whole
            // image, and "auto" restores the detected points.
            tv_all_auto.setText(R.string.all);
            tv_all_auto_0.setText(tv_all_auto.getText());
            img_all_auto.setImageResource(R.mipmap.ic_full_all);
            img_all_auto_0.setImageResource(R.mipmap.ic_full_all);
            ImageFile imageFile = getCurrentImageFile();
            // Only the current page is detected here; other pages are detected when onPageSelected
            // reaches them.
            if (imageFile != null && imageFile.cropRealPoints == null) {
                detectImage(imageFile);
            }

            for (ImageFile file : mArrayDatas) {
                file.isShowCropOverlay = true;
                file.isShowDelIcon = false;
                file.hasRotate = false;
                file.setViewImagePath(file.imagePath);
            }

            mAdapterImage.notifyDataSetChanged();

        });

        // In crop mode, rotation is only recorded. cropImageInBackground applies rotateDegreeInc
        // after warping, and rotateDirection tells onBindView which way to turn the views when
        // hasRotate is set. Example: a left tap then a right tap leaves rotateDegreeInc at 0.
        ll_rotate_left.setOnClickListener(v -> {
            if (PackageConfigUtils.isPackageMaker()) {
                FirebaseUtils.logEventScanner("CROP_LEFT_TAP");
            } else if (mIsEdit) {
                FirebaseUtils.logEvent("PAGEEDIT_CROP_LEFT_TAP");
            }

            ImageFile imageFile = getCurrentImageFile();
            if (imageFile != null) {
                imageFile.setRotateDegree(imageFile.rotateDegree - 90);
                imageFile.rotateDirection = -1;
                imageFile.rotateDegreeInc = imageFile.rotateDegreeInc - 90;
                refreshCurrent();
            }
        });

        // Mirror of ll_rotate_left, using +90 and rotateDirection 1.
        ll_rotate_right.setOnClickListener(v -> {
            if (PackageConfigUtils.isPackageMaker()) {
                FirebaseUtils.logEventScanner("CROP_RIGHT_TAP");
            } else if (mIsEdit) {
                FirebaseUtils.logEvent("PAGEEDIT_CROP_RIGHT_TAP");
            }

            ImageFile imageFile = getCurrentImageFile();
            imageFile.setRotateDegree(imageFile.rotateDegree + 90);
            imageFile.rotateDirection = 1;
            imageFile.rotateDegreeInc = imageFile.rotateDegreeInc + 90;
            refreshCurrent();
        });

        // Compares the label with the localized "auto" string to choose the direction. Both crop
        // views are updated so the preview frame and the full-resolution frame match.
        ll_all.setOnClickListener(v -> {
            ImageFile imageFile = getCurrentImageFile();

            if (tv_all_auto.getText().equals(getResources().getText(R.string.auto))) {
                if (nInterfaceType == 0) {
                    FirebaseUtils.logEventScanner("CROPBATCH_AUTO_TAP");
                } else if (nInterfaceType == 1) {
                    FirebaseUtils.logEventScanner("");
                } else if (nInterfaceType == 2) {
                    if (PackageConfigUtils.isPackageMaker()) {
                        FirebaseUtils.logEventScanner("CROP_AUTO_TAP");
                    } else {
                        FirebaseUtils.logEventScanner("PAGELIST_AUTO_TAP");
                    }
                }
                // 重置为自动矩形
                if (imageFile.cropImageView != null) {
                    // Resets the frame to the stored detected points.
                    imageFile.cropImageView.setCropPoints(imageFile.cropRealPoints);
                }
                imageFile.cropImageViewForCrop.setCropPoints(imageFile.cropRealPoints);

                tv_all_auto.setText(R.string.all);
                img_all_auto.setImageResource(R.mipmap.ic_full_all);
                tv_all_auto_0.setText(tv_all_auto.getText());
                img_all_auto_0.setImageResource(R.mipmap.ic_full_all);
            } else {
                if (nInterfaceType == 0) {
                    FirebaseUtils.logEventScanner("CROPBATCH_ALL_TAP");
                } else if (nInterfaceType == 1) {
                    FirebaseUtils.logEventScanner("");
                } else if (nInterfaceType == 2) {
                    if (PackageConfigUtils.isPackageMaker()) {
                        FirebaseUtils.logEventScanner("CROP_ALL_TAP");
                    } else {
                        FirebaseUtils.logEventScanner("PAGELIST_ALL_TAP");
                    }
                }
                tv_all_auto.setText(R.string.auto);
                img_all_auto.setImageResource(R.mipmap.ic_full_auto);
                tv_all_auto_0.setText(tv_all_auto.getText());
                img_all_auto_0.setImageResource(R.mipmap.ic_full_auto);

                if (imageFile.cropImageView != null) {
                    imageFile.cropImageView.setCropPoints(imageFile.cropImageView.getWholeCropPoints());
                }
                imageFile.cropImageViewForCrop.setCropPoints(imageFile.cropImageViewForCrop.getWholeCropPoints());
            }
        });

        // The _0 buttons belong to the alternate crop layout shown in scanIdCardEdit and forward
        // to the main handlers.
        ll_rotate_left_0.setOnClickListener(v -> {
            ll_rotate_left.performClick();
        });
        ll_rotate_right_0.setOnClickListener(v -> {
            ll_rotate_right.performClick();
        });
        ll_all_0.setOnClickListener(v -> {
            ll_all.performClick();
        });

        // Commits crop mode. The progress dialog stays up while cropImage warps and saves every
        // touched page on a worker thread, and it is closed when crop mode is left with the
        // results kept.
        cv_crop_finish.setOnClickListener(v -> {
            if (PackageConfigUtils.isPackageMaker()) {
                FirebaseUtils.logEventScanner("CROP_NEXT_TAP");
            } else {
                if (mIsEdit) {
                    FirebaseUtils.logEvent("PAGEEDIT_CROP_NEXT_TAP");
                } else {
                    // 裁切 下一步
                    FirebaseUtils.logEvent("CROPBATCH_NEXT_TAP");
                }
            }

            if (PackageConfigUtils.isPackageMaker()) {
                ll_filter_container_1.setVisibility(View.VISIBLE);
            }


            mProgressDlg.showDialog();
            cropImage(0);
        });
    }

    /**
     * Payload passed to notifyItemChanged when onPageSelected has just detected crop points for a
     * page.
     */
    final String REFRESH_CROP_POINTS = "REFRESH_CROP_POINTS";

    /* ==== 计算裁剪边界 ==== */
    private void detectImage(ImageFile imageFile) {
        // Decodes the full image and asks the engine for the page quadrilateral. A return of 0
        // stores the points in cropRealPoints; any other value leaves the field untouched, and the
        // whole-image frame is used. The image path is kept in preferences only while the
        // detection call runs, and both callers run this on the UI thread.
        float[] pointsDetect = new float[32];
        Bitmap bitmapPreview = BitmapFactory.decodeFile(imageFile.imagePath);

        SpUtils.saveTempCheckRectPath(imageFile.imagePath);
        int nRet = mEngine.RectangleDetectByBitmapWithOffset(bitmapPreview, pointsDetect, ConstValue.BITMAP_RECT_OFFSET_VALUE);
        SpUtils.clearTempCheckRectPath();

        boolean bRet = nRet == 0;
        if (bRet) {
            imageFile.cropRealPoints = pointsDetect;
        }
        // The decoded bitmap is needed only for detection, so it is recycled right away.
        if (bitmapPreview != null) {
            bitmapPreview.recycle();
        }
    }
    /* ==== end 计算裁剪边界 ==== */

    class ImageAdapter extends BannerAdapter<ImageFile, ImageAdapter.BannerViewHolder> {

        /**
         * Shares mArrayDatas with the activity; onBindViewHolder reads the activity's field
         * directly.
         */
        public ImageAdapter(List<ImageFile> datas) {
            super(datas);
        }

        /**
         * Edit, no-shadow and id-card sessions show every entry. Otherwise, crop and filter modes
         * hide a trailing placeholder. Example: [A, B, +] gives 2 in crop mode and 3 outside it.
         */
        @Override
        public int getItemCount() {
            int nLen = 0;
            boolean hasAddImage = false;
            if (mIsEdit || "noShadow".equals(mszFrom) || "scanIdCard".equals(mszFrom)) {
                return mArrayDatas.size();
            }

            if (mArrayDatas.size() > 0) {
                hasAddImage = mArrayDatas.get(mArrayDatas.size() - 1).isAddMark();
            }

            if (mIsFilterMode || mIsCropMode) {
                if (hasAddImage) {
                    nLen = mArrayDatas.size() - 1;
                } else {
                    nLen = mArrayDatas.size();
                }
            } else {
                nLen = mArrayDatas.size();
            }
            return nLen;
        }

        @Override
        public BannerViewHolder onCreateHolder(ViewGroup parent, int viewType) {
            // Each page item fills the banner. The crop views belong to the ImageFile and are
            // attached in onBindView.
            View view = LayoutInflater.from(mCtx).inflate(R.layout.item_mul_edit_page, parent, false);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            view.setLayoutParams(lp);
            return new BannerViewHolder(view);
        }

        @Override
        public void onBindViewHolder(BannerViewHolder holder, int position, List<Object> payloads) {
            // Before the normal bind, the full-resolution crop view, if built, reapplies its frame
            // once posted: the detected points if present, otherwise the whole image. The null
            // check inside the post covers views that onDestroy released. Setting
            // isValidateCropImageForCrop tells wrapBitmap to use this view's live polygon.
            ImageFile data = mArrayDatas.get(position);
            if (data.cropImageViewForCrop != null) {
                data.cropImageViewForCrop.post(new Runnable() {
                    @Override
                    public void run() {
                        if (data.cropImageViewForCrop == null) return;
                        data.isValidateCropImageForCrop = true;
                        if (data.cropRealPoints != null) {
                            data.cropImageViewForCrop.setCropPoints(data.cropRealPoints);
                        } else {
                            data.cropImageViewForCrop.setCropPoints(data.cropImageViewForCrop.getWholeCropPoints());
                        }
                    }
                });
            }

            super.onBindViewHolder(holder, position, payloads);
        }

        @Override
        public void onBindView(BannerViewHolder holder, ImageFile data, int position, int size) {
            // Each ImageFile owns its two CropImageViews and its delete icon, created on the first
            // bind and reused afterwards. Because holders are recycled, these views are detached
            // from any previous parent before being added here.
            final BannerViewHolder fHolder = holder;
            final ImageFile fData = data;

            if (data.cropImageView == null) {
                // The preview shows the thumbnail with a whole-image frame and forwards taps to
                // ll_edit during id-card scans.
                data.cropImageView = new CropImageView(mCtx);
                data.cropImageView.isMulEditPage = true;
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                data.cropImageView.setLayoutParams(layoutParams);
                data.cropImageView.setAutoZoomEnabled(false);
                data.cropImageView.setClipChildren(false);
                data.cropImageView.setImageBitmap(data.getBitmapThumb());
                data.cropImageView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (data.cropImageView != null) {
                            data.cropImageView.setCropPoints(data.cropImageView.getWholeCropPoints());
                        }
                    }
                });

                data.cropImageView.setOnClickListener(v -> {
                    if ("scanIdCard".equals(mszFrom)) {
                        ll_edit.performClick();
                    }
                });

                // Full-resolution view used in crop mode; its bitmap is decoded from imagePath.
                data.cropImageViewForCrop = new CropImageView(mCtx);
                data.cropImageViewForCrop.isMulEditPage = true;
                FrameLayout.LayoutParams layoutParamsForCrop = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                data.cropImageViewForCrop.setLayoutParams(layoutParamsForCrop);
                data.cropImageViewForCrop.setAutoZoomEnabled(false);
                data.cropImageViewForCrop.setClipChildren(false);
                data.cropImageViewForCrop.setImageBitmap(BitmapFactory.decodeFile(data.imagePath));
                data.cropImageViewForCrop.post(new Runnable() {
                    @Override
                    public void run() {
                        data.isValidateCropImageForCrop = true;
                        if (data.cropRealPoints != null) {
                            data.cropImageViewForCrop.setCropPoints(data.cropRealPoints);
                        } else {
                            data.cropImageViewForCrop.setCropPoints(data.cropImageViewForCrop.getWholeCropPoints());
                        }
                    }
                });

                data.imgDelete = new ImageView(mCtx);
                data.imgDelete.setImageResource(R.mipmap.ic_delete);

                FrameLayout.LayoutParams layoutParamsDelete = new FrameLayout.LayoutParams(Utility.dip2px(mCtx, 22),
                        Utility.dip2px(mCtx, 22));
                // The delete icon starts off-screen, at -100 dp margins, until resetDeletePosition
                // moves it.
                layoutParamsDelete.leftMargin = Utility.dip2px(mCtx, -100);
                layoutParamsDelete.topMargin = layoutParamsDelete.leftMargin;
                data.imgDelete.setLayoutParams(layoutParamsDelete);
            }
            // The container is emptied and the shared views detached first, because adding a view
            // that still has a parent throws IllegalStateException.
            holder.rl_cropimage_container.removeAllViews();

            if (data.cropImageView.getParent() instanceof FrameLayout) {
                FrameLayout frameLayout = (FrameLayout) data.cropImageView.getParent();
                frameLayout.removeView(data.cropImageView);
                frameLayout.removeView(data.imgDelete);
            }

            if (data.cropImageViewForCrop.getParent() instanceof FrameLayout) {
                FrameLayout frameLayout = (FrameLayout) data.cropImageViewForCrop.getParent();
                frameLayout.removeView(data.cropImageViewForCrop);
                frameLayout.removeView(data.imgDelete);
            }

            // Crop mode nests the delete icon inside the full-resolution crop view at child index
            // 2. Otherwise the icon sits beside the preview in the holder's container.
            if (mIsCropMode) {
                holder.rl_cropimage_container.addView(data.cropImageViewForCrop, 0);
                data.cropImageViewForCrop.removeView(data.imgDelete);
                data.cropImageViewForCrop.addView(data.imgDelete, 2);
            } else {
                holder.rl_cropimage_container.addView(data.cropImageView, 0);
                ViewGroup viewGroup = (ViewGroup) data.imgDelete.getParent();
                if (viewGroup != null) {
                    viewGroup.removeView(data.imgDelete);
                }
                holder.rl_cropimage_container.addView(data.imgDelete);
            }

            data.viewHolder = holder;
            // The placeholder shows the camera tile, which opens NewCameraActivity in "addEdit"
            // mode to add pages.
            if (data.isAddMark()) {
                // ==== 显示摄影机 ====

                holder.rl_image_container.setVisibility(View.GONE);
                holder.rl_camera.setVisibility(View.VISIBLE);

                holder.rl_camera.setOnClickListener(v -> {
                    FirebaseUtils.logEvent("CROPBATCH_ADD_TAP");

                    ArrayList<ImageFile> arrayImages = new ArrayList<>();
                    arrayImages.addAll(mArrayDatas);
                    arrayImages.remove(arrayImages.size() - 1);
                    NewCameraActivity.navThis(mCtx, "addEdit", mPdfFile, null);
                });
            } else {
                Bitmap bitmap = data.getBitmapThumb();
                data.cropImageView.setShowCropOverlay(data.isShowCropOverlay);
                data.cropImageViewForCrop.setShowCropOverlay(data.isShowCropOverlay);

                // With the overlay on, dragging the frame writes both point sets back to the
                // ImageFile found through the view's tag, so crop results survive rebinding. In
                // edit mode the drag event is logged once per touch. For the full-resolution view
                // outside edit mode, the event is logged on every change.
                if (data.isShowCropOverlay) {
                    // 显示裁剪覆盖
                    data.cropImageView.setTag(data);
                    data.cropImageView.setOnPolygonViewChanged(new CropImageView.IOnPolygonMoveChanged() {
                        @Override
                        public void onChanged(CropImageView cropImageView) {
                            if (mIsEdit) {
                                if (!mIsCropDragRecorded) {
                                    FirebaseUtils.logEvent("PAGEEDIT_CROP_CROPAREA_DRAG");
                                }
                                mIsCropDragRecorded = true;
                            }

                            ImageFile imageFile = (ImageFile) cropImageView.getTag();
                            imageFile.cropPoints = cropImageView.getPolygonViewCropPointsOrigin();
                            imageFile.cropRealPoints = cropImageView.getPolygonViewCropPoints();
                        }

                        @Override
                        public void onKeyDown() {
                            mIsCropDragRecorded = false;
                        }
                    });

                    data.cropImageViewForCrop.setTag(data);
                    data.cropImageViewForCrop.setOnPolygonViewChanged(new CropImageView.IOnPolygonMoveChanged() {
                        @Override
                        public void onChanged(CropImageView cropImageView) {
                            if (mIsEdit) {
                                if (!mIsCropDragRecorded) {
                                    FirebaseUtils.logEvent("PAGEEDIT_CROP_CROPAREA_DRAG");
                                }
                                mIsCropDragRecorded = true;
                            } else {
                                FirebaseUtils.logEvent("CROPBATCH_CROPAREA_DRAG");
                            }

                            ImageFile imageFile = (ImageFile) cropImageView.getTag();
                            imageFile.cropPoints = cropImageView.getPolygonViewCropPointsOrigin();
                            imageFile.cropRealPoints = cropImageView.getPolygonViewCropPoints();
                        }

                        @Override
                        public void onKeyDown() {
                            mIsCropDragRecorded = false;
                        }
                    });
                } else {
                    // Without an overlay, the preview shows the filtered thumbnail.
                    data.cropImageView.setShowCropOverlay(false);
                    data.cropImageViewForCrop.setShowCropOverlay(false);
                    // 滤镜
                    bitmap = data.filterImage(mCtx, bitmap, false);
                }
                data.cropImageView.setImageBitmap(bitmap);

                // The scan animation is posted to run after layout, because animateFilter measures
                // the view.
                if (mIsFilterAnimate) {
                    // 滤镜切换前进行动画
                    mIsFilterAnimate = false;

                    data.cropImageView.post(new Runnable() {
                        @Override
                        public void run() {
                            animateFilter(fHolder, fData);
                        }
                    });
                }

                // hasRotate triggers a one-off 90-degree turn of both views in rotateDirection. It
                // is then cleared, so later binds do not rotate again.
                if (data.isShowCropOverlay) {
                    if (data.hasRotate) {
                        data.cropImageView.rotateImage(data.rotateDirection * 90);
                        data.cropImageViewForCrop.rotateImage(data.rotateDirection * 90);

                        data.hasRotate = false;
                    }
                    if (data.cropPointsOriginImage != null) {
                        data.cropImageView.getRotatedDegrees();
                    }
                }

                holder.rl_image_container.setVisibility(View.VISIBLE);
                holder.rl_camera.setVisibility(View.GONE);

                // The delete icon shows only when flagged and when at least two real pages remain,
                // so the last page cannot be deleted.
                if (data.isShowDelIcon && getRealImageFileCount() > 1) {
                    data.imgDelete.setVisibility(View.VISIBLE);
                } else {
                    data.imgDelete.setVisibility(View.INVISIBLE);
                }
                data.resetDeletePosition();
                // In no-shadow mode outside the maker flavour, the icon is blanked and disabled,
                // so no page can be deleted there.
                if ("noShadow".equals(mszFrom) && !PackageConfigUtils.isPackageMaker()) {
                    data.imgDelete.setImageResource(0);
                    data.imgDelete.setEnabled(false);
                }
                data.imgDelete.setTag(data);
                // A confirmed delete marks the page deleted and queues it for nextStep's database
                // delete. resetNumbers runs with the old index, then an index past the end moves
                // back one before that page's icon is flagged. Example: deleting B (index 1) from
                // [A, B] leaves [A]; size 1 <= 1, so the index becomes 0 and A is flagged.
                data.imgDelete.setOnClickListener(v -> {
                    FirebaseUtils.logEventScanner("CROPBATCH_DELETE_TAP");
                    ImageFile imageFileDelete = (ImageFile) v.getTag();
                    ViewUtils.showDeletePage(mCtx, new ViewUtils.IOnConfirmEvent() {
                        @Override
                        public void onConfirm() {
                            imageFileDelete.imageFileStatus = ConstValue.DB_STATUS_DELETED;
                            mArrayImageFileForDelete.add(imageFileDelete);
                            int nDeleteIndex = mArrayDatas.indexOf(imageFileDelete);

                            mArrayDatas.remove(nDeleteIndex);
                            mAdapterImage.notifyDataSetChanged();

                            resetNumbers(nDeleteIndex);
                            if (mArrayDatas.size() > 0) {
                                if (mArrayDatas.size() <= nDeleteIndex) {
                                    nDeleteIndex--;
                                }
                                mArrayDatas.get(nDeleteIndex).isShowDelIcon = true;
                            }
                        }
                    });
                });

                // ==== end 显示图片 ====
            }
        }

        /**
         * Counts pages excluding one placeholder, looking for it at both ends of the list.
         * Example: [A, B, +] gives 2, and [A] gives 1.
         */
        private int getRealImageFileCount() {
            boolean hasAddMark = false;

            if (mArrayDatas.size() > 0) {
                // 是否有添加占位
                hasAddMark = mArrayDatas.get(0).isAddMark();
                if (!hasAddMark) {
                    ImageFile imageFile = mArrayDatas.get(mArrayDatas.size() - 1);
                    hasAddMark = imageFile.isAddMark();
                }
            }

            int nLen = mArrayDatas.size();
            if (hasAddMark) {
                nLen--;
            }
            return nLen;
        }

        /**
         * Sweeps a scan line down the displayed bitmap, whose size is the bitmap size times the
         * image matrix scale. Example: a 1000 x 1400 bitmap at scale 0.5 shows as 500 x 700. In a
         * 900-pixel-tall view the sweep starts at (900 - 700) / 2 minus 8 dp and ends 700 pixels
         * lower.
         */
        private void animateFilter(BannerViewHolder holder, ImageFile imageFile) {
            if (imageFile.cropImageView ==null) return;
            Matrix matrix = imageFile.cropImageView.getImageMatrix();
            float[] values = new float[9];
            matrix.getValues(values);
            float scale_X = values[Matrix.MSCALE_X];
            float scale_Y = values[Matrix.MSCALE_Y];

            // Without a bitmap there is nothing to measure, so no animation runs.
            if (imageFile.cropImageView.getBitmap() == null) return;

            int iv_W = imageFile.cropImageView.getBitmap().getWidth();
            int iv_H = imageFile.cropImageView.getBitmap().getHeight();
            int drawable_X = (int) (iv_W * scale_X);
            int drawable_Y = (int) (iv_H * scale_Y);
            final int nTop = (int) ((imageFile.cropImageView.getHeight() - drawable_Y) * 0.5f) - Utility.dip2px(mCtx, 8);

            FrameLayout.LayoutParams lpIvAnimate = (FrameLayout.LayoutParams) holder.img_animate.getLayoutParams();
            // The line image is 14 dp wider than the shown bitmap and centred horizontally. The
            // faded area matches the bitmap width and starts 10 dp below the line.
            lpIvAnimate.width = drawable_X + Utility.dip2px(mCtx, 14);
            lpIvAnimate.leftMargin = (int) ((imageFile.cropImageView.getWidth() - lpIvAnimate.width) * 0.5);

            FrameLayout.LayoutParams lpAlphaAnimateContainer = (FrameLayout.LayoutParams) holder.rl_animate_alpha_container.getLayoutParams();
            lpAlphaAnimateContainer.width = drawable_X;
            lpAlphaAnimateContainer.leftMargin = (int) ((imageFile.cropImageView.getWidth() - lpAlphaAnimateContainer.width) * 0.5);
            lpAlphaAnimateContainer.topMargin = nTop + Utility.dip2px(mCtx, 10);

            holder.img_animate.setVisibility(View.VISIBLE);
            holder.rl_animate_alpha_container.setVisibility(View.VISIBLE);

            // The animated value is the line's top margin. The faded area grows to the distance
            // covered, with its gradient image capped at 100 dp.
            ValueAnimator va = ValueAnimator.ofInt(nTop, nTop + drawable_Y);

            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    FrameLayout.LayoutParams lpIv = (FrameLayout.LayoutParams) holder.img_animate.getLayoutParams();
                    lpIv.topMargin = Utility.getSafeInt32(animation.getAnimatedValue());

                    holder.img_animate.requestLayout();

                    FrameLayout.LayoutParams flpAlome = (FrameLayout.LayoutParams) holder.rl_animate_alpha_container.getLayoutParams();
                    flpAlome.height = Utility.getSafeInt32(animation.getAnimatedValue()) - nTop;
                    holder.rl_animate_alpha_container.requestLayout();

                    RelativeLayout.LayoutParams lpImgAlpha = (RelativeLayout.LayoutParams) holder.img_animate_alpha.getLayoutParams();
                    lpImgAlpha.height = flpAlome.height;
                    int nMaxHeight = Utility.dip2px(mCtx, 100);
                    if (lpImgAlpha.height > nMaxHeight) {
                        lpImgAlpha.height = nMaxHeight;
                    }
                    holder.img_animate_alpha.requestLayout();
                }
            });

            // When the animation ends, both overlays hide and their margins and heights return to
            // the start, so the next run begins from the top.
            va.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    holder.img_animate.setVisibility(View.INVISIBLE);
                    holder.rl_animate_alpha_container.setVisibility(View.INVISIBLE);


                    // 还原位置
                    FrameLayout.LayoutParams lpIv = (FrameLayout.LayoutParams) holder.img_animate.getLayoutParams();
                    lpIv.topMargin = nTop;
                    holder.img_animate.requestLayout();

                    FrameLayout.LayoutParams flpAlome = (FrameLayout.LayoutParams) holder.rl_animate_alpha_container.getLayoutParams();
                    flpAlome.topMargin = nTop + Utility.dip2px(mCtx, 10);
                    holder.rl_animate_alpha_container.requestLayout();

                    RelativeLayout.LayoutParams lpImgAlpha = (RelativeLayout.LayoutParams) holder.img_animate_alpha.getLayoutParams();
                    lpImgAlpha.height = 0;
                    holder.img_animate_alpha.requestLayout();


                    super.onAnimationEnd(animation);
                }
            });
            va.setDuration(ConstValue.ANIMATE_DURATION_FILTE);
            va.setRepeatCount(0);
            va.start();
        }


        /**
         * Adds a new delete icon at the top-right corner of the displayed bitmap. Example: a 1080
         * x 1600 view showing a 1800 x 2400 bitmap at scale 0.5 gives left = 900 + (1080 - 900) /
         * 2 = 990 and top = (1600 - 1200) / 2 = 200.
         */
        private void resetDeleteImagePos(CropImageView cropImageView, RelativeLayout rl_cropimage_container) {
            Bitmap bitmap = cropImageView.getBitmap();
            int iv_W = cropImageView.getWidth();
            int iv_H = cropImageView.getHeight();
            Log.d("MulEditPage", "iv_W = " + iv_W + ", iv_H = " + iv_H);

            int drawable_X = bitmap.getWidth();
            int drawable_Y = bitmap.getHeight();
            Log.d("MulEditPage", "drawable_X = " + drawable_X + ", drawable_Y = " + drawable_Y);

            Matrix matrix = cropImageView.getImageMatrix();
            float[] values = new float[10];
            matrix.getValues(values);
            float scale_X = values[Matrix.MSCALE_X];
            float scale_Y = values[Matrix.MSCALE_Y];
            Log.d("MulEditPage", "scale_X = " + scale_X + ", scale_Y = " + scale_Y);

            int caculate_W = (int) (drawable_X * scale_X);
            int caculate_H = (int) (drawable_Y * scale_Y);
            Log.d("MulEditPage", "caculate_W = " + caculate_W + ", caculate_H = " + caculate_H);

            ImageView imgDelete = new ImageView(mCtx);
            imgDelete.setImageResource(R.mipmap.ic_delete);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(Utility.dip2px(mCtx, 22),
                    Utility.dip2px(mCtx, 22));
            layoutParams.leftMargin = (int) (caculate_W + ((iv_W - caculate_W) * 0.5));
            layoutParams.topMargin = (int) ((iv_H - caculate_H) * 0.5f);

            imgDelete.setLayoutParams(layoutParams);
            rl_cropimage_container.addView(imgDelete);
        }

        /**
         * Holds the item's views. The crop views are added into rl_cropimage_container, and
         * rl_camera serves the placeholder.
         */
        class BannerViewHolder extends RecyclerView.ViewHolder {
            FrameLayout rl_cropimage_container;
            ImageView img_delete;
            RelativeLayout rl_image_container;
            RelativeLayout rl_camera;
            RelativeLayout rl_animate_alpha_container;
            ImageView img_animate;
            ImageView img_animate_alpha;

            public BannerViewHolder(View view) {
                super(view);

                rl_cropimage_container = view.findViewById(R.id.rl_cropimage_container);
                img_delete = view.findViewById(R.id.img_delete);
                rl_image_container = view.findViewById(R.id.rl_image_container);
                rl_camera = view.findViewById(R.id.rl_camera);
                rl_animate_alpha_container = view.findViewById(R.id.rl_animate_alpha_container);
                img_animate = view.findViewById(R.id.img_animate);
                img_animate_alpha = view.findViewById(R.id.img_animate_alpha);
            }
        }
    }


    /**
     * The placeholder entry, flagged by setIsAddMark so that isAddMark() tells it apart from real
     * pages.
     */
    private ImageFile getAddImageFile() {
        ImageFile imageFile = new ImageFile();
        imageFile.setIsAddMark();
        return imageFile;
    }

    /**
     * Runs cropImageInBackground on the shared thread pool. On the UI thread it then closes the
     * progress dialog the caller showed, leaves crop mode keeping the results and re-enables the
     * menu.
     */
    private void cropImage(int nIndex) {
        ThreadPoolUtils.THREADPOOL.execute(new Runnable() {
            @Override
            public void run() {
                cropImageInBackground();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressDlg.closeProgressDlg();
                        finishCropMenu(true);
                        mAdapterImage.notifyDataSetChanged();
                        enableBottomMenu(true);
                    }
                });
            }
        });
    }


    /**
     * Commits crops for all entries and turns their overlays off. Pages that are touched are
     * warped by wrapBitmap, rotated by rotateDegreeInc, saved as cropped_<name> in the crop
     * directory and pointed to through their view path. Callers are cropImage's worker and
     * nextStep's doInBackground.
     */
    private void cropImageInBackground() {

        ArrayList<Bitmap> bitmaps = new ArrayList<>();
        for (ImageFile imageFile : mArrayDatas) {
            imageFile.isShowCropOverlay = false;

            // A page with no crop points and no net rotation is left as is. Example: a page
            // rotated left once with no detection still goes through rotate-and-save using the
            // original bitmap.
            if (imageFile.cropRealPoints == null && imageFile.rotateDegreeInc == 0) {
                continue;
            }
            String szDstFileName = "cropped_" + FileUtils.getFileName(imageFile.getViewImagePath());
            String szPath = PathUtils.getCropImagePath();
            File desFile = new File(szPath, szDstFileName);

            int[] a4Flag = new int[1];
            // A null bitmap means the source could not be decoded, so the page is skipped.
            Bitmap bitmap = wrapBitmap(imageFile, a4Flag);
            if (bitmap == null) {
                continue;
            }

            if (imageFile.rotateDegreeInc != 0) {
                // 进行图片旋转
                bitmap = BitmapUtils.rotateBitmap(imageFile.rotateDegreeInc, bitmap);
            }
            // Collected after rotation for the double-sided merge below.
            bitmaps.add(bitmap);

            if (a4Flag[0] == 1) {
                // 图片长宽比接近 A4 纸张
                FirebaseUtils.logEvent("PICTURE_WIDTHHIGH_A4");
            } else {
                FirebaseUtils.logEvent("PICTURE_WIDTHHIGH_NOTA4");
            }

            if ("scanIdCardEdit".equals(mszFrom) && !"idCard_Double".equals(mszSubFrom)) {
                // 证件扫描界面 重新编辑 一页只填允许一张证件图片
                bitmap = createA4Page(bitmap);
            }
            /* ==== 将裁剪位图保存到本地 ==== */
            BitmapUtils.saveBitmap(bitmap, desFile.getAbsolutePath(), 100);
            imageFile.setViewImagePath(desFile.getAbsolutePath());
        }

        if ("idCard_Double".equals(mszSubFrom)) {
            // 证件扫描 双面 进入 编辑界面 完成时，需要把图片合成双面图片

            Bitmap bitmap = createDoubleA4page(bitmaps);

            // The merged file is named from the current date string, since it has no single source
            // page.
            String szDstFileName = "cropped_" + Utility.getStrDateByCurrentDate() + ".jpg";
            String szPath = PathUtils.getCropImagePath();
            File desFile = new File(szPath, szDstFileName);

            BitmapUtils.saveBitmap(bitmap, desFile.getAbsolutePath(), 100);

            // The merged page replaces the whole list, and its obj keeps the source pages so
            // ll_edit can reopen them.
            ImageFile imageFile = new ImageFile();
            imageFile.imagePath = desFile.getAbsolutePath();
            imageFile.szOriginA4Path = imageFile.imagePath;
            imageFile.setViewImagePath(desFile.getAbsolutePath());

            List<Object> arrayA4 = new ArrayList<>();
            for (ImageFile item : mArrayDatas) {
                arrayA4.add(item);
            }
            imageFile.obj = arrayA4;

            mArrayDatas.clear();
            mArrayDatas.add(imageFile);
        }
    }

    /**
     * Leaves crop mode. With isBackup true the cropped view paths are kept; with false, used by
     * the back handlers, restoreLastImagePath runs on each entry to cancel. Capture sessions get
     * their delete icons back.
     */
    private void finishCropMenu(boolean isBackup) {
        mIsCropMode = false;
        banner.setUserInputEnabled(true);
        ll_crop_container.setVisibility(View.GONE);
        ll_bottom_container.setVisibility(View.VISIBLE);
        if (PackageConfigUtils.isPackageMaker()) {
            ll_filter_container_1.setVisibility(View.VISIBLE);
        }

        for (ImageFile imageFile : mArrayDatas) {
            imageFile.isShowCropOverlay = false;
            if (!mIsEdit) {
                imageFile.isShowDelIcon = true;
            }
            if (!isBackup) {
                imageFile.restoreLastImagePath();
            }
        }

        mAdapterImage.notifyDataSetChanged();

        setHasGalleryEffect(true);
    }

    /**
     * Leaves filter mode. With isBackup false, each real page's filterType is restored from the
     * copy ll_filter saved, and all pages are rebound.
     */
    private void finishFilterMenu(boolean isBackup) {
        mIsFilterMode = false;
        ll_filter_container_0.setVisibility(View.GONE);
        ll_bottom_container.setVisibility(View.VISIBLE);

        setHasGalleryEffect(true);
        if (!isBackup) {
            for (ImageFile imageFile : mArrayDatas) {
                if (imageFile.isAddMark()) {
                    continue;
                }
                imageFile.filterType = imageFile.filterTypeBackup;
            }
            mAdapterImage.notifyDataSetChanged();
        }
    }

    /**
     * 根据角度矫正图片
     *
     * @param a4Flag 输出: 是否是 a4 纸张比例
     */
    private Bitmap wrapBitmap(ImageFile imageFile, int[] a4Flag) {
        // Returns the page bitmap perspective-corrected to its crop quadrilateral. a4Flag[0]
        // becomes 1 only when the warped size was snapped to a paper aspect.
        a4Flag[0] = 0;
        Bitmap bitmapOrigin = BitmapFactory.decodeFile(imageFile.imagePath);
        if (bitmapOrigin == null) return null;
        // Without detected points the original is returned unwarped; the caller still applies any
        // rotation.
        if (imageFile.cropRealPoints == null) {
            return bitmapOrigin;
        }

        float[] cropPoints = imageFile.cropRealPoints;
        // Once the full-resolution view has been validated by its post, its live polygon is used
        // instead of the stored points.
        if (imageFile.cropImageViewForCrop != null && imageFile.isValidateCropImageForCrop) {
            cropPoints = imageFile.cropImageViewForCrop.getPolygonViewCropPoints();
        }
        if (cropPoints == null) return bitmapOrigin;

        // 裁剪框覆盖整张图片时直接返回原图
        if (imageFile.cropImageViewForCrop != null) {
            // A frame within 10 pixels per coordinate of the whole image counts as uncropped, so
            // the original is returned without a warp.
            if (isPointsEqual(imageFile.cropImageViewForCrop.getPolygonViewCropPoints(), imageFile.cropImageViewForCrop.getWholeCropPoints())) return bitmapOrigin;
        }

        //   a4页面的比例
        int nA4Width = bitmapOrigin.getWidth() * 297 / 210;
        int[] dstSize = new int[2];
        // The engine works out the output size from the quadrilateral and the distance to the
        // nearest paper aspect. Below the threshold, the snapped size replaces the computed one.
        mEngine.ComputeBitmapSizeByPoints(cropPoints, dstSize);
        int[] newDstSize = new int[2];
        float fDis = mEngine.MinDistanceFromPapersAspect(dstSize, newDstSize);

        if (fDis < ConstValue.DEFAULT_DISTANCE_ASPECT_VALUE) {
            // 比例接近 a4 纸张
            // 生成的裁剪图需要修正为 a4 纸张比例
            dstSize[0] = newDstSize[0];
            dstSize[1] = newDstSize[1];

            a4Flag[0] = 1;
        }
        // The engine warps the quadrilateral onto a dstSize[0] x dstSize[1] bitmap.
        Bitmap bitmap = mEngine.WrapBitmap(bitmapOrigin, cropPoints, dstSize[0], dstSize[1]);
        return bitmap;
    }

    // 两个 数组是否相同
    private boolean isPointsEqual(float[] a, float[] b) {
        // Null on either side, or a length mismatch, counts as different. Each coordinate may
        // differ by up to 10: 100 against 109.5 passes, while 100 against 110.5 fails.
        boolean ret = false;
        if (a != null && b != null) {
            if (a.length != b.length) {
                return false;
            }

            // 误差范围不能超过 10 个像素点
            int nDeltaPixel = 10;
            for (int i = 0; i < a.length; i++) {

                float f1 = a[i];
                float f2 = b[i];

                float fDelta = Math.abs(f1 - f2);
                if (fDelta > nDeltaPixel) {
                    return ret;
                }
            }
            return true;
        }
        return ret;
    }

    /**
     * Finishes the session. In doInBackground it commits pending crops in the scanner doc flow,
     * applies the id-card watermark, copies each real page with its filter saved and rotation
     * zeroed, logs the filters and deletes queued pages from the database. onMainExecute then
     * routes on mszFrom.
     */
    private void nextStep() {
        // Clears the guider flag for the current mode, so its animation does not come back.
        if (mIsCropMode) {
            SpUtils.setIsFirstCropNextGuider(false);
            lot_animation.setVisibility(View.GONE);
        } else {
            SpUtils.setIsFirstEditNextGuider(false);
            lot_animation.setVisibility(View.GONE);
        }

        mProgressDlg.showDialog(new ProgressDlg.EventsInProgressDlg() {
            @Override
            public Object doInBackground(String... strings) {

                // Only copies of the real pages are collected and handed to onMainExecute.
                ArrayList<ImageFile> arrayImageFiles = new ArrayList<>();

                if (PackageConfigUtils.isPackageScanner()) {
                    // 从 doc 界面进入时完成裁剪
                    if ("doc".equals(mszFrom)) {
                        cropImageInBackground();
                    }
                }

                if ("scanIdCardEdit".equals(mszFrom)) {
                    // 证件扫描模式 重新编辑
                    // 水印
                    if (GlobalSetting.mImageAntiTheftConfigModel != null) {
                        // 标签水印
                        for (ImageFile imageFile : mArrayDatas) {
                            if (imageFile.isAddMark()) {
                                continue;
                            }

                            // Each real page is rendered with the configured text watermark, and
                            // the saved file becomes its view path. A null render leaves the page
                            // unchanged.
                            imageFile.bitmapAntiTheft = BitmapUtils.getWatermarkBitmap(mCtx, imageFile.getViewImagePath(),
                                    GlobalSetting.mImageAntiTheftConfigModel.content,
                                    GlobalSetting.mImageAntiTheftConfigModel.hexColor,
                                    GlobalSetting.mImageAntiTheftConfigModel.fontSize,
                                    GlobalSetting.mImageAntiTheftConfigModel.transparency
                            );

                            if (imageFile.bitmapAntiTheft != null) {
                                // 保存至本地
                                String szPath = BitmapUtils.saveBitmap(imageFile.bitmapAntiTheft, "", 100);
                                imageFile.setViewImagePath(szPath);
                            }
                        }
                    }
                }

                /* ==== 对图片按配置进行滤镜 ==== */
                String szFilterNames = "";
                String szFilterFirst = "";
                boolean isSameFilter = true;
                int nLastFilterType = -2;
                for (ImageFile imageFile : mArrayDatas) {

                    if (imageFile.isAddMark()) {
                        continue;
                    }

                    /* ==== 保存 imageFile 信息 ===== */
                    ImageFile imageFileNew = new ImageFile();
                    Utility.copyEntity(imageFile, imageFileNew);

                    // The filter is saved into the result, except in the maker doc flow, which
                    // goes on to a no-shadow session where filters are chosen.
                    if (!PackageConfigUtils.isPackageMaker() || !"doc".equals(mszFrom)) {
                        imageFileNew.saveImageResultFilter(mCtx);
                    }
                    imageFileNew.rotateDegree = 0;
                    imageFileNew.lastRotateDegree = 0;

                    arrayImageFiles.add(imageFileNew);

                    // 判断滤镜是否相同
                    if (nLastFilterType != -2 && nLastFilterType != imageFile.filterType) {
                        isSameFilter = false;
                    }
                    nLastFilterType = imageFile.filterType;
                    // 格式化所有的滤镜
                    String szFilterCurrent;
                    switch (imageFile.filterType) {
                        case 2:
                            szFilterCurrent = "gray";
                            break;

                        case 3:
                            szFilterCurrent = "bw";
                            break;

                        case 1:
                            szFilterCurrent = "docs";
                            break;

                        case 4:
                            szFilterCurrent = "image";
                            break;

                        case 5:
                            szFilterCurrent = "super";
                            break;

                        default:
                            szFilterCurrent = "orignal";
                            break;
                    }
                    szFilterNames += szFilterCurrent + ",";
                    if (Utility.isNullOrEmpty(szFilterFirst)) {
                        szFilterFirst = szFilterCurrent;
                    }
                }

                // ===== 记录点击到下一步的按钮
                Bundle bundle = new Bundle();
                if (isSameFilter) {
                    bundle.putString("filter", szFilterFirst);
                } else {
                    bundle.putString("MultiFilter", szFilterNames);
                }

                if (nInterfaceType == 0) {
                    FirebaseUtils.logEventScanner("CROPBATCH_NEXT_TAP");
                } else if (nInterfaceType == 1) {
                    FirebaseUtils.logEventScanner("EDITBATCH_NEXT_TAP", bundle);
                } else if (nInterfaceType == 2) {
                    FirebaseUtils.logEventScanner("PAGEEDIT_NEXT_TAP", bundle);
                }
                /* ==== 批量 删除已经准备删除的 imageFile ==== */
                for (ImageFile imageFile : mArrayImageFileForDelete) {
                    DBService.getInstance().deleteImageFile(imageFile.id);
                }
                /* ==== end 批量 删除已经准备删除的 imageFile ==== */
                return arrayImageFiles;
            }

            @Override
            public void onMainExecute(Object value) {
                ArrayList<ImageFile> arrayImageFiles = (ArrayList<ImageFile>) value;
                // With no real pages, nothing is routed and the screen stays open.
                if (arrayImageFiles.size() == 0) {
                    Utility.toastMakeError(mCtx, getResources().getString(R.string.no_files));
                    return;
                }

                boolean isNeedFinalize = true;
                // doc reopens this activity in no-shadow mode with interface type 1. The maker
                // flavour appends the imported images first; in the scanner flavour this screen
                // stays open.
                if ("doc".equals(mszFrom)) {
                    //  从 doc 界面跳转进来
                    for (ImageFile imageFile : arrayImageFiles) {
                        imageFile.isShowCropOverlay = false;
                        if (!PackageConfigUtils.isPackageMaker()) {
                            imageFile.cropRealPoints = null;
                        }
                    }

                    // 合并导出图片
                    if (PackageConfigUtils.isPackageMaker()) {
                        if (GlobalSetting.mArrayImportImages != null) {
                            arrayImageFiles.addAll(GlobalSetting.mArrayImportImages);
                        }
                    } else if (PackageConfigUtils.isPackageScanner()) {
                        isNeedFinalize = false;
                    }
                    MulEditPageActivity.navThis(mCtx, "noShadow", "", null, arrayImageFiles, false, 0, 1);
                } else if ("add".equals(mszFrom)) {
                    for (ImageFile imageFile : arrayImageFiles) {
                        imageFile.isShowCropOverlay = false;
                        imageFile.cropRealPoints = null;
                    }

                    MulEditPageActivity.navThis(mCtx, "noShadow", "add", mPdfFile, arrayImageFiles, false, 0, 1);
                } else if ("imageToText".equals(mszFrom)) {
                    // 图片转文本
                    OCRActivity.navThis(mCtx, mszFrom, arrayImageFiles);
                } else if ("scanIdCardEdit".equals(mszFrom)) {
                    // Returns the edited pages to the parent session's RQ_EDIT_PAGE handler, and
                    // finish below closes this one.
                    Intent intent = new Intent();
                    intent.putExtra("arrayImages", arrayImageFiles);
                    intent.putExtra("from", mszFrom);
                    setResult(Activity.RESULT_OK, intent);
                } else {
                    // New documents come from capture sessions that are not continuing an "add"
                    // flow. The maker flavour goes to the page list with the chosen title; the
                    // scanner flavour saves a new PdfFile straight away.
                    if (!mIsEdit && !"add".equals(mszSubFrom)) {
                        if (PackageConfigUtils.isPackageMaker()) {
                            PageListActivity.navThis(mCtx, mszFrom, mPdfFile, arrayImageFiles, txv_common_title.getText().toString());
                        } else {
                            // 新建文件
                            PdfFile pdfFileNew = PdfFile.saveNewPdfFile(arrayImageFiles);
                            CreateSuccessActivity.navThis(mCtx, pdfFileNew);
                        }
                    } else {
                        // When adding to an existing document, its stored pages are loaded and put
                        // in front, so the new pages follow the old ones.
                        if (mPdfFile != null && !mIsEdit) {

                            // 增加图片，把原来的图片放到前边
                            List<ImageFile> imageFiles = DBService.getInstance().getImageFileLists(mPdfFile.id);
                            if (imageFiles != null) {
                                arrayImageFiles.addAll(0, imageFiles);
                            }
                        }
                        // The combined list is written through PdfFile.updatePdfImageFiles before
                        // moving on.
                        PdfFile.updatePdfImageFiles(mPdfFile, arrayImageFiles);
                        if (PackageConfigUtils.isPackageMaker()) {
                            PageListActivity.navThis(mCtx, mszFrom, mPdfFile, arrayImageFiles, txv_common_title.getText().toString());
                        } else {
                            // 直接到创建成功页面
                            CreateSuccessActivity.navThis(mCtx, mPdfFile);
                        }
                    }
                }
                if (isNeedFinalize) {
                    finish();
                }
            }
        });
    }

    /**
     * Rebuilds the filter strip for the page under the banner and applies that page's filter. On
     * the placeholder the strip hides and nothing else happens. In the maker flavour the strip
     * stays hidden while the crop panel is open.
     */
    final void filterCurrent() {
        mCurrentImageFile = getCurrentImageFile();
        if (mCurrentImageFile != null) {
            if (mCurrentImageFile.isAddMark()) {
                // 最后的 "+" 界面
                ll_filter_container_1.setVisibility(View.GONE);
                return;
            } else {
                if (PackageConfigUtils.isPackageMaker()) {
                    if (ll_crop_container.getVisibility() != View.VISIBLE) {
                        ll_filter_container_1.setVisibility(View.VISIBLE);
                    }
                } else {
                    ll_filter_container_1.setVisibility(View.VISIBLE);
                }
            }
            int nFilterType = mCurrentImageFile.filterType;

            // Outside the maker flavour, original (0) is replaced by 5, and filterImage below
            // writes that back. A page shown here therefore leaves with type 5 unless the user
            // changes it.
            if (nFilterType == 0 && !PackageConfigUtils.isPackageMaker()) {
                // 原图滤镜时改用默认滤镜
                nFilterType = 5;
            }
            mFilterType = nFilterType;
            // A new helper is built on every call and fills ll_filter_container with previews of
            // the current image. Mode 2 is passed for edit sessions and 3 otherwise.
            mFilterHelper = new ViewEditFilterHelper(this);
            mFilterHelper.initFilter(ll_filter_container, mIsEdit ? 2 : 3, mCurrentImageFile.getViewImagePath(), nFilterType, new ViewEditFilterHelper.IOnFilterCallback() {

                @Override
                public void onFilter(int nFilterType) {
                    // With apply-to-all checked, every entry takes the pick, but only the current
                    // page is filtered and rebound now; the others render it when next bound.
                    mFilterType = nFilterType;
                    // 应用全部滤镜
                    if (img_apply_all.getDrawable() == drawableCircleChecked) {
                        for (ImageFile imageFile : mArrayDatas) {
                            imageFile.filterType = mFilterType;
                        }
                    }
                    filterImage(mCurrentImageFile, nFilterType, banner.getCurrentItem());

                    // Interface type 0 logs a display event. Types 1 and 2 log one event per
                    // filter type, and any value outside 1 to 5 is reported as original.
                    String szEventName = "";
                    if (nInterfaceType == 0) {
                        FirebaseUtils.logEventScanner("CROPBATCH_DISPLAY");
                    } else if (nInterfaceType == 1) {
                        switch (nFilterType) {
                            case 2:
                                szEventName = "EDITBATCH_FILTERGRAY_TAP";
                                break;

                            case 3:
                                szEventName = "EDITBATCH_FILTERBW_TAP";
                                break;

                            case 1:
                                szEventName = "EDITBATCH_FILTERDOCS_TAP";
                                break;

                            case 4:
                                szEventName = "EDITBATCH_FILTERIMAGE_TAP";
                                break;

                            case 5:
                                szEventName = "EDITBATCH_FILTERSUPER_TAP";
                                break;

                            default:
                                szEventName = "EDITBATCH_FILTERORIGINAL_TAP";
                                break;
                        }
                    } else if (nInterfaceType == 2) {
                        switch (nFilterType) {
                            case 2:
                                szEventName = "PAGEEDIT_FILTERGRAY_TAP";
                                break;

                            case 3:
                                szEventName = "PAGEEDIT_FILTERBW_TAP";
                                break;

                            case 1:
                                szEventName = "PAGEEDIT_FILTERDOCS_TAP";
                                break;

                            case 4:
                                szEventName = "PAGEEDIT_FILTERIMAGE_TAP";
                                break;

                            case 5:
                                szEventName = "PAGEEDIT_FILTERSUPER_TAP";
                                break;

                            default:
                                szEventName = "PAGEEDIT_FILTERORIGINAL_TAP";
                                break;
                        }
                    }
                    FirebaseUtils.logEventScanner(szEventName);
                }
            });

            // Applies the page's filter, possibly the substituted one, right away and rebinds the
            // page.
            filterImage(mCurrentImageFile, nFilterType, banner.getCurrentItem());
        }
    }

    /**
     * Sets the filter type and runs ImageFile.filterImage on the thumbnail; a null thumbnail stops
     * it before that. A non-negative index posts a rebind of that banner item, and -1 skips it, as
     * the apply-all loop does.
     */
    final void filterImage(ImageFile imageFile, int nFilterType, int nNotifyChangedIndex) {
        imageFile.filterType = nFilterType;
        Bitmap bitmap = imageFile.getBitmapThumb();
        if (bitmap == null) return;
        imageFile.filterImage(mCtx, bitmap, true);
        if (nNotifyChangedIndex >= 0) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    mAdapterImage.notifyItemChanged(nNotifyChangedIndex);
                }
            });
        }
    }

    /**
     * Returns the entry under the banner, or null when the list is empty, the position is past the
     * end, or the entry is the placeholder.
     */
    private ImageFile getCurrentImageFile() {
        if (mArrayDatas.size() == 0) {
            return null;
        }
        int nIndex = banner.getCurrentItem();

        if (nIndex < mArrayDatas.size()) {
            ImageFile imageFile = mArrayDatas.get(nIndex);
            // id==-1 为最后的添加状态，即添加图标那一页
            if (imageFile.id != -1) {
                return imageFile;
            }
        }
        return null;
    }

    /**
     * Preview view of the current page; null when getCurrentImageFile returns null or the view is
     * not built yet.
     */
    private CropImageView getCurrentCropImageView() {
        CropImageView cropImageView = null;

        ImageFile imageFile = getCurrentImageFile();
        if (imageFile != null) {
            cropImageView = imageFile.cropImageView;
        }
        return cropImageView;
    }


    /**
     * Updates the counter, flags the delete icon on the current page and rebinds everything. If
     * the position is now past the end, the page one back is flagged. Example: with the banner at
     * 2 and the list now [A, B], the index becomes 1 and B is flagged.
     */
    public void refreshList() {
        int nIndex = banner.getCurrentItem();
        resetNumbers(nIndex);

        if (mArrayDatas.size() > 0) {
            if (mArrayDatas.size() <= nIndex) {
                nIndex--;
            }
            mArrayDatas.get(nIndex).isShowDelIcon = true;
        }

        mAdapterImage.notifyDataSetChanged();
    }

    /**
     * Rebinds only the current page, so onBindView reapplies its rotation, filter and overlay.
     */
    private void refreshCurrent() {
        mAdapterImage.notifyItemChanged(banner.getCurrentItem());
    }

    /**
     * Resets the arrows and the bottom menu, then writes a 1-based counter over real pages only.
     * Example with [A, B, C, +], where nLen is 3: index 2 shows "3/3". Index 3, the placeholder,
     * disables the right arrow and the menu and also shows "3/3". Without a placeholder, [A, B, C]
     * at index 2 shows "3/3" and disables the right arrow.
     */
    private void resetNumbers(int nIndex) {

        img_page_left.setImageDrawable(drawableLeft);
        img_page_right.setImageDrawable(drawableRight);

        // Menu items are re-enabled first, so leaving the placeholder undoes the disabling below.
        enableBottomMenu(true);

        int nLen = mArrayDatas.size();
        boolean bHasAddMark = false;
        for (int i = 0; i < mArrayDatas.size(); i++) {
            if (mArrayDatas.get(i).isAddMark()) {
                bHasAddMark = true;
                nLen--;
                break;
            }
        }
        int nCurrentIndex = nIndex;
        if (!bHasAddMark) {
            // 最后一页
            if (nIndex == mArrayDatas.size() - 1) {
                img_page_right.setImageDrawable(drawableRightDisable);
            }
        } else {
            // 最后一页
            if (nIndex == mArrayDatas.size() - 1) {
                img_page_right.setImageDrawable(drawableRightDisable);

                // 如果当前图片已经为最后一页，禁用下方按钮
                for (int i = 0; i < ll_menu_container.getChildCount(); i++) {
                    View view = ll_menu_container.getChildAt(i);
                    if (view instanceof LinearLayout) {
                        LinearLayout ll = (LinearLayout) view;
                        if (ll.getChildCount() > 0) {
                            View child = ll.getChildAt(0);
                            child.setEnabled(false);
                        }
                    }
                    view.setAlpha(0.4f);
                }
            }
        }

        // 第一页
        if (nIndex == 0) {
            img_page_left.setImageDrawable(drawableLeftDisable);
        }

        // 当前号码从 1 开始
        nCurrentIndex++;

        // On the placeholder, the 1-based index would exceed the real page count, so it is clamped
        // to nLen.
        if (nCurrentIndex > nLen) {
            nCurrentIndex = nLen;
        }
        /* ==== 如果最后一张图片为 "+" 号，那么 当移动到最后一张时需要特殊处理 ==== */
        if (!bHasAddMark) {
            tv_numbers.setText(String.format("%d/%d", nCurrentIndex, nLen));
        } else {
            int nCurrentIndexTmp = nCurrentIndex;
            if (nCurrentIndex > mArrayDatas.size() - 1) {
                nCurrentIndexTmp = mArrayDatas.size() - 1;
            }
            tv_numbers.setText(String.format("%d/%d", nCurrentIndexTmp, nLen));
        }
        /* ==== end 如果最后一张图片为 "+" 号，那么 当移动到最后一张时需要特殊处理 ==== */
    }

    /**
     * Enables or disables the first child of each LinearLayout in the menu. Alpha is set back to 1
     * only when enabling; dimming is left to resetNumbers.
     */
    private void enableBottomMenu(boolean enabled) {
        for (int i = 0; i < ll_menu_container.getChildCount(); i++) {
            View view = ll_menu_container.getChildAt(i);
            if (view instanceof LinearLayout) {
                LinearLayout ll = (LinearLayout) view;
                if (ll.getChildCount() > 0) {
                    View child = ll.getChildAt(0);
                    child.setEnabled(enabled);
                }
            }
            if (enabled) {
                view.setAlpha(1.0f);
            }
        }
    }

    /**
     * Clears the delete-icon and overlay flags on every entry without rebinding; a notify call is
     * needed for the change to show.
     */
    private void resetNoChecked() {
        for (ImageFile imageFile : mArrayDatas) {
            imageFile.isShowDelIcon = false;
            imageFile.isShowCropOverlay = false;
        }
    }

    private void setHasGalleryEffect(boolean hasGalleryEffect) {
    }


    /**
     * The toolbar back button first cancels an open crop panel, restoring the pre-crop view paths.
     * Only otherwise does it log the exit and leave.
     */
    @Override
    public void onBackClick(View view) {
        if (ll_crop_container.getVisibility() == View.VISIBLE) {
            if (PackageConfigUtils.isPackageMaker()) {
                FirebaseUtils.logEventScanner("CROP_EXIT_TAP");
            } else if (mIsEdit) {
                FirebaseUtils.logEvent("PAGEEDIT_CROP_EXIT_TAP");
            }
            finishCropMenu(false);
            return;
        }
        if (nInterfaceType == 0) {
            FirebaseUtils.logEventScanner("CROPBATCH_EXIT_TAP");
        } else if (nInterfaceType == 1) {
            FirebaseUtils.logEventScanner("EDITBATCH_EXIT_TAP");
        } else if (nInterfaceType == 2) {
            FirebaseUtils.logEventScanner("PAGEEDIT_EXIT_TAP");
        }
        super.onBackClick(view);
    }

    /**
     * The device back key follows the same rule and consumes the event while it cancels crop mode.
     * Otherwise it logs the device back event and defers to the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (ll_crop_container.getVisibility() == View.VISIBLE) {
                if (PackageConfigUtils.isPackageMaker()) {
                    FirebaseUtils.logEventScanner("CROP_EXIT_TAP");
                } else if (mIsEdit) {
                    FirebaseUtils.logEvent("PAGEEDIT_CROP_EXIT_TAP");
                }
                finishCropMenu(false);
                return true;
            }

            // 设备 back 事件
            if (mIsEdit) {
                // 编辑模式
                logDeviceBack("pageEdit");
            } else {
                logDeviceBack("cropBatch");
            }

        }
        return super.onKeyDown(keyCode, event);
    }


}
