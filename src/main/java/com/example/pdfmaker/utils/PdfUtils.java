/*
 * Turns a list of page images into a PDF and can copy that PDF into the shared Documents folder.
 * Callers build an instance with a context, the target PdfFile record and the images; the
 * constructor drops add-mark placeholders. handleImageAndCreatePdf shows a progress dialog and
 * prepares each image on a pool thread through createWatermarkImage. It then calls createPdf,
 * which passes the prepared paths to CreatePdf and reports back through a callback. saveToLocal
 * runs that chain in shared mode, and on success copies the file and stores the record in the
 * database.
 */
package com.example.pdfmaker.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import com.blankj.utilcode.util.FileUtils;
import com.example.pdfmaker.PdfApplication;
import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.CreateSuccessActivity;
import com.example.pdfmaker.activity.edit.EditShareActivity;
import com.example.pdfmaker.common.StringUtil;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.service.createpdf.interfaces.OnPDFCreatedInterface;
import com.example.pdfmaker.service.createpdf.model.ImageToPDFOptions;
import com.example.pdfmaker.service.createpdf.util.CreatePdf;
import com.example.pdfmaker.view.DialogOcrProgress;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PdfUtils {
    Context mCtx;
    PdfFile mPdfFile;
    /**
     * Pages to render, in order. The list is filled once in the constructor, and
     * createWatermarkImage rewrites each item's paths in place before createPdf reads them.
     */
    List<ImageFile> mArrayDatas = new ArrayList<>();

    /**
     * Passed unchanged to CreatePdf; the three-argument newInstance overload sets it to true.
     */
    boolean mHasWatermark = true;//免费版PDF是否带水印

    /**
     * mCtx must be an Activity, because the progress updates and error toasts are posted through
     * runOnUiThread after casting it. An empty list, or one holding only add-mark items, leaves
     * nothing to render.
     */
    public PdfUtils(Context ctx, PdfFile pdfFile, List<ImageFile> imageFiles, boolean hasWm) {
        this.mCtx = ctx;
        this.mPdfFile = pdfFile;
        this.mArrayDatas.clear();
        this.mHasWatermark = hasWm;
        for (ImageFile item : imageFiles) {//跳过添加标记项
            if (!item.isAddMark()) {
                this.mArrayDatas.add(item);
            }
        }
    }

    public static PdfUtils newInstance(Context ctx, PdfFile pdfFile, List<ImageFile> imageFiles) {
        return new PdfUtils(ctx, pdfFile, imageFiles, true);
    }

    public static PdfUtils newInstance(Context ctx, PdfFile pdfFile, List<ImageFile> imageFiles, boolean hasWm) {
        return new PdfUtils(ctx, pdfFile, imageFiles, hasWm);
    }

    /**
     * Created only by handleImageAndCreatePdf, so the null checks matter when createPdf is called
     * directly.
     */
    DialogOcrProgress mDlgProgress;

    /**
     * 生成PDF
     */
    public void handleImageAndCreatePdf(boolean isShared, boolean bCloseProgress, EditShareActivity.IOnCreatePdfCallback onCreatePdfCallback) {
        // The dialog is shown on the calling thread. All image work and PDF creation then run on
        // ThreadPoolUtils.THREADPOOL, and only dialog updates go back to the UI thread.
        mDlgProgress = new DialogOcrProgress(mCtx);
        mDlgProgress.setTitle(mCtx.getResources().getString(R.string.processing));
        mDlgProgress.showDialogView();
        ThreadPoolUtils.THREADPOOL.execute(new Runnable() {
            @Override
            public void run() {
                int nIndex = 0;
                int nSum = mArrayDatas.size();
                if (nSum > 0 && mArrayDatas.get(0).isAddMark()) {
                    nSum = nSum - 1;
                }
                // With fewer than five pages, each step is padded to at least 400 ms so the
                // progress stays visible; with five or more there is no delay. For example, a step
                // that took 50 ms sleeps another 350 ms.
                long nDelay = 400;
                if (nSum >= 5) {
                    nDelay = 0;
                }
                for (ImageFile item : mArrayDatas) {
                    long nStart = System.currentTimeMillis();
                    // Items whose path is the literal "add" are skipped and do not advance the
                    // counter.
                    if ("add".equals(item.imagePath)) {
                        continue;
                    }
                    // The counter is read before it is incremented, so three pages show (0/3),
                    // (1/3) and (2/3). The bar fraction uses the item's list position over the
                    // total.
                    int nCurrentIndex = nIndex++;
                    final int nTotal = nSum;
                    ((Activity) mCtx).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mDlgProgress.setTitle(String.format("%s(%d/%d)", mCtx.getResources().getString(R.string.processing), nCurrentIndex, nTotal));
                            mDlgProgress.setProgress(((float) mArrayDatas.indexOf(item)) / nTotal * 1f);
                        }
                    });
                    long nEnd = System.currentTimeMillis();
                    if (nEnd - nStart < nDelay) {
                        try {
                            Thread.sleep(nDelay - (nEnd - nStart));
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // Runs after the dialog update and delay, still on the pool thread. It sets
                    // the imagePath or imageSharedPath that createPdf reads next.
                    createWatermarkImage(item, isShared);
                }
                // Called once, after all items are prepared, with the record's stored password.
                createPdf(mPdfFile.password, isShared, bCloseProgress, onCreatePdfCallback);
            }
        });
    }

    /**
     * 创建水印图
     */
    public static void createWatermarkImage(ImageFile imageFile, boolean isShared) {
        // VIP users skip re-encoding: the shared path points at the existing view image, and
        // imagePath is left as it is.
        if (GlobalSetting.isVip) {
            imageFile.imageSharedPath = imageFile.getViewImagePath();
            return;
        }

        Bitmap bmpImg;
        // A prepared anti-theft bitmap is used before decoding the file. If neither gives a
        // bitmap, the item keeps its old paths.
        if (imageFile.bitmapAntiTheft != null) {//防盗图
            bmpImg = imageFile.bitmapAntiTheft;
        } else {
            bmpImg = BitmapFactory.decodeFile(imageFile.getViewImagePath());
        }
        if (bmpImg == null) {
            return;
        }
        int bmpHeight = bmpImg.getHeight();
        Paint paintText = new Paint();
        paintText.setColor(Color.BLACK);
        paintText.setAntiAlias(true);

        //创建位图
        Bitmap alteredBitmap = Bitmap.createBitmap(bmpImg.getWidth(), bmpHeight, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(alteredBitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bmpImg, 0, 0, null);

        canvas.save();

        PdfFile pdfFile = DBService.getInstance().queryPdfById(imageFile.pdfId);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        // A timestamp down to milliseconds names the output .jpg.
        String currentDateAndTime = sdf.format(new Date());
        if (pdfFile == null) {
            pdfFile = new PdfFile();
            pdfFile.fileName = currentDateAndTime;
        }
        String mFileName;
        // Shared mode writes to the watermark temp folder and sets imageSharedPath. Otherwise the
        // image goes to the final image folder and replaces imagePath.
        if (isShared) {
            imageFile.imageSharedPath = PathUtils.getImageWatermarkTempPath() + File.separator + currentDateAndTime + ".jpg";
            mFileName = imageFile.imageSharedPath;
        } else {
            imageFile.imagePath = PathUtils.getImageFinalRootPath() + File.separator + currentDateAndTime + ".jpg";
            mFileName = imageFile.imagePath;
        }

        BitmapUtils.saveBitmap(alteredBitmap, mFileName, 100);
    }

    /**
     * 生成PDF
     */
    public void createPdf(String password, boolean isShared, boolean bCloseProgress, EditShareActivity.IOnCreatePdfCallback onCreatePdfCallback) {
        // The output folder and the record's fileName are handed to CreatePdf separately.
        String mSearchPath = PathUtils.getPdfSharedPath() + File.separator;
        String mFileName = mPdfFile.fileName;

        ArrayList<String> imagePaths = new ArrayList<>();
        int[] mSize = null;
        // Reads imageSharedPath in shared mode and imagePath otherwise, so the paths written by
        // createWatermarkImage decide which files go into the PDF.
        for (int i = 0; i < mArrayDatas.size(); i++) {
            ImageFile imageFile = mArrayDatas.get(i);
            String imgPath = mArrayDatas.get(i).imagePath;
            if (isShared) {
                imgPath = mArrayDatas.get(i).imageSharedPath;
            }
            imagePaths.add(imgPath);

            int[] size = com.example.pdfmaker.common.BitmapUtils.getBitmapSize(imgPath);
            int width = size[0];
            int height = size[1];
            System.out.println("第" + (i + 1) + "张图 宽=" + size[0] + " 高=" + size[1]);
            // A custom page size is kept only when the first image is landscape and every later
            // image matches it exactly. For example, 1200x800 then 1200x800 keeps 1200x800, but a
            // third image of 800x1200 resets it to A4. A portrait first image always gives A4.
            if (i == 0 && size[0] > size[1]) {
                //第一张为横图时，页面尺寸取第一张图尺寸
                mSize = size;
            } else if (i > 0 && mSize != null) {
                if (mSize[0] != size[0] || mSize[1] != size[1]) {
                    mSize = null;//尺寸不统一时使用A4尺寸
                }
            }
        }
        ImageToPDFOptions imageToPDFOptions = new ImageToPDFOptions();
        imageToPDFOptions.setImagesUri(imagePaths);
        imageToPDFOptions.setPageSize("A4");
        imageToPDFOptions.setImageScaleType("maintain_aspect_ratio");
        imageToPDFOptions.setPageNumStyle(null);
        // The master password is always passed, even when empty. The user password and the
        // protection flag are added only for a non-empty password.
        imageToPDFOptions.setMasterPwd(password);
        imageToPDFOptions.setPageColor(Color.WHITE);
        imageToPDFOptions.setOutFileName(mFileName);
        if (!StringUtil.isEmpty(password)) {//设置PDF密码
            imageToPDFOptions.setPassword(password);
            imageToPDFOptions.setPasswordProtected(true);
        }

        // Without a custom size the A4 page set above applies, and images are scaled keeping their
        // aspect ratio.
        if (mSize != null) {//设置页面尺寸
            imageToPDFOptions.setSize(mSize[0], mSize[1]);
        }

        try {
            // The callback receives the path only when success is true. The dialog closes there
            // if bCloseProgress is set or creation failed; a failure shows tip10 instead.
            new CreatePdf(imageToPDFOptions, mSearchPath, mPdfFile, new OnPDFCreatedInterface() {
                @Override
                public void onPDFCreationStarted() {

                }

                @Override
                public void onPDFCreated(boolean success, String path) {
                    if ((bCloseProgress || !success) && mDlgProgress != null) {
                        mDlgProgress.dismiss();
                    }
                    if (!success) {
                        showCreateError();
                        return;
                    }
                    onCreatePdfCallback.onCreateSuccess(path);
                }
            }, mHasWatermark).execute();
        }catch (OutOfMemoryError e) {
            e.printStackTrace();
            showCreateError();
        }catch (Exception e) {
            e.printStackTrace();
            showCreateError();
        }
    }

    /**
     * Posts to the UI thread because failures arrive from the pool thread. The dialog is dismissed
     * before the tip10 toast.
     */
    private void showCreateError() {
        ((Activity) mCtx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mDlgProgress != null) {
                    mDlgProgress.dismiss();
                }
                Toast.makeText(mCtx, R.string.tip10, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 保存到本地
     */
    public void saveToLocal() {
        // Builds the PDF from shared-mode images and closes the dialog on success. Everything
        // below runs in the success callback with the generated path.
        handleImageAndCreatePdf(true, true, new EditShareActivity.IOnCreatePdfCallback() {
            @Override
            public void onCreateSuccess(String pdfPath) {
                try {
                    // Only the folder named in the success message and in fileRelPath. It stays
                    // empty if neither package flag is set.
                    String mSavePath = "";
                    if (PackageConfigUtils.isPackageScanner()) {
                        mSavePath = "/Storage/Documents/PDF Scanner";
                    } else if (PackageConfigUtils.isPackageMaker()) {
                        mSavePath = "/Storage/Documents/PDF Maker";
                    }
                    // From Android Q on, the file is published through MediaStore under Documents
                    // with a relative path, instead of writing to external storage directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        java.util.Date date = new java.util.Date();
                        // MediaStore date columns take seconds, so the milliseconds are divided by
                        // 1000.
                        long nSeconds = date.getTime() / 1000;
                        ContentResolver resolver = mCtx.getContentResolver();
                        ContentValues values = new ContentValues();
                        String mPath = Environment.DIRECTORY_DOCUMENTS + File.separator;
                        if (PackageConfigUtils.isPackageScanner()) {
                            mPath = mPath + "PDF Scanner";
                        } else if (PackageConfigUtils.isPackageMaker()) {
                            mPath = mPath + "PDF Maker";
                        }
                        values.put(MediaStore.MediaColumns.RELATIVE_PATH, mPath);
                        values.put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf");
                        values.put(MediaStore.MediaColumns.DATE_ADDED, nSeconds);
                        values.put(MediaStore.MediaColumns.DATE_MODIFIED, nSeconds);
                        values.put(MediaStore.MediaColumns.DISPLAY_NAME, mPdfFile.fileName);
                        Uri uri = resolver.insert(MediaStore.Files.getContentUri("external"), values);
                        try (OutputStream outputStream = resolver.openOutputStream(uri, "rw");
                             InputStream in = new FileInputStream(pdfPath)) {
                            // Copies in 1 MiB chunks until read returns no more bytes;
                            // try-with-resources closes both streams.
                            byte[] buf = new byte[1024 * 1024];
                            int read;
                            while ((read = in.read(buf)) > 0) {
                                outputStream.write(buf, 0, read);
                            }
                        }
                    } else {
                        if (PackageConfigUtils.isPackageScanner()) {
                            mSavePath = Environment.getExternalStorageDirectory() + File.separator + "Documents/PDF Scanner";
                        } else if (PackageConfigUtils.isPackageMaker()) {
                            mSavePath = Environment.getExternalStorageDirectory() + File.separator + "Documents/PDF Maker";
                        }

                        // Creates the folder before copying; the copy keeps the generated file's
                        // name.
                        File fileSaveDir = new File(mSavePath);
                        if (!fileSaveDir.exists()) {
                            fileSaveDir.mkdirs();
                        }
                        Utility.copyFile(new File(pdfPath), new File(mSavePath + File.separator + FileUtils.getFileName(pdfPath)));
                    }

                    String mMsg = mCtx.getResources().getString(R.string.save_the_file_to) + mSavePath;
                    // The record keeps the generated file as filePath and the Documents location
                    // as fileRelPath, then is saved or updated in the database.
                    if (mPdfFile != null) {
                        mPdfFile.filePath = pdfPath;
                        mPdfFile.lastModified = new Date().getTime();
                        mPdfFile.fileRelPath = mSavePath + File.separator + mPdfFile.fileName + ".pdf";
                        DBService.getInstance().saveOrUpdate(mPdfFile);
                    }
                    // If the success screen is already showing, only a toast appears; otherwise
                    // that screen is opened for this record.
                    if (PdfApplication.mActivityCurrent instanceof CreateSuccessActivity) {
                        Utility.toastMakeSuccess(mCtx, mMsg);
                    } else {
                        CreateSuccessActivity.navThis(mCtx, mPdfFile);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure while copying or saving shows the save_err message.
                    Utility.toastMakeError(mCtx, mCtx.getResources().getString(R.string.save_err));
                }
            }
        });
    }
}
