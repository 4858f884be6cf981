/*
 * Shows the pages of a PDF that is being built from images in a scrolling preview, then turns
 * those pages into a PDF to save or share. navThis passes the page list and the PdfFile as Intent
 * extras. onBaseCreate reads them back, initControl wires the buttons, and initData attaches the
 * adapter and picks the output folders and names. Every build runs handleImageAndCreatePdf on a
 * pool thread, then createWatermarkImage for each page, then createPdf, and CreatePdf's callback
 * hands the output path to showShared or convertPdfSuccess. The adapter, watermark, compress and
 * share paths all use mArrayDatas and change its ImageFile objects in place (imagePath,
 * imageSharedPath, bitmapAntiTheft).
 */
package com.example.pdfmaker.activity.edit;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.CreateSuccessActivity;
import com.example.pdfmaker.activity.PageListActivity;
import com.example.pdfmaker.activity.VipActivity;
import com.example.pdfmaker.base.BaseFragmentActivity;
import com.example.pdfmaker.base.BaseNewAdapter;
import com.example.pdfmaker.base.ProgressDlg;
import com.example.pdfmaker.common.StringUtil;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.service.FileService;
import com.example.pdfmaker.service.createpdf.interfaces.OnPDFCreatedInterface;
import com.example.pdfmaker.service.createpdf.interfaces.OnPdfReorderedInterface;
import com.example.pdfmaker.service.createpdf.model.ImageToPDFOptions;
import com.example.pdfmaker.service.createpdf.util.CreatePdf;
import com.example.pdfmaker.service.createpdf.util.PDFUtils;
import com.example.pdfmaker.thirdpackage.share2.Share2;
import com.example.pdfmaker.utils.BitmapUtils;
import com.blankj.utilcode.util.FileUtils;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.GlobalSetting;
import com.example.pdfmaker.utils.PackageConfigUtils;
import com.example.pdfmaker.utils.PathUtils;
import com.example.pdfmaker.utils.PdfUtils;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.utils.ThreadPoolUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.view.BaseDialogView;
import com.example.pdfmaker.view.DialogAddImageAntiTheft;
import com.example.pdfmaker.view.DialogRateUs;
import com.example.pdfmaker.view.PopupCompressMenu;
import com.example.pdfmaker.view.PopupShareMenu;
import com.example.pdfmaker.view.ViewUtils;
import com.example.pdfmaker.vo.ConstValue;
import com.example.pdfmaker.vo.ImageAntiTheftConfigModel;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xutils.view.annotation.ContentView;

@ContentView(R.layout.activity_edit_share)
public class EditShareActivity extends BaseFragmentActivity {

    @org.xutils.view.annotation.ViewInject(R.id.img_back)
    ImageView img_back;
    @org.xutils.view.annotation.ViewInject(R.id.tv_title)
    TextView tv_title;
    @org.xutils.view.annotation.ViewInject(R.id.ll_signature)
    LinearLayout ll_signature;
    @org.xutils.view.annotation.ViewInject(R.id.ll_password)
    LinearLayout ll_password;
    @org.xutils.view.annotation.ViewInject(R.id.rl_anti_theft)
    RelativeLayout rl_anti_theft;
    @org.xutils.view.annotation.ViewInject(R.id.rl_topdf)
    RelativeLayout rl_topdf;
    @org.xutils.view.annotation.ViewInject(R.id.ll_share)
    LinearLayout ll_share;
    @org.xutils.view.annotation.ViewInject(R.id.rl_compress)
    RelativeLayout rl_compress;
    @org.xutils.view.annotation.ViewInject(R.id.lv_data)
    ListView lv_data;
    @org.xutils.view.annotation.ViewInject(R.id.tv_number)
    TextView tv_number;
    @org.xutils.view.annotation.ViewInject(R.id.tv_edit_pdf)
    TextView tv_edit_pdf;
    @org.xutils.view.annotation.ViewInject(R.id.tv_share)
    TextView tv_share;

    /**
     * Created in initData. It reads mArrayDatas through the outer field on every call, so
     * replacing the list and calling notifyDataSetChanged is enough to redraw.
     */
    ImageAdapter mAdapterImage = null;
    /**
     * Pages in display order. The same ImageFile objects are changed by the watermark and PDF
     * steps, so later steps see paths written by earlier ones.
     */
    ArrayList<ImageFile> mArrayDatas = null;
    PdfFile mPdfFile;
    String mszPdfPassword;
    /**
     * Output folders for the shared PDF and the saved PDF, filled in initData. createPdf picks one
     * of them by its isShareFolder flag.
     */
    String mszSharePdfPath = "";
    String mszPdfPath = "";
    /**
     * Output file names for the two folders. Both start as the PdfFile name and are reset together
     * after a rename.
     */
    String mszSharePdfFileName;
    String mszPdfFileName;
    /**
     * Path of the last file handed to the system share sheet, recorded by showShared.
     */
    String mszSharedPdfFullPath;
    String mszPdfFullPath;
    /**
     * JPEG quality for bitmaps saved by the image-share paths. It starts at 100 and is replaced by
     * the choice made in the compress popup.
     */
    int mQuality = 100;
    /**
     * Makes sure the drag event is logged only once for each instance of this screen.
     */
    boolean bScrollRecorded = false;
    /**
     * Passed to CreatePdf and PdfUtils. It is cleared when the PDF logo on any preview page is
     * tapped.
     */
    boolean mHasWatermark = true;
    /**
     * Last anti-theft settings that were confirmed. They are handed back to the dialog so it opens
     * with the previous values.
     */
    ImageAntiTheftConfigModel mImageAntiTheftConfigModel;

    /**
     * Opens the screen. onBaseCreate casts the extra back to ArrayList, so callers must pass an
     * ArrayList and not some other List.
     */
    public static void navThis(Context context, List<ImageFile> arrayImages, PdfFile pdfFile) {
        Intent intent = new Intent(context, EditShareActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("arrayImages", (Serializable) arrayImages);
        bundle.putSerializable("pdfFile", pdfFile);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }


    @Override
    public void onBaseCreate() {
        mArrayDatas = (ArrayList<ImageFile>) mIntent.getSerializableExtra("arrayImages");
        if (mArrayDatas == null) {
            mArrayDatas = new ArrayList<>();
        }
        // Removes the first add-mark entry and stops there, so isShowDelIcon is set only on pages
        // that come before it. For example, [p0, p1, +] becomes [p0, p1], with both pages flagged.
        for (int i = 0; i < mArrayDatas.size(); i++) {
            if (mArrayDatas.get(i).isAddMark()) {//过滤掉预览时的+图层
                mArrayDatas.remove(i);
                break;
            }
            mArrayDatas.get(i).isShowDelIcon = true;
        }

        // May be null. initControl and initData both check for this.
        mPdfFile = (PdfFile) mIntent.getSerializableExtra("pdfFile");
    }

    @Override
    public void initControl() {
        // Without a PdfFile the screen closes before the receiver is registered. onDestroy checks
        // the same condition before it unregisters.
        if (mPdfFile == null) {
            finish();
            return;
        }
        if (PackageConfigUtils.isPackageMaker()) {
            FirebaseUtils.logEventScanner("PDFPREVIEW2_DISPLAY");
        } else {
            FirebaseUtils.logEventScanner("PDFPREVIEW_DISPLAY");
        }
        tv_title.setText(mPdfFile.fileName);
        // A subscription success broadcast redraws the pages and hides the VIP badges without
        // reopening the screen.
        IntentFilter mfilter = new IntentFilter();
        mfilter.addAction("ACTION_SUBSCRIBE_SUCCESS");
        mCtx.registerReceiver(mBroadcastRecv, mfilter);
        img_back.setOnClickListener(v -> {
            if (PackageConfigUtils.isPackageMaker()) {
                FirebaseUtils.logEventScanner("PDFPREVIEW2_BACK_TAP");
            } else {
                FirebaseUtils.logEventScanner("PDFPREVIEW_EXIT_TAP");
            }
            finish();
        });
        // After the rename dialog is confirmed, the name is read back from mPdfFile into both
        // output names. The next shared or saved PDF then uses the new name.
        tv_title.setOnClickListener(v -> {
            new FileService().showRenameWindow(mCtx, mPdfFile, null, new BaseDialogView.IOnClickedCallback() {
                @Override
                public void onOk() {
                    mszSharePdfFileName = mPdfFile.fileName;
                    mszPdfFileName = mPdfFile.fileName;
                    tv_title.setText(mPdfFile.fileName);
                }

                @Override
                public void onCancel() {

                }
            });
        });
        ll_signature.setOnClickListener(v -> {
            FirebaseUtils.logEvent("EDITSHARE_SIGN_TAP");
            MulSignatureActivity.navThis(mCtx, mPdfFile, mArrayDatas);
        });
        // Password protection is only for VIP users. Other users are sent to VipActivity with this
        // source tag.
        ll_password.setOnClickListener(v -> {
            FirebaseUtils.logEvent("EDITSHARE_PASSWORD_TAP");
            if (!GlobalSetting.isVip) {
                VipActivity.navThis(mCtx, "editShare_password");
                return;
            }
            new FileService().showPasswordWindow(mCtx, mPdfFile, null);
        });
        // Builds into the share folder, closes the progress dialog when done, then opens the
        // system share sheet for the PDF.
        ll_share.setOnClickListener(v -> {
            FirebaseUtils.logEvent("EDITSHARE_SHARE_TAP");
            handleImageAndCreatePdf(true, true, new IOnCreatePdfCallback() {
                @Override
                public void onCreateSuccess(String pdfFullPath) {
                    showShared(pdfFullPath);
                }
            });
        });
        // The dialog returns the text, colour, size and transparency. These are stored and then
        // drawn onto every page as bitmapAntiTheft.
        rl_anti_theft.setOnClickListener(v -> {
            ViewUtils.showAddImageAntiTheft(mCtx, mImageAntiTheftConfigModel, new DialogAddImageAntiTheft.IOnAddImageAntiThefeCallback() {
                @Override
                public void onOk(ImageAntiTheftConfigModel imageAntiTheftConfigModel) {
                    mImageAntiTheftConfigModel = imageAntiTheftConfigModel;
                    addImageAntiTheft(imageAntiTheftConfigModel.content, imageAntiTheftConfigModel.hexColor, imageAntiTheftConfigModel.fontSize, imageAntiTheftConfigModel.transparency);
                }
            });
        });
        // Builds into the regular PDF folder instead of the share folder. convertPdfSuccess then
        // records the result in the database.
        rl_topdf.setOnClickListener(v -> {
            handleImageAndCreatePdf(false, true, new IOnCreatePdfCallback() {
                @Override
                public void onCreateSuccess(String pdfFullPath) {
                    convertPdfSuccess(pdfFullPath);
                }
            });
        });
        // Adds up the page sizes: the in-memory byte count for anti-theft bitmaps, and the file
        // length on disk for other pages. Every page is decoded before the check, because the
        // popup gets the bitmaps.
        rl_compress.setOnClickListener(v -> {
            ArrayList<Bitmap> arrayBitmaps = new ArrayList<>();
            int length = 0;
            for (int i = 0; i < mArrayDatas.size(); i++) {
                ImageFile imageFile = mArrayDatas.get(i);
                if (imageFile.bitmapAntiTheft != null) {
                    arrayBitmaps.add(imageFile.bitmapAntiTheft);
                    length += imageFile.bitmapAntiTheft.getByteCount();
                } else {
                    arrayBitmaps.add(BitmapFactory.decodeFile(imageFile.imagePath));
                    length += FileUtils.getFileLength(imageFile.imagePath);
                }
            }
            // Below 1 MiB (1,048,576 bytes) no popup is shown. For example, two 400 KB files total
            // 800 KB and only get the toast.
            if (length < 1024 * 1024) {
                Utility.toastMakeError(mCtx, "The file is in the best state, no need to compress.");
                return;
            }
            ViewUtils.showCompressMenu(mCtx, getWindow().getDecorView(), mQuality, arrayBitmaps, new PopupCompressMenu.IOnSelectedCompressCallback() {
                @Override
                public void setQuality(int quality) {
                    // The chosen quality only updates mQuality. It is used later when the
                    // image-share paths save bitmaps.
                    mQuality = quality;
                }
            });
        });
        lv_data.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                if (!bScrollRecorded) {
                    FirebaseUtils.logEvent("EDITSHARE_PDF_DRAG");
                }
                bScrollRecorded = true;
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                // Shows the first visible position, counted from 1, out of the total. With the
                // third row at the top of a 5-page list this reads "3/5".
                tv_number.setText(String.format("%d/%d", i + 1, mArrayDatas.size()));
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            lv_data.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View view, int i, int i1, int i2, int i3) {

                }
            });
        }
        // Hands the current pages to the page list screen with an empty first argument.
        tv_edit_pdf.setOnClickListener(v -> {
            FirebaseUtils.logEventScanner("PDFPREVIEW_EDITPDF_TAP");
            PageListActivity.navThis(mCtx, "", mPdfFile, mArrayDatas);
        });
        tv_share.setOnClickListener(v -> {
            FirebaseUtils.logEventScanner("PDFPREVIEW_SHARE_TAP");
            // The maker package builds the PDF through the PdfUtils helper, using the current
            // watermark flag, and shares it at once. Other packages open the share popup instead.
            if (PackageConfigUtils.isPackageMaker()) {
                PdfUtils.newInstance(mCtx, mPdfFile, mArrayDatas, mHasWatermark).handleImageAndCreatePdf(true, true, new IOnCreatePdfCallback() {
                    @Override
                    public void onCreateSuccess(String pdfFullPath) {
                        try {
                            // The authority must match the FileProvider declared for this package.
                            // RQ_SHARE makes onActivityResult count the share.
                            Uri imageUri = FileProvider.getUriForFile(mCtx, mCtx.getPackageName() + ".provider", new File(pdfFullPath));
                            new Share2.Builder((Activity) mCtx)
                                    .setContentType("*/*")
                                    .setTitle(mCtx.getResources().getString(R.string.app_name))
                                    .setShareFileUri(imageUri)
                                    .setOnActivityResult(ConstValue.RQ_SHARE).build().shareBySystem();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                ViewUtils.showShareMenu(mCtx, getWindow().getDecorView(), mPdfFile, mArrayDatas, true, new PopupShareMenu.IOnShareMenuCallback() {
                    @Override
                    public void onShareMenuClicked(PopupShareMenu.SHARE_MENU share_menu) {

                    }
                });
            }
        });
    }

    @Override
    public void initData() {
        // Leaves the adapter unset when there is no PdfFile. initControl has already finished the
        // screen in that case.
        if (mPdfFile == null) {
            return;
        }

        mAdapterImage = new ImageAdapter(mCtx);
        lv_data.setAdapter(mAdapterImage);

        // The folders come from PathUtils, and both names start as the current file name.
        // createPdf reads these four fields for every build.
        mszSharePdfPath = PathUtils.getPdfSharedPath();
        mszPdfPath = PathUtils.getPdfPath();
        mszSharePdfFileName = mPdfFile.fileName;
        mszPdfFileName = mPdfFile.fileName;


    }

    BroadcastReceiver mBroadcastRecv = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Redraws the previews, so they are rendered with the new VIP state, and hides the
            // badges.
            if (intent.getAction().equals("ACTION_SUBSCRIBE_SUCCESS")) {
                mAdapterImage.notifyDataSetChanged();
                refreshVipIcon();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the badges in case the user subscribed on VipActivity and came back.
        refreshVipIcon();
        bClicked = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // initControl registers the receiver only when there is a PdfFile.
        if (mPdfFile != null) {
            mCtx.unregisterReceiver(mBroadcastRecv);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Rate-us is shown only when the stored share count is 0, before the count is increased.
        // So it appears after the first share only.
        if (requestCode == ConstValue.RQ_SHARE) {
            if (SpUtils.getShareCount() == 0) {
                ViewUtils.showRateUs(mCtx, DialogRateUs.SOURCE_FROM_SHARE_4);
            }
            SpUtils.saveShareCount();
        }
        // The signing screen hands back the pages, signed ones pointing at their new images.
        if (resultCode == Activity.RESULT_OK && requestCode == ConstValue.RQ_SIGNATURE) {
            // Replaces the list reference. The adapter reads the field, so the notify call shows
            // the signed pages.
            mArrayDatas = (ArrayList<ImageFile>) data.getSerializableExtra("arrayImages");
            mAdapterImage.notifyDataSetChanged();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same logging and finish as the back icon.
        img_back.performClick();
    }

    /**
     * The signature and password rows each hold an ImageView tagged "imgVip". The null check skips
     * the work if the views are not bound yet. INVISIBLE keeps the badge's space in the layout.
     */
    private void refreshVipIcon() {
        if (ll_signature != null) {
            ImageView imgVip1 = ll_signature.findViewWithTag("imgVip");
            ImageView imgVip2 = ll_password.findViewWithTag("imgVip");
            if (GlobalSetting.isVip) {
                imgVip1.setVisibility(View.INVISIBLE);
                imgVip2.setVisibility(View.INVISIBLE);
            } else {
                imgVip1.setVisibility(View.VISIBLE);
                imgVip2.setVisibility(View.VISIBLE);
            }
        }
    }



    
    /**
     * Maps each share-menu choice to a flow: PDF builds and shares the PDF, SHARE_MENU_IMAGE
     * shares one combined image, and SHARE_MENU_MUL_IMAGE shares every page as its own image.
     */
    private PopupShareMenu.IOnShareMenuCallback onShareMenuCallback() {
        return new PopupShareMenu.IOnShareMenuCallback() {
            @Override
            public void onShareMenuClicked(PopupShareMenu.SHARE_MENU share_menu) {
                
                switch (share_menu) {
                    case SHARE_MENU_PDF: {
                        handleImageAndCreatePdf(true, true, new IOnCreatePdfCallback() {
                            @Override
                            public void onCreateSuccess(String pdfFullPath) {
                                showShared(pdfFullPath);
                            }
                        });
                    }
                    break;
                    case SHARE_MENU_IMAGE: {
                        shareToSingleImage();//单独分享所有图片
                    }
                    break;
                    case SHARE_MENU_MUL_IMAGE: {
                        shareToMulImage();//分享所有图片
                    }
                    break;
                }
            }

        };
    }

    /**
     * Also used for the combined image from shareToSingleImage, so the path is not always a PDF.
     * The wildcard content type allows either.
     */
    @Override
    public void showShared(String pdfFullPath) {
        FirebaseUtils.logEvent("POPUP_SHARE_DISPLAY");
        mszSharedPdfFullPath = pdfFullPath;
        Uri imageUri = FileProvider.getUriForFile(mCtx, getPackageName() + ".provider", new File(pdfFullPath));
        Share2.Builder builder = new Share2.Builder(this)
                .setContentType("*/*")
                .setTitle(getResources().getString(R.string.app_name))
                .setShareFileUri(imageUri)
                .setOnActivityResult(ConstValue.RQ_SHARE);
        Share2 share = builder.build();
        share.shareBySystem();
    }

    /**
     * 分享多张图片
     */
    private void showMulShared(List<String> arrayImagePath) {
        // Each page file is wrapped as a FileProvider content URI under the same authority. No
        // result code is set, so this path does not add to the share count or show rate-us.
        ArrayList<Uri> uris = new ArrayList();
        for (String filePath : arrayImagePath) {
            Uri imageFileUri = FileProvider.getUriForFile(mCtx, getPackageName() + ".provider", new File(filePath));
            uris.add(imageFileUri);
        }
        Share2.Builder builder = new Share2.Builder(this)
                .setContentType("image/*")
                .setTitle(getResources().getString(R.string.app_name))
                .setShareFileUris(uris);
        Share2 share = builder.build();
        share.shareBySystem();
    }

    /**
     * Replaces bitmapAntiTheft on each page whose file exists. A page with a missing file keeps
     * whatever bitmap it had before. Later steps use bitmapAntiTheft in place of the file when it
     * is set.
     */
    final void addImageAntiTheft(String msg, String fontColor, int fontSize, int transparencyParam) {
        for (ImageFile imageFile : mArrayDatas) {
            if (!FileUtils.isFileExists(imageFile.imagePath)) continue;
            imageFile.bitmapAntiTheft = getWatermarkBitmap(imageFile.imagePath, msg, fontColor, fontSize, transparencyParam);
        }
        mAdapterImage.notifyDataSetChanged();
    }

    public Bitmap getWatermarkBitmap(String filePath, String msg, String fontColor, int fontSize, int transparencyParam) {
        // Canvas needs a mutable bitmap, hence the copy. RGB_565 has no alpha channel, so the
        // result is opaque.
        Bitmap bitmap = BitmapFactory.decodeFile(filePath).copy(Bitmap.Config.RGB_565, true);
        Canvas canvas = new Canvas(bitmap);
        int canvasWidth = bitmap.getWidth();
        int canvasHeight = canvas.getHeight();
        Paint textPaint = new Paint();
        // Puts the alpha in hex in front of the colour. For example, 128 and "#FF0000" give
        // "#80FF0000". parseColor accepts only #RRGGBB or #AARRGGBB, so values from 16 to 255 are
        // needed to get two hex digits.
        String transparency = String.format("#%x%s", transparencyParam, fontColor.replace("#", ""));
        textPaint.setColor(Color.parseColor(transparency));//设置颜色
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(Utility.dip2px(mCtx, fontSize));
        Rect bounds = new Rect();
        textPaint.getTextBounds(msg, 0, msg.length(), bounds);
        int spacing = Utility.dip2px(mCtx, 6);
        // The text bounds are shrunk by 1.2. For text that is wider than it is tall, diagonal is
        // width minus height, and it sets the vertical gap between rows.
        RectF rectF = new RectF((float) bounds.left / 1.2f, (float) bounds.top / 1.2f, (float) bounds.right / 1.2f, (float) bounds.bottom / 1.2f);
        float diagonal = Math.max(rectF.width(), rectF.height()) - rectF.height();
        float widthRow = rectF.width() + spacing * 1.2f;//一张水印的宽
        float heightRow = diagonal + spacing * 1.2f;//一张水印的长
        // Tiles per row and rows per page are rounded up, so the grid covers the whole image.
        // Example: text 120×30 and 14.4 px spacing give widthRow 134.4, and a 1080 px width gives
        // ceil(8.04) = 9 tiles.
        int shuiyinSY_NumRow = (int) Math.ceil((float) canvasWidth / widthRow);//每行水印数
        int shuiyinSY_NumClolumn = (int) Math.ceil((float) canvasHeight / heightRow);//每列水印数
        // Centers the grid, which can start off-canvas. For the 9-tile example: (1080 − (1080 + 8
        // × 14.4)) / 2 = −57.6.
        float leftSY = (canvasWidth - (rectF.width() * shuiyinSY_NumRow + (shuiyinSY_NumRow - 1) * (spacing * 1.2f))) / 2f;
        // Rows are placed rectF.height + heightRow apart, not by heightRow alone, so the vertical
        // pitch is larger than the horizontal one.
        float topSY = (canvasHeight - (rectF.height() * shuiyinSY_NumClolumn + (shuiyinSY_NumClolumn - 1) * heightRow)) / 2f;
        for (int i = 0; i < shuiyinSY_NumClolumn; i++) {//外面是列
            for (int j = 0; j < shuiyinSY_NumRow; j++) {//里面是行
                // Each tile turns 45° around its own center. save and restore stop the rotations
                // from adding up across tiles.
                canvas.save();
                float x = leftSY + rectF.width() * j + (j) * (spacing * 1.2f);
                float y = topSY + rectF.height() * i + i * heightRow;
                canvas.rotate(45, x + rectF.width() / 2f, y + rectF.height() / 2f);
                // drawText takes a baseline, so the text is drawn at the bottom of the tile box.
                canvas.drawText(msg, 0, msg.length(), x, y + rectF.height(), textPaint);
                canvas.restore();
            }
        }
        return bitmap;
    }

    final void convertPdfSuccess(String pdfFullPath) {
        File file = new File(pdfFullPath);
        // A missing output file gets the same tip10 toast as a failed build.
        if (!file.exists()) {
            Toast.makeText(mCtx, R.string.tip10, Toast.LENGTH_SHORT).show();
            return;
        }

        PdfFile newPdfFile = new PdfFile();
        newPdfFile.id = Utility.getGUID();
        // The record name is the file name with the last extension removed. For example,
        // "Scan(1).pdf" becomes "Scan(1)".
        newPdfFile.fileName = file.getName().substring(0, file.getName().lastIndexOf("."));
        newPdfFile.filePath = file.getAbsolutePath();
        newPdfFile.lastModified = file.lastModified();
        newPdfFile.length = file.length();
        // The first page is the thumbnail, so this expects at least one page. After a non-VIP
        // save, imagePath already points to the new jpg.
        newPdfFile.thumbPath = mArrayDatas.get(0).imagePath;
        newPdfFile.pageNum = mArrayDatas.size();
        newPdfFile.password = mPdfFile.password;
        // Each page row is linked to the new record through pdfId, with its id set to 0 and its
        // file time refreshed. This happens only when the PdfFile save returned true.
        if (DBService.getInstance().saveOrUpdate(newPdfFile)) {
            for (int i = 0; i < mArrayDatas.size(); i++) {
                ImageFile imageFile = mArrayDatas.get(i);
                File file1 = new File(imageFile.imagePath);
                imageFile.pdfId = newPdfFile.id;
                imageFile.id = 0;
                imageFile.lastModified = file1.lastModified();
                DBService.getInstance().saveOrUpdate(imageFile);
            }
        }

        Toast.makeText(mCtx, R.string.tip11, Toast.LENGTH_SHORT).show();
        CreateSuccessActivity.navThis(mCtx, newPdfFile);
    }

    boolean bClicked = false;
    /**
     * The dialog is shown on the caller's thread, then page preparation and createPdf run on the
     * pool thread. When bCloseProgress is false, success leaves the dialog open for the caller to
     * close.
     */
    private void handleImageAndCreatePdf(boolean isShared, boolean bCloseProgress, IOnCreatePdfCallback onCreatePdfCallback) {
        mProgressDlg.showDialog();
        ThreadPoolUtils.THREADPOOL.execute(new Runnable() {
            @Override
            public void run() {
                for (ImageFile imageFile : mArrayDatas) {
                    // The "add" placeholder has no image to prepare.
                    if ("add".equals(imageFile.imagePath)) //+not handle
                        continue;
                    createWatermarkImage(imageFile, isShared);//prepare the page image (free version)
                }
                createPdf(mPdfFile.password, isShared, bCloseProgress, onCreatePdfCallback);
            }
        });
    }

    private void createWatermarkImage(ImageFile imageFile, boolean isShareFolder) {

        // VIP users share the viewed image as it is. imagePath is left unchanged, so a VIP save
        // uses the original files.
        if (GlobalSetting.isVip) {//vip version uses the image as it is
            imageFile.imageSharedPath = imageFile.getViewImagePath();
            return;
        }
        // A page that cannot be decoded returns early, and both its path fields keep their earlier
        // values.
        Bitmap imageBitmap = imageFile.bitmapAntiTheft != null ? imageFile.bitmapAntiTheft : BitmapFactory.decodeFile(imageFile.getViewImagePath());
        if (imageBitmap == null) {
            return;
        }

        Paint paint = new Paint();//画笔
        paint.setColor(Color.BLACK);//颜色
        paint.setAntiAlias(true);
        int height = 0;
        // The canvas is made taller than the page: 120 px for sharing and 60 px for saving. After
        // the page is drawn, the extra band stays white.
        if (isShareFolder) {
            height = imageBitmap.getHeight() + 120;//创建新的位图
            int bottomlogoWidth = imageBitmap.getWidth();
            int bottomlogoHeight = imageBitmap.getHeight();
            paint.setTextSize(32);
        } else {
            height = imageBitmap.getHeight() + 60;//创建新的位图
            int bottomlogoWidth = imageBitmap.getWidth();
            int bottomlogoHeight = imageBitmap.getHeight();
            paint.setTextSize(22);

        }
        Bitmap bitmap = Bitmap.createBitmap(imageBitmap.getWidth(), height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(imageBitmap, 0, 0, null);
        canvas.save();

        // Output files are named after the page's PdfFile record. Without one, a millisecond
        // timestamp such as "20240101120000000" is used instead.
        PdfFile pdfFile1 = DBService.getInstance().queryPdfById(imageFile.pdfId);
        if (pdfFile1 == null) {
            pdfFile1 = new PdfFile();
            pdfFile1.fileName = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
        }

        String outputPath;
        // The name ends with the page's list position, for example "Invoice(0).jpg". Sharing
        // writes to the temporary watermark folder and sets imageSharedPath. Saving overwrites
        // imagePath, so the preview and the database use the new file from then on.
        if (isShareFolder) {
            imageFile.imageSharedPath = PathUtils.getImageWatermarkTempPath() + File.separator + pdfFile1.fileName + "(" + mArrayDatas.indexOf(imageFile) + ").jpg";
            outputPath = imageFile.imageSharedPath;
        } else {
            imageFile.imagePath = PathUtils.getImageFinalRootPath() + File.separator + pdfFile1.fileName + "(" + mArrayDatas.indexOf(imageFile) + ").jpg";
            outputPath = imageFile.imagePath;
        }

        // Saved as JPEG at quality 90, not at mQuality.
        BitmapUtils.saveBitmap(bitmap, outputPath, 90);
    }

    /**
     * 创建PDF
     */
    private void createPdf(String password, boolean isShareFolder, boolean bCloseProgress, IOnCreatePdfCallback onCreatePdfCallback) {
        // isShareFolder picks both the folder and name pair and which page path field is read, so
        // it must match the flag used in createWatermarkImage.
        String pdfPath;
        String pdfFileName;
        if (isShareFolder) {
            pdfPath = mszSharePdfPath;
            pdfFileName = mszSharePdfFileName;
        } else {
            pdfPath = mszPdfPath;
            pdfFileName = mszPdfFileName;
        }
        String pathPdf = pdfPath + File.separator;

        ArrayList<String> imagePaths = new ArrayList<>();
        int[] landscapeSize = null;
        for (int i = 0; i < mArrayDatas.size(); i++) {
            ImageFile imageFile = mArrayDatas.get(i);
            String imagePath = mArrayDatas.get(i).imagePath;
            if (isShareFolder) {
                imagePath = mArrayDatas.get(i).imageSharedPath;
            }
            imagePaths.add(imagePath);
            int[] bitmapSize = com.example.pdfmaker.common.BitmapUtils.getBitmapSize(imagePath);
            System.out.println("第" + (i + 1) + "张图 宽=" + bitmapSize[0] + " 高=" + bitmapSize[1]);
            // The page size is taken from the images only if the first image is landscape and
            // every later image has the same size. [1600×900, 1600×900] gives a 1600×900 page.
            // [1600×900, 900×1600] or a portrait first page falls back to A4.
            if (i == 0 && bitmapSize[0] > bitmapSize[1]) {//横向图片
                landscapeSize = bitmapSize;
            } else if (i > 0 && landscapeSize != null && (landscapeSize[0] != bitmapSize[0] || landscapeSize[1] != bitmapSize[1])) {
                //存在不同尺寸的图片，需要居中显示在A4纸上
                landscapeSize = null;
            }
        }

        ImageToPDFOptions imageToPDFOptions = new ImageToPDFOptions();
        imageToPDFOptions.setImagesUri(imagePaths);
        imageToPDFOptions.setPageSize("A4");
        imageToPDFOptions.setImageScaleType("maintain_aspect_ratio");
        imageToPDFOptions.setPageNumStyle(null);
        // The master password is always set from the argument, even when it is empty.
        imageToPDFOptions.setMasterPwd(password);
        imageToPDFOptions.setPageColor(Color.WHITE);
        imageToPDFOptions.setOutFileName(pdfFileName);
        // Only a non-empty password turns on user protection; it is the master password too.
        if (!StringUtil.isEmpty(password)) {
            imageToPDFOptions.setPassword(password);
            imageToPDFOptions.setPasswordProtected(true);
        }
        //所有图片都是同尺寸的横向图片时，按图片尺寸设置页面
        if (landscapeSize != null) {
            imageToPDFOptions.setSize(landscapeSize[0], landscapeSize[1]);
        }

        try {
            // createPdf runs on the pool thread, so both catch blocks move to the UI thread before
            // touching the dialog or showing a toast.
            CreatePdf createPdf = new CreatePdf(imageToPDFOptions, pathPdf, mPdfFile, new OnPDFCreatedInterface() {
                @Override
                public void onPDFCreationStarted() {

                }

                @Override
                public void onPDFCreated(boolean success, String path) {
                    // The callback gets the path only when creation succeeded; a failure closes the
                    // dialog and shows tip10.
                    if (bCloseProgress || !success)
                        mProgressDlg.closeProgressDlg();
                    if (!success) {
                        Toast.makeText(mCtx, R.string.tip10, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Hands the created path to the caller's next step: share, save or image
                    // conversion.
                    onCreatePdfCallback.onCreateSuccess(path);
                }
            }, mHasWatermark);
            createPdf.execute();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            runOnUiThread(() -> {
                mProgressDlg.closeProgressDlg();
                Toast.makeText(mCtx, R.string.tip10, Toast.LENGTH_SHORT).show();
            });
        } catch (Exception e) {
            e.printStackTrace();
            runOnUiThread(() -> {
                mProgressDlg.closeProgressDlg();
                Toast.makeText(mCtx, R.string.tip10, Toast.LENGTH_SHORT).show();
            });
        }
    }

    private void shareToSingleImage() {
        // Builds the shared PDF but leaves the dialog open. Rendering the pages and combining them
        // both happen before the dialog is closed.
        handleImageAndCreatePdf(true, false, new IOnCreatePdfCallback() {
            @Override
            public void onCreateSuccess(String pdfFullPath) {
                PDFUtils pdfUtils = new PDFUtils(EditShareActivity.this);
                pdfUtils.reorderPdfPages(null, pdfFullPath, new OnPdfReorderedInterface() {
                    @Override
                    public void onPdfReorderStarted() {
                    }

                    @Override
                    public void onPdfReorderCompleted(List<Bitmap> bitmaps) {
                        mProgressDlg.closeProgressDlg();
                        // The rendered pages are merged into one bitmap, saved at mQuality, and
                        // shared through the same path as a PDF.
                        Bitmap bitmapPartMerge = BitmapUtils.combineBitmaps(1, bitmaps);
                        String filePath = BitmapUtils.saveBitmap(bitmapPartMerge, "", mQuality);
                        showShared(filePath);
                    }

                    @Override
                    public void onPdfReorderFailed() {
                        // Rendering failed, so the dialog is closed and tip15 is shown instead of
                        // a share.
                        mProgressDlg.closeProgressDlg();
                        Toast.makeText(mCtx, R.string.tip15, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    private void shareToMulImage() {
        // The first callback builds the list of files, and onMainExecute gets the result and opens
        // the share sheet with all the images.
        mProgressDlg.showDialog(new ProgressDlg.EventsInProgressDlg() {

            @Override
            public Object doInBackground(String... strings) {
                ArrayList<String> arrayImagePath = new ArrayList<>();
                for (int i = 0; i < mArrayDatas.size(); i++) {
                    ImageFile imageFile = mArrayDatas.get(i);
                    // Pages with an anti-theft bitmap are saved at mQuality. The others go through
                    // the share-folder branch of createWatermarkImage, which leaves their path in
                    // imageSharedPath.
                    if (imageFile.bitmapAntiTheft != null) {
                        String filePath = BitmapUtils.saveBitmap(imageFile.bitmapAntiTheft, "", mQuality);
                        arrayImagePath.add(filePath);
                    } else {
                        createWatermarkImage(imageFile, true);
                        arrayImagePath.add(imageFile.imageSharedPath);
                    }
                }
                return arrayImagePath;
            }

            @Override
            public void onMainExecute(Object result) {
                ArrayList<String> arrayImagePath = (ArrayList<String>) result;
                showMulShared(arrayImagePath);
            }
        });
    }

    
    /**
     * Each row is one page. Rows are reused through convertView, so every visibility state set
     * below is written on both branches or reset for each position.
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
        public Object getItem(int i) {
            return mArrayDatas.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id, so ids follow the list order.
            return i;
        }

        @Override
        public View getView(final int i, View convertView, ViewGroup viewGroup) {
            final ImageFile imageFile = mArrayDatas.get(i);
            if (convertView == null) {
                convertView = getView(R.layout.item_pdf_preview_new);
            }
            TextView tv_watermark = convertView.findViewById(R.id.tv_watermark);
            PackageConfigUtils.isPackageMaker();
            LottieAnimationView lot_animation = convertView.findViewById(R.id.lot_animation);
            ImageView imv_preview = convertView.findViewById(R.id.img_preview);
            // Each preview fills the screen height minus 220 dp. At 3× density on a 2340 px screen
            // that is 2340 − 660 = 1680 px.
            imv_preview.getLayoutParams().height = mCtx.getResources().getDisplayMetrics().heightPixels - Utility.dip2px(mCtx, 220);
            ImageView img_pdf_logo = convertView.findViewById(R.id.img_pdf_logo);
            // Hides the delete icon on all pages and clears mHasWatermark, so later builds pass
            // false to CreatePdf and PdfUtils.
            img_pdf_logo.setOnClickListener(v -> {
                for (ImageFile item : mArrayDatas) {
                    item.isShowDelIcon = false;
                }
                mHasWatermark = false;
                notifyDataSetChanged();
            });
            LinearLayout ll_vip_container = convertView.findViewById(R.id.ll_vip_container);
            ll_vip_container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FirebaseUtils.logEvent("EDITSHARE_WATERMARKER_DELETEICON_TAP");
                }
            });
            RelativeLayout rl_remove_tips = convertView.findViewById(R.id.rl_remove_tips);
            ImageView img_remove_watermark = convertView.findViewById(R.id.img_remove_watermark);
            img_remove_watermark.setTag(lot_animation);
            img_remove_watermark.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FirebaseUtils.logEvent("EDITSHARE_WATERMARKER_DELETEICON_TAP");
                }
            });

            // isShowDelIcon controls the whole watermark row through its parent view.
            if (imageFile.isShowDelIcon) {
                ((View) tv_watermark.getParent()).setVisibility(View.VISIBLE);
            } else {
                img_remove_watermark.setVisibility(View.GONE);
                tv_watermark.setVisibility(View.GONE);
                ((View) tv_watermark.getParent()).setVisibility(View.GONE);
                rl_remove_tips.setVisibility(View.GONE);
            }
            //只在第一页显示去水印提示
            if (i > 0) {
                rl_remove_tips.setVisibility(View.GONE);
            }

            View view_line = convertView.findViewById(R.id.view_line);
            // The divider is hidden under the last page only.
            if (i == mArrayDatas.size() - 1) {
                view_line.setVisibility(View.GONE);
            } else {
                view_line.setVisibility(View.VISIBLE);
            }
            // An anti-theft bitmap exists only in memory, so it is set directly. Other pages are
            // loaded by Glide from the path that is viewed.
            if (imageFile.bitmapAntiTheft != null) {
                imv_preview.setImageBitmap(imageFile.bitmapAntiTheft);
            } else {
                Glide.with(mCtx).load(imageFile.getViewImagePath()).into(imv_preview);
            }

            return convertView;
        }


    }

    /**
     * Receives the path of a file that was created successfully. createPdf calls it only after a
     * success, never on failure.
     */
    public interface IOnCreatePdfCallback {
        void onCreateSuccess(String pdfFullPath);

    }


}
