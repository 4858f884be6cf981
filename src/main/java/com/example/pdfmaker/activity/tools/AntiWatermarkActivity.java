/*
 * Lets the user stamp a text watermark onto a list of page images, preview them, and then pass the
 * result on. Images arrive through the intent extras into mArrayDatas, and the list adapter reads
 * that list directly. addImageAntiTheft renders a watermarked copy of each image in the background
 * and points its view path at it, leaving imagePath untouched, so clearing or re-editing starts
 * again from the source file. The OK button then does one of three things, depending on isSaveNew
 * and the from value: copy the pages into a new page list, return them to the caller as the
 * activity result, or write the view paths into the database.
 */
package com.example.pdfmaker.activity.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.PageListActivity;
import com.example.pdfmaker.base.BaseFragmentActivity;
import com.example.pdfmaker.base.BaseNewAdapter;
import com.example.pdfmaker.base.ProgressDlg;
import com.example.pdfmaker.common.StringUtil;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.service.createpdf.interfaces.OnPDFCreatedInterface;
import com.example.pdfmaker.service.createpdf.model.ImageToPDFOptions;
import com.example.pdfmaker.service.createpdf.util.CreatePdf;
import com.example.pdfmaker.utils.BitmapUtils;
import com.blankj.utilcode.util.FileUtils;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.GlobalSetting;
import com.example.pdfmaker.utils.PathUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.view.BaseDialogView;
import com.example.pdfmaker.view.DialogAddImageAntiTheft;
import com.example.pdfmaker.view.ViewUtils;
import com.example.pdfmaker.vo.ConstValue;
import com.example.pdfmaker.vo.ImageAntiTheftConfigModel;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_anti_watermark)
public class AntiWatermarkActivity extends BaseFragmentActivity {

    @ViewInject(R.id.lv_data)
    ListView lv_data;
    @ViewInject(R.id.ll_share)
    LinearLayout ll_share;
    @ViewInject(R.id.ll_add)
    LinearLayout ll_add;
    @ViewInject(R.id.ll_edit)
    LinearLayout ll_edit;
    @ViewInject(R.id.ll_clear)
    LinearLayout ll_clear;
    @ViewInject(R.id.img_small_vip)
    ImageView img_small_vip;

    @ViewInject(R.id.cv_ok)
    CardView cv_ok;

    /**
     * Document the pages belong to. When it is set and isSaveNew is on, OK copies each page to
     * fresh files instead of passing the objects on; it is also handed to CreatePdf when sharing.
     */
    PdfFile mPdfFile;

    String mszSubFrom;

    //从内部传进来的参数
    String mszFrom;
    String mszFileName = "";
    /**
     * When true, OK opens a new page list instead of returning a result or writing to the
     * database, whatever the from value is.
     */
    boolean mIsSaveNew = false;

    //分享pdf
    String mszSharedPdfFullPath;
    /**
     * Set in initData from the current date and used as the output file name when sharing.
     */
    String mszSharePdfFileName;
    String mszSharePdfPath = "";    //分享

    //pdf保存路径
    String mszPdfPath = "";
    /**
     * Set in initData from the current date and used as the output name when createPdf is not
     * sharing.
     */
    String mszPdfFileName;

    ImageAdapter mAdapterImage = null;
    /**
     * The pages shown and processed. The adapter, the watermark step and OK all read this same
     * list, and it is returned as the arrayImages result extra.
     */
    ArrayList<ImageFile> mArrayDatas = new ArrayList<>();

    /**
     * Set once a watermark is applied and reset by Clear; while true, back asks before discarding.
     */
    boolean mIsEdited = false;
    /**
     * Current watermark settings. Null means none applied yet, which decides the initial button
     * states, and the value is given to the dialog as its starting values.
     */
    ImageAntiTheftConfigModel mImageAntiTheftConfigModel;


    /**
     * Shorthand for the full navThis with an empty subFrom and file name.
     */
    public static void navThis(Context context, String from, PdfFile pdfFile, List<ImageFile> arrayFile, boolean isSaveNew) {
        navThis(context, from, "", pdfFile, arrayFile, isSaveNew, "");
    }

    public static void navThis(Context context, String from, String subFrom, PdfFile pdfFile, List<ImageFile> arrayFile, boolean isSaveNew, String fileName) {
        Intent intent = new Intent(context, AntiWatermarkActivity.class);
        intent.putExtra("pdfFile", pdfFile);
        intent.putExtra("from", from);
        intent.putExtra("subFrom", subFrom);
        intent.putExtra("fileName", fileName);
        intent.putExtra("isSaveNew", isSaveNew);
        // The activity is started for a result, so context must be an Activity. onBaseCreate casts
        // this extra back to ArrayList, so the list passed should be one.
        intent.putExtra("arrayImages", (Serializable) arrayFile);
        ((Activity) context).startActivityForResult(intent, ConstValue.RQ_ANTI_THEFT);
    }

    @Override
    public void onBaseCreate() {
        ArrayList<ImageFile> arrayImage = (ArrayList<ImageFile>) mIntent.getSerializableExtra("arrayImages");
        // A missing extra leaves mArrayDatas empty rather than null.
        if (arrayImage != null) {
            mArrayDatas.addAll(arrayImage);
        }
        mPdfFile = (PdfFile) mIntent.getSerializableExtra("pdfFile");
        mszFrom = mIntent.getStringExtra("from");
        mszSubFrom = mIntent.getStringExtra("subFrom");
        mszFileName = mIntent.getStringExtra("fileName");
        mIsSaveNew = mIntent.getBooleanExtra("isSaveNew", false);
    }

    @Override
    public void initControl() {
        FirebaseUtils.logEvent("ANTITHEFT_DISPLAY");
        // ID card scans start from the settings last stored globally, so the button block at the
        // end of this method comes up in the edited state.
        if ("scanIdCard".equals(mszFrom)) {
            //沿用上次的水印设置
            mImageAntiTheftConfigModel = GlobalSetting.mImageAntiTheftConfigModel;
        }
        ll_share.setOnClickListener(v -> {
            FirebaseUtils.logEvent("ANTITHEFT_SHARE_TAP");
            share();
        });

        ll_add.setOnClickListener(v -> {
            FirebaseUtils.logEvent("ANTITHEFT_ADDANTITHEFT_TAP");
            // 弹出水印对话框
            showAntitheft();
        });

        ll_edit.setOnClickListener(v -> {
            FirebaseUtils.logEvent("ANTITHEFT_EDITCONTENT_TAP");
            // Edit applies the chosen settings to the images and marks the screen as edited. The
            // dialog writes them into mImageAntiTheftConfigModel itself, which is also the global copy.
            ViewUtils.showAddImageAntiTheft(mCtx, mImageAntiTheftConfigModel, new DialogAddImageAntiTheft.IOnAddImageAntiThefeCallback() {
                @Override
                public void onOk(ImageAntiTheftConfigModel mImageAntiTheftConfigModel) {
                    mIsEdited = true;
                    //给图片添加水印
                    addImageAntiTheft(mImageAntiTheftConfigModel.content, mImageAntiTheftConfigModel.hexColor, mImageAntiTheftConfigModel.fontSize, mImageAntiTheftConfigModel.transparency);
                }
            });
        });

        ll_clear.setOnClickListener(v -> {
            FirebaseUtils.logEvent("ANTITHEFT_CLEARCONTENT_TAP");
            mIsEdited = false;

            // Pointing each view path back at imagePath drops the watermarked preview. The
            // settings stay in mImageAntiTheftConfigModel, so Add reopens the dialog with them.
            for (ImageFile image : mArrayDatas) {
                image.setViewImagePath(image.imagePath);
            }
            ll_add.setAlpha(1f);
            ll_add.setEnabled(true);

            ll_edit.setAlpha(0.5f);
            ll_edit.setEnabled(false);

            ll_clear.setAlpha(0.5f);
            ll_clear.setEnabled(false);

            mAdapterImage.notifyDataSetChanged();

        });

        cv_ok.setOnClickListener(v -> {
            if ("scanIdCard".equals(mszFrom)) {
                if ("idCard_Single".equals(mszSubFrom)) {
                    FirebaseUtils.logEvent("IDCARD_SINGLE_CROP_WATERMARK_NEXT_TAP");
                } else if ("idCard_Double".equals(mszSubFrom)) {
                    FirebaseUtils.logEvent("IDCARD_DOUBLE_CROP_WATERMARK_NEXT_TAP");
                } else if ("idCard_Passport".equals(mszSubFrom)) {
                    FirebaseUtils.logEvent("IDCARD_PASSPORT_CROP_WATERMARK_NEXT_TAP");
                }
            } else {
                FirebaseUtils.logEvent("ANTITHEFT_OK_TAP");
            }
            // Saving as new takes precedence over the from value.
            if (mIsSaveNew) {
                ArrayList<ImageFile> arrayFiles = new ArrayList<>();
                if (mPdfFile != null) {
                    for (ImageFile file : mArrayDatas) {
                        // Pages flagged by isAddMark are left out of the new list.
                        if (file.isAddMark()) {
                            continue;
                        }
                        ImageFile copyFile = new ImageFile();
                        Utility.copyEntity(file, copyFile);
                        // Resetting id and pdfId detaches the copy from the identifiers of the
                        // source page.
                        copyFile.id = 0;
                        copyFile.pdfId = "";
                        // Each set path is duplicated into a new file under the filter root, named
                        // with the time and a random UUID so copies made in the same millisecond
                        // get different names. A failed copy only prints the stack trace, and the
                        // copy still carries the new path.
                        if (!Utility.isNullOrEmpty(file.imageFilterPath)) {
                            copyFile.imageFilterPath = PathUtils.getFilterRootPath() + System.currentTimeMillis() + "_" + UUID.randomUUID() + ".jpg";
                            try {
                                Utility.copyFile(file.imageFilterPath, copyFile.imageFilterPath);
                            } catch (IOException ioException) {
                                ioException.printStackTrace();
                            }
                        }
                        if (!Utility.isNullOrEmpty(file.imageTmpPath)) {
                            copyFile.imageTmpPath = PathUtils.getFilterRootPath() + System.currentTimeMillis() + "_" + UUID.randomUUID() + ".jpg";
                            try {
                                Utility.copyFile(file.imageTmpPath, copyFile.imageTmpPath);
                            } catch (IOException ioException) {
                                ioException.printStackTrace();
                            }
                        }
                        if (!Utility.isNullOrEmpty(file.imageResultPath)) {
                            copyFile.imageResultPath = PathUtils.getFilterRootPath() + System.currentTimeMillis() + "_" + UUID.randomUUID() + ".jpg";
                            try {
                                Utility.copyFile(file.imageResultPath, copyFile.imageResultPath);
                            } catch (IOException ioException) {
                                ioException.printStackTrace();
                            }
                        }
                        if (!Utility.isNullOrEmpty(file.imagePath)) {
                            copyFile.imagePath = PathUtils.getFilterRootPath() + System.currentTimeMillis() + "_" + UUID.randomUUID() + ".jpg";
                            try {
                                Utility.copyFile(file.imagePath, copyFile.imagePath);
                            } catch (IOException ioException) {
                                ioException.printStackTrace();
                            }
                        }

                        arrayFiles.add(copyFile);
                    }
                } else {
                    // Without a source document the page objects themselves are passed on, not
                    // copies.
                    arrayFiles.addAll(mArrayDatas);
                }
                PageListActivity.navThis(mCtx, mszFrom, null, arrayFiles, mszFileName);
                finish();
                return;
            } else if ("scanIdCard".equals(mszFrom) || "pageList".equals(mszFrom)) {
                Intent intent = new Intent();
                intent.putExtra("arrayImages", mArrayDatas);
                setResult(Activity.RESULT_OK, intent);
                finish();

                return;
            }
            //其余情况 保存到数据库
            if (mArrayDatas.size() > 0) {
                for (ImageFile file : mArrayDatas) {
                    file.imagePath = file.getViewImagePath();
                    file.imageResultPath = file.imagePath;
                    DBService.getInstance().saveOrUpdate(file);
                }

                ImageFile firstImage = mArrayDatas.get(0);
                DBService.getInstance().updatePdfThumbPath(firstImage.pdfId, firstImage.getViewImagePath());
            }
            setResult(Activity.RESULT_OK, new Intent().putExtra("arrayImages", mArrayDatas));
            finish();
        });

        // Initial button states: with no settings only Add is usable; with inherited settings Add
        // is disabled and Edit and Clear are enabled.
        if (mImageAntiTheftConfigModel == null) {
            ll_edit.setAlpha(0.5f);
            ll_edit.setEnabled(false);

            ll_clear.setAlpha(0.5f);
            ll_clear.setEnabled(false);
        } else {
            ll_add.setAlpha(0.5f);
            ll_add.setEnabled(false);

            ll_edit.setAlpha(1f);
            ll_edit.setEnabled(true);

            ll_clear.setAlpha(1f);
            ll_clear.setEnabled(true);
        }

    }

    @Override
    public void initData() {
        mAdapterImage = new ImageAdapter(mCtx);
        lv_data.setAdapter(mAdapterImage);

        mszSharePdfPath = PathUtils.getPdfSharedPath();
        mszPdfPath = PathUtils.getPdfPath();
        // Both output names come from the current date, so the share name and the save name are
        // the same string.
        mszSharePdfFileName = Utility.getStrDateByCurrentDate();
        mszPdfFileName = Utility.getStrDateByCurrentDate();

        // Opens the watermark dialog automatically 600 ms after setup, without waiting for the Add
        // tap.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showAntitheft();
            }
        }, 600);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Unlike the Edit path, this stores the chosen settings in both the field and GlobalSetting,
     * so a later ID card scan starts from them. It then switches the buttons to the edited state.
     */
    private void showAntitheft() {
        ViewUtils.showAddImageAntiTheft(mCtx, mImageAntiTheftConfigModel, new DialogAddImageAntiTheft.IOnAddImageAntiThefeCallback() {
            @Override
            public void onOk(ImageAntiTheftConfigModel mImageAntiTheftConfigModel) {
                mIsEdited = true;
                AntiWatermarkActivity.this.mImageAntiTheftConfigModel = mImageAntiTheftConfigModel;
                GlobalSetting.mImageAntiTheftConfigModel = AntiWatermarkActivity.this.mImageAntiTheftConfigModel;
                //给图片添加水印
                addImageAntiTheft(mImageAntiTheftConfigModel.content, mImageAntiTheftConfigModel.hexColor, mImageAntiTheftConfigModel.fontSize, mImageAntiTheftConfigModel.transparency);

                ll_add.setAlpha(0.5f);
                ll_add.setEnabled(false);

                ll_edit.setAlpha(1f);
                ll_edit.setEnabled(true);

                ll_clear.setAlpha(1f);
                ll_clear.setEnabled(true);
            }
        });
    }

    /**
     * Draws the watermark in the progress dialog's background step and refreshes the list in
     * onMainExecute. The source is imagePath, or szOriginA4Path for ID card scans, never the
     * current view path, so new settings replace the earlier watermark instead of stacking on it.
     * Images whose source file does not exist are skipped and keep their current view path.
     */
    final void addImageAntiTheft(String szContent, String szHexColor, int nSize, int nTransparency) {
        mProgressDlg.showDialog(new ProgressDlg.EventsInProgressDlg() {
            @Override
            public Object doInBackground(String... paras) {
                for (ImageFile image : mArrayDatas) {
                    String imagePath = image.imagePath;
                    if ("scanIdCard".equals(mszFrom)) {
                        imagePath = image.szOriginA4Path;//原始A4图片
                    }
                    if (FileUtils.isFileExists(imagePath)) {
                        image.bitmapAntiTheft = BitmapUtils.getWatermarkBitmap(mCtx, imagePath, szContent, szHexColor, nSize, nTransparency);
                        // The bitmap is kept on the image and also saved to a file. That file's
                        // path becomes the view path used by the list, by sharing and by OK.
                        image.setViewImagePath(BitmapUtils.saveBitmap(image.bitmapAntiTheft, "", 100));
                    }
                }
                return null;
            }

            @Override
            public void onMainExecute(Object result) {
                mAdapterImage.notifyDataSetChanged();
            }
        });
    }

    private void share() {
        // The dialog is shown before building; createPdf closes it when the PDF callback fires or
        // when setup throws.
        mProgressDlg.showDialog();
        createPdf("", true, true);
    }

    /**
     * Builds an A4 PDF from each page's view path into either the share folder or the save folder,
     * then opens the share screen on success. An empty password leaves the PDF unprotected; a
     * non-empty one is set as the master password and also turns on password protection.
     */
    private void createPdf(String szPassword, boolean bShare, final boolean bCloseProgress) {
        String szPdfPath;
        String szPdfFileName;
        if (bShare) {
            szPdfPath = mszSharePdfPath;
            szPdfFileName = mszSharePdfFileName;
        } else {
            szPdfPath = mszPdfPath;
            szPdfFileName = mszPdfFileName;
        }
        String mszDirectoryPath = szPdfPath + File.separator;

        ArrayList<String> images = new ArrayList<String>();
        // Worked example of the page size rule. If the first image is 1200x800 (landscape), that
        // size is kept while every later image is also 1200x800, and the PDF uses it. A later
        // 800x1200 image resets both to 0, and once at 0 they stay 0, so the A4 default applies. A
        // portrait or square first image never sets them, so A4 is used.
        int nFirstImageWidth = 0, nFirstImageHeight = 0;
        int nCount = 0;
        for (ImageFile imageFile : mArrayDatas) {

            String szImage = imageFile.getViewImagePath();
            images.add(szImage);

            int[] sizes = com.example.pdfmaker.common.BitmapUtils.getBitmapSize(szImage);
            int nWidth = sizes[0];
            int nHeight = sizes[1];
            System.out.println("第" + (nCount + 1) + "张图 宽=" + sizes[0] + " 高=" + sizes[1]);
            // 尺寸不一样的，设置为自适应
            if (nCount == 0 && sizes[0] > sizes[1]) {
                nFirstImageWidth = sizes[0];
                nFirstImageHeight = sizes[1];
            } else if (nCount > 0) {
                if (nFirstImageWidth != 0) {
                    if (nFirstImageWidth != sizes[0] || nFirstImageHeight != sizes[1]) {
                        nFirstImageWidth = 0;
                        nFirstImageHeight = 0;
                    }
                }
            }

            nCount++;
        }

        ImageToPDFOptions imageToPDFOptions = new ImageToPDFOptions();
        imageToPDFOptions.setImagesUri(images);
        imageToPDFOptions.setPageSize("A4");
        imageToPDFOptions.setImageScaleType("maintain_aspect_ratio");
        imageToPDFOptions.setPageNumStyle(null);
        imageToPDFOptions.setMasterPwd(szPassword);
        imageToPDFOptions.setPageColor(Color.WHITE);
        imageToPDFOptions.setOutFileName(szPdfFileName);
        if (!StringUtil.isEmpty(szPassword)) {
            imageToPDFOptions.setPassword(szPassword);
            imageToPDFOptions.setPasswordProtected(true);
        }
        if (nFirstImageWidth != 0) {
            imageToPDFOptions.setSize(nFirstImageWidth, nFirstImageHeight);
        }
        try {
            // The callback closes the progress dialog only when bCloseProgress is set. It shows
            // tip10 on failure and otherwise passes the output path to showShared.
            new CreatePdf(imageToPDFOptions, mszDirectoryPath, mPdfFile, new OnPDFCreatedInterface() {
                @Override
                public void onPDFCreated(boolean success, String path) {
                    if(bCloseProgress) {
                        mProgressDlg.closeProgressDlg();
                    }
                    if(!success) {
                        Toast.makeText(mCtx, R.string.tip10, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    showShared(path);
                }

                @Override
                public void onPDFCreationStarted() {

                }
            }, false).execute();

        } catch (OutOfMemoryError oom) {
            oom.printStackTrace();
            mProgressDlg.closeProgressDlg();
            Toast.makeText(mCtx, R.string.tip10, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            mProgressDlg.closeProgressDlg();
            Toast.makeText(mCtx, R.string.tip10, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Routes the back key through the same discard check as onBackClick.
        onBackClick(null);
    }

    @Override
    public void onBackClick(View v) {
        FirebaseUtils.logEvent("ANTITHEFT_RETURN_TAP");
        // Unsaved watermark work brings up a discard dialog. Only confirming finishes the
        // activity; cancelling stays on the screen.
        if (mIsEdited) {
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
     * Reads mArrayDatas directly, so any change to the list or to a view path needs
     * notifyDataSetChanged to show.
     */
    class ImageAdapter extends BaseNewAdapter {
        public ImageAdapter(Context context) {
            setInflater(context);
        }

        @Override
        public int getCount() {
            return mArrayDatas.size();
        }

        @Override
        public Object getItem(int position) {
            return mArrayDatas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageFile data = mArrayDatas.get(position);
            if (null == convertView) {
                // A recycled row view is reused, and only the image is rebound.
                convertView = getView(R.layout.item_anti_watermark);
            }

            ImageView img_preview = convertView.findViewById(R.id.img_preview);
            String szImagePath = data.getViewImagePath();
            // Loads the current view path, watermarked or original, with Glide capped at the
            // screen's pixel width and height.
            Glide.with(mCtx).load(new File(szImagePath))
                    .override(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels)
                    .into(img_preview);

            return convertView;
        }
    }


}
