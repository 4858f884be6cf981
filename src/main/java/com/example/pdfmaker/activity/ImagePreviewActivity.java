/*
 * Shows a full-screen, horizontally paged preview of gallery images and lets the user build an
 * import selection shown as a thumbnail strip below it. Both lists are the shared lists held on
 * PdfApplication, so selecting and deselecting here changes that shared state directly, and each
 * change is also announced by broadcast. The pager's snapped position, the tag on ll_select and
 * the selector icon are kept in step by the scroll listener and the thumbnail callbacks. Tapping
 * import compresses, re-orients and optionally runs corner detection on each selected file, then
 * either returns the selection to the caller or opens an editing screen, chosen by the "from"
 * extra.
 */
package com.example.pdfmaker.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.example.pdfmaker.PdfApplication;
import com.example.pdfmaker.R;
import com.example.pdfmaker.adapter.PreviewPhotosAdapter;
import com.example.pdfmaker.adapter.SelectedPhotosAdapter;
import com.example.pdfmaker.base.ProgressDlg;
import com.example.pdfmaker.utils.BitmapUtils;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.PackageConfigUtils;
import com.example.pdfmaker.utils.PathUtils;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.view.ExportProgressDialog;
import com.example.pdfmaker.view.extend.PreviewRecyclerView;
import com.example.pdfmaker.vo.ConstValue;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;
import com.selrarix.CaptureEngine;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

public class ImagePreviewActivity extends FragmentActivity implements
        PreviewPhotosAdapter.OnClickListener, SelectedPhotosAdapter.OnSelectedClickListener {

    /**
     * nMaxCount is the largest selection that may be imported; imageFileIndex is the pager
     * position to open at, taken from the "selectIndex" extra.
     */
    private int nMaxCount = 49, imageFileIndex;
    private PreviewRecyclerView rv_photos;
    private PreviewPhotosAdapter adapter;
    /**
     * The image the caller asked to preview; it decides the selector icon and thumbnail highlight
     * before any scrolling happens.
     */
    private ImageFile imageFile;
    private LinearLayout ll_select;
    private ImageView iv_selector;
    private TextView importTextView;
    private ProgressDlg progressDlg;
    private PdfFile mPdfFile;
    private RecyclerView rv_preview_selected_photos;
    private SelectedPhotosAdapter mSelectAdapter;
    private RelativeLayout mToolBar, mBottomBar;
    private String from;
    Context mCtx;
    private LinearLayoutManager lm;
    private PagerSnapHelper snapHelper;
    CaptureEngine mEngine;
    /**
     * Pager position last seen at rest, so an idle scroll event that lands on the same page does
     * nothing.
     */
    private int lastPosition = 0;
    ExportProgressDialog mExportProgressDlg;
    /**
     * Both lists are the same objects as PdfApplication.mImageList and
     * PdfApplication.mSelectImageList when those are non-null, so edits here are visible
     * application-wide.
     */
    private ArrayList<ImageFile> mArrayDatas, mSelectImageList;
    /**
     * True while the toolbar, bottom bar and thumbnail strip are shown; toggle() flips it.
     */
    private boolean mVisible = true;
    /**
     * The context must be an Activity because of the cast below; the result comes back to it under
     * RQ_SELECT_IMAGE_PREVIEW.
     */
    public static void start(Context context, String from, PdfFile pdfFile, ImageFile imageFile, int selectIndex) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("pdfFile", pdfFile);
        bundle.putSerializable("imageFile", imageFile);
        bundle.putString("from", from);
        bundle.putInt("selectIndex", selectIndex);
        Intent intent = new Intent(context, ImagePreviewActivity.class);
        intent.putExtras(bundle);
        ((Activity) context).startActivityForResult(intent, ConstValue.RQ_SELECT_IMAGE_PREVIEW);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_easy_photos);
        mCtx = this;
        FirebaseUtils.logEvent("PREVIEWIMAGE_DISPLAY");
        Intent intent = getIntent();
        // This aliases the shared list rather than copying it, so the removal below also mutates
        // PdfApplication.mImageList.
        mArrayDatas = PdfApplication.mImageList;
        if (mArrayDatas == null){
            mArrayDatas = new ArrayList<>();
        }
        // Drops the first entry flagged by isAddMark() so the pager holds only real images; only
        // one such entry is removed because of the break.
        for (int i = 0; i < mArrayDatas.size(); i++){
            ImageFile imageInfo = mArrayDatas.get(i);
            if (imageInfo.isAddMark()){
                mArrayDatas.remove(i);
                break;
            }
        }

        // A fresh empty list is used only when the shared list is null; in that case selections
        // made here are not written back to PdfApplication.
        mSelectImageList = PdfApplication.mSelectImageList;
        if (mSelectImageList == null){
            mSelectImageList = new ArrayList<>();
        }
        mPdfFile = (PdfFile) intent.getSerializableExtra("pdfFile");
        imageFile = (ImageFile) intent.getSerializableExtra("imageFile");
        from = intent.getStringExtra("from");
        // Defaults to 0, which opens the pager on its first image.
        imageFileIndex = intent.getIntExtra("selectIndex", 0);
        initData();
    }

    /**
     * Binds the views, then builds the thumbnail strip before the pager so iv_selector and
     * mSelectAdapter exist when the listeners below use them.
     */
    private void initData() {
        mToolBar = findViewById(R.id.rl_action_bar);
        mBottomBar = findViewById(R.id.rl_bottom_container);
        ll_select = findViewById(R.id.ll_select);
        iv_selector = findViewById(R.id.iv_selector);
        importTextView = findViewById(R.id.importTextView);
        mEngine = new CaptureEngine(this);
        // Must follow the findViewById for iv_selector, because setThumbGallery sets that icon
        // from the initial image.
        setThumbGallery();
        refreshImportNum();
        rv_photos = findViewById(R.id.rv_photos);
        adapter = new PreviewPhotosAdapter(this, mArrayDatas, this);
        lm = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        rv_photos.setLayoutManager(lm);
        rv_photos.setAdapter(adapter);
        // lastPosition already starts at 0, so only a positive index needs the jump; setting
        // lastPosition here stops the first idle event from reprocessing the opening page.
        if (imageFileIndex > 0){
            lastPosition = imageFileIndex;
            rv_photos.scrollToPosition(imageFileIndex);
        }

        // The tag always holds the ImageFile currently shown, and the select button reads it on
        // tap.
        ll_select.setTag(imageFile);
        // PagerSnapHelper makes each fling settle on exactly one image, so findSnapView gives the
        // single visible page.
        snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(rv_photos);
        rv_photos.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // findSnapView returns null when the layout has no child to snap to, for example
                // with an empty list.
                View view = snapHelper.findSnapView(lm);
                if (view == null){
                    return;
                }

                //获取当前快照视图
                int currentPosition = lm.getPosition(view);
                // lastPosition, the selector and the tag are updated only when the state is idle
                // and the snapped item has changed.
                if (newState != RecyclerView.SCROLL_STATE_IDLE || lastPosition == currentPosition) {
                    return;
                }

                lastPosition = currentPosition;
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    //铺助吸附滚动到第几位
                    ImageFile imageInfo = mArrayDatas.get(lastPosition);
                    ll_select.setTag(imageInfo);
                    // The selector icon and thumbnail highlight follow whether the settled image
                    // is in the selection; the lookup is by imagePath, not by object identity.
                    int imageIndex = indexOfSelectImageFile(imageInfo);
                    if (imageIndex > -1){
                        iv_selector.setImageResource(R.mipmap.ic_import_checked);
                        mSelectAdapter.setChecked(imageIndex);
                    }else{
                        iv_selector.setImageResource(R.mipmap.ic_un_checked);
                        mSelectAdapter.resetChecked();
                    }
                }
            }
        });
        ll_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseUtils.logEvent("PREVIEWIMAGE_SELECT_TAP");
                // Reads the shown image from the tag set by the scroll listener,
                // onSelectedClickPhoto or initData.
                ImageFile imageInfo = (ImageFile) v.getTag();
                int selectIndex = indexOfSelectImageFile(imageInfo);
                // Already selected: deselect it. Otherwise it is appended to the end of the
                // selection and the strip scrolls to show it.
                if (selectIndex > -1) {
                    iv_selector.setImageResource(R.mipmap.ic_un_checked);
                    for(int i = 0; i < mSelectImageList.size(); i++){
                        ImageFile selectItem = mSelectImageList.get(i);
                        // Removal uses the index found by the imagePath check above, and only
                        // that entry is removed.
                        if (i == selectIndex){
                            mSelectImageList.remove(i);
                            break;
                        }
                    }
                    // The removal is broadcast before the strip is refreshed so listeners see the
                    // same list state the strip is about to show.
                    sendDeleteNotify(imageInfo);
                    mSelectAdapter.notifyDataSetChanged();
                    mSelectAdapter.resetChecked();
                } else {
                    // Adding is not capped here; nMaxCount is enforced only when import is tapped.
                    iv_selector.setImageResource(R.mipmap.ic_import_checked);
                    mSelectImageList.add(imageInfo);
                    sendAddNotify(imageInfo);
                    int lastIndex = mSelectImageList.size() - 1;
                    mSelectAdapter.setChecked(lastIndex);
                    rv_preview_selected_photos.scrollToPosition(lastIndex);
                }
                refreshImportNum();
            }
        });
        importTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putInt("num", mSelectImageList.size());
                FirebaseUtils.logEvent("PREVIEWIMAGE_IMPORT_TAP", bundle);
                // With nMaxCount at 49, a selection of 49 proceeds and one of 50 or more shows
                // tip4 and stops.
                if (mSelectImageList.size() > nMaxCount) {
                    FirebaseUtils.logEvent("IMPORTIMAGE_IMAGE49_CHECKED");
                    Toast.makeText(ImagePreviewActivity.this, R.string.tip4, Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    importImage();
                }
            }
        });
    }

    /**
     * The strip's adapter is given mSelectImageList itself, so later changes to that list need
     * only a notify or a setChecked to show.
     */
    private void setThumbGallery() {
        rv_preview_selected_photos = findViewById(R.id.rv_preview_selected_photos);
        mSelectAdapter = new SelectedPhotosAdapter(this, mSelectImageList, this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        rv_preview_selected_photos.setLayoutManager(linearLayoutManager);
        rv_preview_selected_photos.setAdapter(mSelectAdapter);
        int selectedIndex = indexOfSelectImageFile(imageFile);
        if (selectedIndex > -1){
            iv_selector.setImageResource(R.mipmap.ic_import_checked);
            rv_preview_selected_photos.scrollToPosition(selectedIndex);
            mSelectAdapter.setChecked(selectedIndex);
        }else{
            iv_selector.setImageResource(R.mipmap.ic_un_checked);
        }
    }

    /**
     * Formats the button text with the current count; if the formatted text contains "(0)", that
     * part is removed so an empty selection shows no count.
     */
    private void refreshImportNum() {
        String tips = String.format(getResources().getString(R.string.gallery_import), "" + mSelectImageList.size());
        // 替换掉（0）
        tips = tips.replace("(0)", "");
        importTextView.setText(tips);
        // The button is disabled for an empty selection, which importImage also guards with tip12.
        if (mSelectImageList.size() == 0) {
            importTextView.setEnabled(false);
            importTextView.setBackground(getDrawable(R.drawable.shape_button_background_disable_1));
        } else {
            importTextView.setEnabled(true);
            importTextView.setBackground(getDrawable(R.drawable.selector_button_style));
        }
    }

    /**
     * Matches by imagePath, skipping null entries; a null argument returns -1. Returns the first
     * match, so with duplicate paths only the earlier index is reported.
     */
    private int indexOfSelectImageFile(ImageFile imageFile){
        if (imageFile == null){
            return -1;
        }
        int selectCount = mSelectImageList.size();
        for (int i = 0; i < selectCount; i++) {
            ImageFile item = mSelectImageList.get(i);
            if (item == null){
                continue;
            }
            if (item.imagePath.equals(imageFile.imagePath)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same path match against the pager list. Unlike indexOfSelectImageFile it has no null checks,
     * so both the argument and the entries must be non-null.
     */
    private int indexOfImageList(ImageFile imageFile){
        int count = mArrayDatas.size();
        for (int i = 0; i < count; i++) {
            ImageFile item = mArrayDatas.get(i);
            if (item.imagePath.equals(imageFile.imagePath)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Passing -1 still reaches setChecked, but the strip is scrolled only for a real index.
     */
    public void setSelectedPosition(int i) {
        mSelectAdapter.setChecked(i);
        if (i != -1) {
            rv_preview_selected_photos.smoothScrollToPosition(i);
        }
    }

    public void onBackClick(View view) {
        FirebaseUtils.logEvent("PREVIEWIMAGE_EXIT_TAP");
        finish();
    }

    /**
     * A tap on the large image shows or hides the bars.
     */
    @Override
    public void onClickBigPhoto() {
        FirebaseUtils.logEvent("PREVIEWIMAGE_IMAGE_TAP");
        toggle();
    }

    /**
     * The tag is updated even when the image is not found in the pager list, so the select button
     * then acts on the tapped thumbnail's image.
     */
    @Override
    public void onSelectedClickPhoto(ImageFile imageInfo, int index) {
        ll_select.setTag(imageInfo);
        FirebaseUtils.logEvent("PREVIEWIMAGE_SELETEDIMAGE_TAP");
        // Only when the image exists in the pager does the pager jump there; lastPosition is
        // updated as well so the next idle scroll event is not seen as a change.
        int ind = indexOfImageList(imageInfo);
        if (ind > -1) {
            lastPosition = ind;
            rv_photos.scrollToPosition(ind);
            iv_selector.setImageResource(R.mipmap.ic_import_checked);
            mSelectAdapter.setChecked(index);
        }
    }

    /**
     * Called when the delete control on a thumbnail is tapped. It removes the image from the
     * selection, then recomputes the highlight for whatever image the pager is showing.
     */
    @Override
    public void onSelectedClickDelete(ImageFile imageInfo, int index) {
        FirebaseUtils.logEvent("PREVIEWIMAGE_SELETEDIMAGEDELETE_TAP");
        // List.remove(Object) removes the first element equal to imageInfo, not a match by
        // imagePath.
        mSelectImageList.remove(imageInfo);
        // After the removal, indices shift, so the shown image's position is looked up again
        // instead of reusing index.
        int shownIndex = indexOfSelectImageFile((ImageFile) ll_select.getTag());
        mSelectAdapter.resetChecked();
        if (shownIndex > -1) {
            mSelectAdapter.setChecked(shownIndex);
        } else {
            iv_selector.setImageResource(R.mipmap.ic_un_checked);
        }
        sendDeleteNotify(imageInfo);
        // Keeps the end of the strip in view after a removal; an empty selection needs no scroll.
        if (mSelectImageList.size() > 0) {
            int lastIndex = mSelectImageList.size() - 1;
            rv_preview_selected_photos.scrollToPosition(lastIndex);
        }
        refreshImportNum();

    }

    @Override
    public void onPhotoScaleChanged() {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Toggles between hide() and show(), using mVisible as the current state.
     */
    private void toggle() {
        if (mVisible) {
            hide();
        } else {
            show();
        }
    }

    /**
     * 删除图片
     */
    private void sendDeleteNotify(ImageFile imageFile) {
        // Broadcasts the removed ImageFile as the "imageFile" extra under action
        // ACTION_DELETE_IMAGEFILE, so any registered receiver can keep its own list in step.
        Intent intent = new Intent();
        intent.putExtra("imageFile", imageFile);
        intent.setAction("ACTION_DELETE_IMAGEFILE");
        sendBroadcast(intent);
    }
    /**
     * 添加图片
     */
    private void sendAddNotify(ImageFile imageFile) {
        // Counterpart of sendDeleteNotify for a newly selected image, using action
        // ACTION_ADD_IMAGEFILE.
        Intent intent = new Intent();
        intent.putExtra("imageFile", imageFile);
        intent.setAction("ACTION_ADD_IMAGEFILE");
        sendBroadcast(intent);
    }

    /**
     * Any running fade is cleared first so a quick second tap starts from a known state.
     */
    private void hide() {
        mVisible = false;
        mToolBar.clearAnimation();
        mBottomBar.clearAnimation();
        rv_preview_selected_photos.clearAnimation();
        // One animation instance drives all three views, so they fade together and its listener
        // fires once.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // An alpha animation does not change visibility, so the views are set to GONE only
                // when the fade ends, leaving them invisible and not taking touches.
                mToolBar.setVisibility(View.GONE);
                mBottomBar.setVisibility(View.GONE);
                rv_preview_selected_photos.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        alphaAnimation.setDuration(300);
        rv_preview_selected_photos.startAnimation(alphaAnimation);
        mBottomBar.startAnimation(alphaAnimation);
        mToolBar.startAnimation(alphaAnimation);
    }

    /**
     * Views are made VISIBLE before the fade-in starts; otherwise the animation would run on
     * hidden views and nothing would appear.
     */
    private void show() {
        mVisible = true;
        mToolBar.clearAnimation();
        mBottomBar.clearAnimation();
        rv_preview_selected_photos.clearAnimation();
        mToolBar.setVisibility(View.VISIBLE);
        mBottomBar.setVisibility(View.VISIBLE);
        rv_preview_selected_photos.setVisibility(View.VISIBLE);
        AlphaAnimation alphaAnimation1 = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation1.setDuration(300);
        rv_preview_selected_photos.startAnimation(alphaAnimation1);
        mBottomBar.startAnimation(alphaAnimation1);
        mToolBar.startAnimation(alphaAnimation1);
    }

    /**
     * Runs the per-file processing through ProgressDlg and then routes the result. Each selected
     * ImageFile is modified in place, so the shared selection list ends up holding the processed
     * paths.
     */
    private void importImage() {
        if (mSelectImageList.size() > 0) {
            // 进度框显示效果
            mExportProgressDlg = new ExportProgressDialog(ImagePreviewActivity.this);
            // The export dialog shows per-file progress, while ProgressDlg carries the actual
            // work.
            mExportProgressDlg.show();
            // 处理图片操作
            progressDlg = new ProgressDlg(ImagePreviewActivity.this);
            // The final false argument is passed to ProgressDlg.showDialog; its effect depends on
            // ProgressDlg.
            progressDlg.showDialog(new ProgressDlg.EventsInProgressDlg() {
                @Override
                public Object doInBackground(String... params) {
                    // Start time for the total-duration log written after the loop.
                    long timeCount = System.currentTimeMillis();
                    // Compressed copies are written to the original-image root directory, so the
                    // source files are left untouched.
                    Compressor mCompressObj= new Compressor(ImagePreviewActivity.this);
                    mCompressObj.setDestinationDirectoryPath(PathUtils.getOriImageRootPath());
                    // 压缩文件,不能设置为默认值
                    for (int i = 0; i < mSelectImageList.size(); i++) {
                        if (mSelectImageList.size() < i){
                            break;
                        }
                        //显示进度
                        final int nCurrent = i;
                        // Progress is posted to the UI thread because the dialog is a view. It
                        // shows the zero-based index: with 3 images the dialog receives 0/3, 1/3
                        // and 2/3.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mExportProgressDlg.setProgress(nCurrent, mSelectImageList.size());
                            }
                        });
                        ImageFile imageFile = mSelectImageList.get(i);
                        // 复制文件和压缩文为同一个操作
                        long timeCount1 = System.currentTimeMillis();
                        try{
                            // The output name is the current time in milliseconds plus the source
                            // file's extension.
                            String szImagePath = System.currentTimeMillis() + Utility.getFileExtends(imageFile.imagePath, true);
                            File file = mCompressObj.compressToFile(new File(imageFile.imagePath), szImagePath);
                            // If compression throws, the exception is only printed and imagePath
                            // keeps pointing at the source file, so the later steps run on the
                            // uncompressed image.
                            imageFile.imagePath = file.getAbsolutePath();
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                        Log.i("TIMEMILSEC", "压缩并保存图片耗时:索引-" + (i + 1) + "时长:" + (System.currentTimeMillis() - timeCount1) + " ms");
                        // 处理拍照后的旋转
                        int nRotate = BitmapUtils.readPictureDegree(imageFile.imagePath);
                        // A rotation of 0 means the file is already upright and is used as is.
                        if (nRotate != 0) {
                            Bitmap bitmap = BitmapFactory.decodeFile(imageFile.imagePath);
                            bitmap = BitmapUtils.rotateBitmap(nRotate, bitmap);
                            timeCount1 = System.currentTimeMillis();
                            // The rotated bitmap is saved under a new date-based name with the
                            // same extension, and imagePath is switched to that copy.
                            String szImagePath = PathUtils.getOriImageRootPath() + File.separator + Utility.getStrDateByCurrentDate() + Utility.getFileExtends(imageFile.imagePath, true);
                            BitmapUtils.saveBitmap(bitmap, szImagePath, ConstValue.BITMAP_COMPRESS_QUALITY);
                            Log.i("TIMEMILSEC", "保存图片耗时:索引-" + (i + 1) + "时长:" + (System.currentTimeMillis() - timeCount1) + " ms");
                            imageFile.imagePath = szImagePath;
                        }

                        // Corner detection is skipped when isPackageMaker() is true; the same flag
                        // sends that build to MulEditPageActivity in "noShadow" mode below.
                        if (!PackageConfigUtils.isPackageMaker()){
                            detectImage(imageFile);
                        }

                        // Both the current and the A4 source paths start as the final processed
                        // file, so later edits begin from the compressed, upright copy.
                        imageFile.szCurrentImagePath = imageFile.imagePath;
                        imageFile.szOriginA4Path = imageFile.imagePath;
                    }
                    Log.i("TIMEMILSEC", "总耗时:" + (System.currentTimeMillis() - timeCount) + " ms");

                    return null;
                }

                @Override
                public void onMainExecute(Object data) {
                    // The dialog is dismissed only if the activity has not been destroyed
                    // meanwhile, since dismissing a dialog attached to a destroyed window can
                    // throw.
                    if (mExportProgressDlg != null && !isDestroyed()){
                        if (mExportProgressDlg.isShowing()){
                            mExportProgressDlg.dismiss();
                        }
                    }

                    // Routing follows "from": "addEdit" returns the whole selection, "replace"
                    // returns only its first image, and the remaining modes open an editing
                    // screen.
                    if ("addEdit".equals(from)) {
                        Intent intent = new Intent();
                        intent.putExtra("arrayImages", mSelectImageList);
                        setResult(RESULT_OK, intent);
                        finish();

                    } else if ("replace".equals(from)){
                        // For "replace", RESULT_OK is set only when something is selected;
                        // otherwise the activity finishes with no result set.
                        Intent intent = new Intent();
                        if (mSelectImageList.size() > 0){
                            intent.putExtra("imageFile", (Serializable) mSelectImageList.get(0));
                            setResult(RESULT_OK, intent);
                        }
                        finish();
                    }else if ("noShadow".equals(from) || "imageToText".equals(from)
                        || "scanIdCard".equals(from)){
                        // These three modes always go to MulEditPageActivity with their own mode
                        // string, whatever the selection size.
                        MulEditPageActivity.navThis(mCtx, from, "", mPdfFile, mSelectImageList);
                    }else {
                        // For any other "from", builds with isPackageMaker() true use
                        // MulEditPageActivity in "noShadow" mode; other builds open Cut2Activity
                        // for a single image and MulEditPageActivity for several.
                        if (PackageConfigUtils.isPackageMaker()) {
                            MulEditPageActivity.navThis(mCtx, "noShadow", "", mPdfFile, mSelectImageList, false, 0, 1);
                        } else {
                            if (mSelectImageList.size() == 1) {
                                Cut2Activity.navThis(mCtx, from, mPdfFile, mSelectImageList);
                            } else {
                                MulEditPageActivity.navThis(mCtx, from, "", mPdfFile, mSelectImageList);
                            }
                        }
                    }
                }
            }, false);


        } else {
            // Shown when import is reached with nothing selected.
            Toast.makeText(this, R.string.tip12, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs rectangle detection on the saved file and stores the 32 result values as cropRealPoints
     * only when the engine returns 0; on any other code the existing points are kept.
     */
    private void detectImage(ImageFile imageFile) {
        float[] pGetPInfo = new float[32];
        Bitmap bitmap = BitmapFactory.decodeFile(imageFile.imagePath);
        // The path is recorded in SpUtils only for the duration of the engine call and cleared
        // right after it.
        SpUtils.saveTempCheckRectPath(imageFile.imagePath);
        int nRet = mEngine.RectangleDetectByBitmapWithOffset(bitmap, pGetPInfo, ConstValue.BITMAP_RECT_OFFSET_VALUE);
        SpUtils.clearTempCheckRectPath();
        // The bitmap is recycled after detection because it was decoded only for this call.
        if (nRet == 0) {
            imageFile.cropRealPoints = pGetPInfo;
        }
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    /**
     * Draws the given bitmap centred on a white 2479 by 3508 canvas. For a 1000 by 1500 bitmap the
     * left edge is (2479 - 1000) * 0.5 = 739.5 and the top is (3508 - 1500) * 0.5 = 1004. A bitmap
     * larger than the canvas gets negative offsets and is clipped.
     */
    public Bitmap createA4Page(Bitmap bitmap){
        Bitmap originalBitmap = Bitmap.createBitmap(2479
                , 3508, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(originalBitmap);  //创建画布
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setColor(Color.WHITE);
        p.setStyle(Paint.Style.FILL);

        canvas.drawColor(Color.WHITE);
        // The white fill on the canvas is the background; the paint only affects how the bitmap is
        // drawn.
        canvas.drawBitmap(bitmap, (2479 - bitmap.getWidth()) * 0.5f,
                (3508 - bitmap.getHeight()) * 0.5f, p);
        canvas.save();
        return originalBitmap;
    }

    // 处理图片
    public Bitmap handleBitmap(Bitmap bitmap, ImageFile imageFile){
        // Uses its own CaptureEngine and returns the bitmap it was given. The detection result,
        // when the engine returns 0, is written into both cropRealPoints and cropPointsOriginImage
        // of imageFile.
        CaptureEngine mEngine = new CaptureEngine(this);
        float[] pGetPInfo = new float[32];
        int nRet = mEngine.RectangleDetectByBitmapWithOffset(bitmap, pGetPInfo, ConstValue.BITMAP_RECT_OFFSET_VALUE);
        if (nRet == 0) {
            imageFile.cropRealPoints = pGetPInfo;
            imageFile.cropPointsOriginImage = pGetPInfo;
            int nWidth = bitmap.getWidth();
            // Integer arithmetic: a width of 1000 gives 1000 * 297 / 210 = 1414, with the fraction
            // dropped.
            int nHeight = nWidth * 297 / 210;
            int[] size = new int[2];
            int[] A4Size = new int[2];
            mEngine.ComputeBitmapSizeByPoints(pGetPInfo, size);
            float nRate = mEngine.MinDistanceFromPapersAspect(size, A4Size);
            // When the detected size is closer than DEFAULT_DISTANCE_ASPECT_VALUE to the paper
            // size returned in A4Size, size is replaced by that paper size.
            if (nRate < ConstValue.DEFAULT_DISTANCE_ASPECT_VALUE) {
                size[0] = A4Size[0];
                size[1] = A4Size[1];
            }
        }
        return bitmap;
    }

}
