/*
 * Turns a PDF file into page images and hands them to whichever screen or action asked, chosen by
 * a "from" tag. handPdfToImage checks that the file exists and stores the path, tag, password and
 * callback in fields. For an encrypted file it first removes the password in the background, then
 * renders the pages to bitmaps through PDFUtils. saveAndNav writes the bitmaps as JPEG files off
 * the main thread and, back on it, routes the resulting ImageFile list by the stored tag. The
 * context is cast to Activity for rendering, so it must be one.
 */
package com.example.pdfmaker.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.blankj.utilcode.util.FileUtils;
import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.PageListActivity;
import com.example.pdfmaker.activity.tools.AntiWatermarkActivity;
import com.example.pdfmaker.activity.tools.ImageFileAdjustmentActivity;
import com.example.pdfmaker.activity.tools.PdfExtractSelectedActivity;
import com.example.pdfmaker.activity.tools.PdfLongImageViewerActivity;
import com.example.pdfmaker.base.ProgressDlg;
import com.example.pdfmaker.service.createpdf.interfaces.OnPdfReorderedInterface;
import com.example.pdfmaker.service.createpdf.util.PDFEncryptionUtility;
import com.example.pdfmaker.service.createpdf.util.PDFUtils;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ToolsUtils {
    /**
     * Replaced on every shareInstance call, which always builds a new object, so no earlier
     * instance or its state is reused.
     */
    static ToolsUtils instance;

    Context mCtx;
    /**
     * Set by handPdfToImage and read later by saveAndNav, so a second conversion started on the
     * same instance overwrites them before the first finishes.
     */
    IOnHandPdfFinishedCallback mOnHandPdfInishedCallback;
    String mszFilePath;
    String mszFrom;
    String mszPassword;

    ProgressDlg mProgressDlg;

    public static ToolsUtils shareInstance(Context ctx){
        ToolsUtils.instance = new ToolsUtils(ctx);
        return ToolsUtils.instance;
    }

    public ToolsUtils(Context ctx) {
        mCtx = ctx;
        // The progress dialog is tied to the context given here and serves both the rendering and
        // the file-writing steps.
        mProgressDlg = new ProgressDlg(ctx);
    }

    public interface IOnHandPdfFinishedCallback{
        /**
         * Invoked only for the "pdfMerge" tag, after the new PDF is saved; other tags navigate
         * instead of calling back.
         */
        void onFinished(List<ImageFile> imageFileList);
    }

    public void handPdfToImage(String szFilePath, String szFrom, IOnHandPdfFinishedCallback onHandPdfInishedCallback){
        // Same conversion with an empty password.
        handPdfToImage(szFilePath, szFrom, "", onHandPdfInishedCallback);
    }

    public void handPdfToImage(final String szFilePath, final String szFrom, final String szPwd, IOnHandPdfFinishedCallback onHandPdfInishedCallback){
        // A missing file returns at once, with no dialog, toast or callback.
        if(false == FileUtils.isFileExists (szFilePath) ){
            return;
        }

        // Stored before any asynchronous work because the callbacks and saveAndNav read these
        // fields, not the arguments.
        mOnHandPdfInishedCallback = onHandPdfInishedCallback;
        mszFrom = szFrom;
        mszPassword = szPwd;
        mszFilePath = szFilePath;

        // For an encrypted file, the password is removed in the background and the path returned
        // by clearPdfPassword is rendered instead. On any exception, "" is passed on as the path,
        // which fails to render and shows the error.
        if (PDFEncryptionUtility.isPDFEncrypted(szFilePath)) {
            mProgressDlg.showDialog(new ProgressDlg.EventsInProgressDlg(){
                @Override
                public Object doInBackground(String... strings) {
                    try {
                        return PDFEncryptionUtility.clearPdfPassword(szFilePath, szPwd);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return "";
                }

                @Override
                public void onMainExecute(Object o) {
                    // Renders the path returned by clearPdfPassword rather than the original file.
                    new PDFUtils((Activity)mCtx).reorderPdfPages(null, Utility.getSafeString(o), new OnPdfReorderedInterface() {
                        @Override
                        public void onPdfReorderStarted() {

                        }

                        @Override
                        public void onPdfReorderCompleted(List<Bitmap> bitMapList) {

                            // Hands the rendered pages to saveAndNav, which shows its own progress
                            // dialog while writing files.
                            saveAndNav(bitMapList);
                        }

                        @Override
                        public void onPdfReorderFailed() {
                            Utility.toastMakeError(mCtx, mCtx.getString(R.string.oper_err));
                        }
                    });
                }
            });
            // Returns so the unencrypted branch below does not render the file a second time.
            return;
        }


        // On success saveAndNav closes this dialog after the files are written; on failure it is
        // closed before the error toast.
        mProgressDlg.showDialog();
        new PDFUtils((Activity)mCtx).reorderPdfPages(null, szFilePath, new OnPdfReorderedInterface() {
            @Override
            public void onPdfReorderStarted() {

            }

            @Override
            public void onPdfReorderCompleted(List<Bitmap> bitMapList) {
                saveAndNav(bitMapList);
            }

            @Override
            public void onPdfReorderFailed() {
                mProgressDlg.closeProgressDlg();
                Utility.toastMakeError(mCtx, mCtx.getString(R.string.oper_err));
            }
        });
    }

    /**
     * Writes each bitmap to a JPEG in the background, then on the main thread routes the list of
     * written files by the tag stored in mszFrom.
     */
    private void saveAndNav(final List<Bitmap> bitMapList){
        mProgressDlg.showDialog(new ProgressDlg.EventsInProgressDlg(){

            @Override
            public Object doInBackground(String... strings) {
                ArrayList<ImageFile> imageFileList = new ArrayList<>();
                // "pdfToLongImage" merges every page into one JPEG; any other tag writes one JPEG
                // per page, all at quality 100 in the extracted-image folder, named from the
                // current date string.
                if ("pdfToLongImage".equals(mszFrom)) {
                    //combine all the bitmap into one
                    Bitmap bitmap = BitmapUtils.combineBitmaps(1,bitMapList);
                    String fname = Utility.getStrDateByCurrentDate();
                    String destFile = PathUtils.getPdfExtraImagePath() + File.separator + fname + ".jpg";
                    BitmapUtils.saveBitmap(bitmap, destFile, 100);
                    ImageFile imageFile = new ImageFile();
                    imageFile.imagePath = destFile;
                    imageFileList.add(imageFile);
                }
                else
                {
                    for(Bitmap bitmap : bitMapList){
                        String fname = Utility.getStrDateByCurrentDate();
                        String destFile = PathUtils.getPdfExtraImagePath() + File.separator + fname + ".jpg";
                        BitmapUtils.saveBitmap(bitmap, destFile, 100);

                        ImageFile imageFile = new ImageFile();
                        imageFile.imagePath = destFile;
                        imageFileList.add(imageFile);
                    }
                }
                return imageFileList;
            }

            @Override
            public void onMainExecute(Object o) {
                // The dialog closes first, so a tag matching none of the branches below leaves the
                // user on the current screen with the images written but unused.
                mProgressDlg.closeProgressDlg();

                String from = mszFrom;
                // The next screen, or the merged PDF, is named after the source PDF's file name.
                String destFileName = Utility.getLastFileName(mszFilePath, false);
                ArrayList<ImageFile> imageFileList = (ArrayList<ImageFile>)o;
                // "pdfToImage" and "editPdf" both open the page list with an empty tag, while
                // "importFiles" below passes its own tag.
                if ("pdfToImage".equals(mszFrom) || "editPdf".equals(from)) {
                    PageListActivity.navThis(mCtx, "", null, imageFileList, destFileName);
                } else
                if ("pdfToLongImage".equals(from)) {
                    PdfLongImageViewerActivity.navThis(mCtx, from, null, imageFileList);
                } else
                if ("importFiles".equals(from)) {
                    PageListActivity.navThis(mCtx, from, null, imageFileList, destFileName);
                }else
                if ("pdfAdjustment".equals(from)) {
                    ImageFileAdjustmentActivity.navThis(mCtx, from, destFileName, null, imageFileList);
                }else
                if ("pdfExtract".equals(from)) {
                    PdfExtractSelectedActivity.navThis(mCtx, from, destFileName, imageFileList);
                }else
                if ("pdfAntiWatermark".equals(from)) {
                    AntiWatermarkActivity.navThis(mCtx, from, "", null, imageFileList, true, destFileName);
                }else
                if ("pdfMerge".equals(from)) {
                    PdfFile.saveNewPdfFile(imageFileList,destFileName);
                    if(null != mOnHandPdfInishedCallback){
                        mOnHandPdfInishedCallback.onFinished(imageFileList);
                    }
                }else
                if ("pdfPassword".equals(from)) {
                    // Passes on the password kept from handPdfToImage together with the images.
                    PageListActivity.navThis(mCtx, from, mszPassword , null, imageFileList, false, destFileName);
                }
            }
        }, false);

    }
}
