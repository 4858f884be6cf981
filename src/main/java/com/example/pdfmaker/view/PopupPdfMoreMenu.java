/*
 * A popup menu of actions for one PDF, which is either a database-backed PdfFile or, when that is
 * null, a bare file path. showDialogView must run first: it stores the file, path and callback in
 * fields and wires one click listener to every menu row. The listener dismisses the popup, then
 * picks an action from the clicked view's tag and logs an analytics event for it. Rename, delete,
 * encrypt and decrypt report back through the key-value callback. The tool actions go through
 * navPdfTools, which asks for a password when one is needed before opening a tool screen.
 */
package com.example.pdfmaker.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.blankj.utilcode.util.FileUtils;
import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.PageListActivity;
import com.example.pdfmaker.activity.tools.AntiWatermarkActivity;
import com.example.pdfmaker.activity.tools.ImageFileAdjustmentActivity;
import com.example.pdfmaker.activity.tools.PdfExtractSelectedActivity;
import com.example.pdfmaker.activity.tools.PdfLongImageViewerActivity;
import com.example.pdfmaker.activity.tools.PdfMergeActivity;
import com.example.pdfmaker.adapter.DocAdapter;
import com.example.pdfmaker.base.ProgressDlg;
import com.example.pdfmaker.common.StringUtil;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.service.FileService;
import com.example.pdfmaker.service.createpdf.util.PDFEncryptionUtility;
import com.example.pdfmaker.thirdpackage.share2.Share2;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.ToolsUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.vo.ConstValue;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PopupPdfMoreMenu extends BasePopupView{

    /**
     * File record the menu acts on; null means the menu works only on mszFilePath.
     */
    PdfFile mPdfFile;
    /**
     * Path on disk used by every null-record branch, and by rename, decrypt and encrypt in all
     * cases.
     */
    String mszFilePath;
    /**
     * Told about finished actions with the keys "rename", "delete", "decrypt" or "encrypt"; may be
     * null, so each use checks it first.
     */
    BaseDialogView.IOnClickedWithKVParamCallback mOnClickedWithParamCallback;
    /**
     * Created fresh on each showDialogView call.
     */
    ProgressDlg mProgressDlg ;

    public PopupPdfMoreMenu(Context context){
        super(context);
    }

    @Override
    public View getView(){
        // Inflated with no parent, so the base popup supplies the container.
        return LayoutInflater.from(mCtx).inflate(R.layout.popup_pdf_more_menu,null);
    }

    /**
     * Entry point; the click handlers read the fields set here, so it must run before any menu row
     * can be tapped.
     */
    public void showDialogView(View target, PdfFile pdfFile, final String szFilePath,
                               BaseDialogView.IOnClickedWithKVParamCallback callback){
        // The colour string is a fully transparent ARGB value, so no dimmed backdrop is drawn
        // behind the menu.
        super.showDialogView(target,"#00000000",false);
        // If the base class produced no view, nothing below runs and the fields keep their earlier
        // values.
        if(mView==null) return;

        mProgressDlg =  new ProgressDlg(mCtx);

        mOnClickedWithParamCallback = callback;
        mPdfFile = pdfFile;
        mszFilePath = szFilePath;
        final LinearLayout llContainer = (LinearLayout)mView.findViewById(R.id.ll_container);
        // Every direct child of the container gets its own listener; the action is chosen later
        // from that child's tag, so a new row only needs a matching tag and case.
        for (int i = 0; i < llContainer.getChildCount(); i++) {
            llContainer.getChildAt(i).setOnClickListener(onClickListener());
        }
        // A record with no file path can't show a location, so that row is hidden; path-only menus
        // always keep it.
        if(  mPdfFile != null
            && Utility.isNullOrEmpty(mPdfFile.filePath) ) {
            mView.findViewWithTag("locationPdf").setVisibility(View.GONE);
        }

        TextView tvPassword = (TextView) mView.findViewById(R.id.tv_password);
        ImageView imgLock = (ImageView) mView.findViewById(R.id.img_pdf_lock);
        // The lock row has two labels. For a record it follows the stored password field, and for
        // a bare path it reads the file on disk. Either way, an unprotected file offers "set
        // password" and a protected one offers "unlock".
        if (null != mPdfFile) {
            if (StringUtil.isEmpty(mPdfFile.password)) {
                imgLock.setImageResource(R.mipmap.ic_pdf_tool_password);
                tvPassword.setText(R.string.pdf_password);
            } else {
                imgLock.setImageResource(R.mipmap.ic_menu_unlock);
                tvPassword.setText(R.string.unlock_pdf);
            }
        } else {
            if (!PDFEncryptionUtility.isPDFEncrypted(szFilePath)) {
                imgLock.setImageResource(R.mipmap.ic_pdf_tool_password);
                tvPassword.setText(R.string.pdf_password);
            } else {
                imgLock.setImageResource(R.mipmap.ic_menu_unlock);
                tvPassword.setText(R.string.unlock_pdf);
            }
        }

    }

    private View.OnClickListener onClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before the action runs, so any dialog or screen opened below appears
                // without the menu over it.
                dismiss();
                String key = Utility.getSafeString(v.getTag());
                final String szEventName;
                // Each case sets szEventName exactly once, because it is final and logged after
                // the switch.
                switch (key){
                    case "splitPdf":
                        szEventName = "MORE_SPLITPDF_TAP";
                        navPdfTools("pdfExtract");
                        break;
                    case "renamePdf":
                        szEventName = "MORE_RENAME_TAP";
                        FileService fileService = new FileService();
                        // A path-only menu gets a temporary record whose fileName is the path's
                        // last segment without extension, so the rename window has a name to show.
                        PdfFile newPdfFile = mPdfFile;
                        if( newPdfFile == null) {
                            newPdfFile = new PdfFile();
                            newPdfFile.fileName = Utility.getLastFileName(mszFilePath,false);
                        }
                        final PdfFile pdfFileToRename = newPdfFile;
                        fileService.showRenameWindow(mCtx, newPdfFile, null, new BaseDialogView.IOnClickedCallback() {
                            @Override
                            public void onOk() {
                                File file = new File(mszFilePath);
                                // Built when OK fires from the object's fileName at that moment,
                                // keeping the old extension. For example, "/docs/a.pdf" renamed to
                                // "b" gives "/docs/b.pdf".
                                String szNewFilePath = file.getParent() + File.separator
                                        + pdfFileToRename.fileName
                                        + Utility.getFileExtends(mszFilePath,true);
                                // Only a path-only menu stops on a failed rename; a record-backed
                                // menu still notifies the callback.
                                if (!file.renameTo(new File(szNewFilePath)) && mPdfFile == null) {
                                    return;
                                }
                                if(mOnClickedWithParamCallback != null) {
                                    if( mPdfFile != null) {
                                        // Record callers get the record back, while path callers
                                        // get the new path string.
                                        mOnClickedWithParamCallback.onOk("rename", mPdfFile);
                                    }
                                    else {
                                        mOnClickedWithParamCallback.onOk("rename", szNewFilePath);
                                    }
                                }
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                        break;
                    case "editPdf": {
                        szEventName = "MORE_EDIT_TAP";
                        navPdfTools("editPdf");
                        break;
                    }
                    case "locationPdf": {
                        szEventName = "MORE_LOCATION_TAP";
                        FileService fileService1 = new FileService();
                        String szFilePath = mszFilePath;
                        if( mPdfFile != null) {
                            // Records show their relative path instead of the absolute
                            // mszFilePath.
                            szFilePath = mPdfFile.fileRelPath;
                        }
                        fileService1.showFilePathWindow(mCtx, szFilePath);
                        break;
                    }
                    case "sharePdf":
                        szEventName = "MORE_SHARE_TAP";
                        // Records are shared through their stored page images. With no images, a
                        // toast is shown instead of the share menu.
                        if(mPdfFile != null) {
                            List<ImageFile> arrImgFiles = DBService.getInstance().
                                    getImageFileLists(mPdfFile.id);
                            if (null != arrImgFiles && arrImgFiles.size() > 0) {
                                ViewUtils.showShareMenu(mCtx, mView, mPdfFile, arrImgFiles,
                                        new PopupShareMenu.IOnShareMenuCallback() {
                                            @Override
                                            public void onShareMenuClicked(PopupShareMenu.SHARE_MENU shareMenu) {

                                            }
                                        });
                            } else {
                                Toast.makeText(mCtx, R.string.tip6, Toast.LENGTH_SHORT).show();
                            }
                        }
                        else {
                            // Path-only files are sent straight to the system share sheet.
                            showShared(mszFilePath);
                        }
                        break;
                    case "deletePdf": {
                        szEventName = "MORE_DELETE_TAP";
                        final String szDesc = mCtx.getResources().getString(R.string.delete_the_page);
                        ViewUtils.showDeleteOnePage(mCtx, szDesc, new BaseDialogView.IOnClickedCallback() {
                            @Override
                            public void onOk() {
                                // For a record, the PDF file, each page image file, the record and
                                // its image rows (linked by "pdfId") are all removed. A bare path
                                // only has its file deleted.
                                if( mPdfFile != null) {
                                    FileUtils.delete(Utility.getSafeString(mPdfFile.filePath));
                                    List<ImageFile> arrImageFiles = DBService.getInstance().
                                            getImageFileLists(Utility.getSafeString(mPdfFile.id));
                                    if (null != arrImageFiles) {
                                        for (ImageFile imageFile : arrImageFiles) {
                                            FileUtils.delete(imageFile.imagePath);
                                        }
                                    }
                                    DBService.getInstance().deleteById(PdfFile.class, mPdfFile.id);
                                    DBService.getInstance().deleteByRef(ImageFile.class, "pdfId", mPdfFile.id);
                                }
                                else {
                                    FileUtils.delete(mszFilePath);
                                }
                                if(mOnClickedWithParamCallback != null) {
                                    // The callback gets the record, which is null in the path-only
                                    // case.
                                    mOnClickedWithParamCallback.onOk("delete",mPdfFile);
                                }
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                        break;
                    }
                    case "mergePdf":
                        szEventName = "MORE_MERGEPDF_TAP";
                        // Merge opens its own picker and does not use this menu's file.
                        PdfMergeActivity.navThis(mCtx);
                        break;
                    case "pdfPageRecorder":
                        szEventName = "MORE_PAGEREORDER_TAP";
                        navPdfTools("pdfAdjustment");
                        break;
                    case "addWatermark":
                        szEventName = "MORE_WATERMARK_TAP";
                        navPdfTools("pdfAntiWatermark");
                        break;
                    case "passwordPdf":
                        szEventName = "MORE_PASSWORD_TAP";
                        FileService fileService1 = new FileService();
                        // Records keep their password in the database, not in the PDF.
                        if( mPdfFile != null) {
                            if(StringUtil.isEmpty(mPdfFile.password)) {
                                ViewUtils.showResetPwd(mCtx, new BaseDialogView.IOnClickedWithParamCallback() {
                                    @Override
                                    public void onOk(String szData) {
                                        // Setting a password here only changes the record. It is
                                        // saved, and a broadcast limited to this app's package
                                        // carries the updated record to any listeners.
                                        mPdfFile.password = szData;
                                        DBService.getInstance().saveOrUpdate(mPdfFile);
                                        Intent intent = new Intent();
                                        intent.setAction("ACTION_UPDATE_PDF_PASSWORD");
                                        intent.setPackage(mCtx.getPackageName());
                                        intent.putExtra("pdfFile",mPdfFile);
                                        mCtx.sendBroadcast(intent);
                                        ViewUtils.showEncryptResult(mCtx, true);
                                    }
                                });
                            }
                            else {
                                // Mode 2 of the password window handles records that already have
                                // a password; nothing comes back through these empty callbacks.
                                fileService1.showEnterPassword2Window(mCtx, mPdfFile, 2, new DocAdapter.IOnItemClickedCallback() {
                                    @Override
                                    public void onItemClicked(PdfFile pdfFile) {

                                    }

                                    @Override
                                    public void onDelete(PdfFile pdfFile) {

                                    }
                                });
                            }
                        }
                        else {
                            // Path-only files are checked on disk to choose between decrypting and
                            // encrypting.
                            if( PDFEncryptionUtility.isPDFEncrypted(mszFilePath) ) {
                                PdfFile newPdfFile2 = new PdfFile();
                                newPdfFile2.filePath = mszFilePath;
                                fileService1.showEnterPassword2Window(mCtx, newPdfFile2, 9, new DocAdapter.IOnItemClickedCallback() {
                                    @Override
                                    public void onItemClicked(PdfFile pdfFile) {

                                        try {
                                            // The unlocked copy is written to a new path and then
                                            // renamed over the original. An exception is only
                                            // printed, and the callback is not called.
                                            String szNewFilePath = PDFEncryptionUtility.clearPdfPassword(mszFilePath, pdfFile.password);
                                            File file = new File(szNewFilePath);
                                            file.renameTo(new File(mszFilePath));
                                            if (mOnClickedWithParamCallback != null) {
                                                mOnClickedWithParamCallback.onOk("decrypt", mszFilePath);
                                            }
                                        }
                                        catch (Exception e){
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onDelete(PdfFile pdfFile) {

                                    }
                                });
                            }
                            else {
                                ViewUtils.showResetPwd(mCtx, new BaseDialogView.IOnClickedWithParamCallback() {
                                    @Override
                                    public void onOk(String szData) {
                                        try {
                                            // Encryption follows the same pattern: write a new
                                            // file, then rename it over the original path. An
                                            // exception is printed and a failed result is shown;
                                            // callers are not notified.
                                            String szNewFilePath = PDFEncryptionUtility.doEncryption(mszFilePath, szData);
                                            File file = new File(szNewFilePath);
                                            file.renameTo(new File(mszFilePath));
                                            if (mOnClickedWithParamCallback != null) {
                                                mOnClickedWithParamCallback.onOk("encrypt", mszFilePath);
                                            }
                                        }
                                        catch (Exception e){
                                            e.printStackTrace();
                                            ViewUtils.showEncryptResult(mCtx, false);
                                        }
                                    }
                                });
                            }
                        }
                        break;
                    default:
                        szEventName = "";
                        break;
                }
                // Runs for every tag, including unknown ones, which log an empty event name.
                FirebaseUtils.logEventScanner(szEventName);
            }
        };
    }

    /**
     * The context must be an Activity because of the cast below; the FileProvider authority is the
     * package name plus ".provider".
     */
    public void showShared(final String szFilePath){

        // A content URI lets the receiving app read a file private to this app.
        Uri uri = FileProvider.getUriForFile(mCtx, mCtx.getPackageName() + ".provider", new File(szFilePath));
        new Share2.Builder((Activity)mCtx)
                .setContentType("*/*")
                .setTitle(mCtx.getResources().getString(R.string.app_name))
                .setShareFileUri(uri)
                .setOnActivityResult(ConstValue.RQ_SHARE)
                .build() .shareBySystem();
    }

    /**
     * Menu tools start with an empty password; an encrypted path-only file gets its password from
     * the prompt below.
     */
    private void navPdfTools(String szFrom) {
        navPdfTools(szFrom,"");
    }
    private void navPdfTools(final String szFrom, final String szPassword) {
        // Records with a password must pass the password window (mode 1) before the tool opens;
        // the entered value is not passed on here.
        if( mPdfFile != null ) {
            if (Utility.isNullOrEmpty(mPdfFile.password)) {
                operatorWithPwdOrNot(szFrom);
            }
            else {
                new FileService().showEnterPassword2Window(mCtx, mPdfFile, 1, new DocAdapter.IOnItemClickedCallback() {
                    @Override
                    public void onDelete(PdfFile pdfFile) {

                    }

                    @Override
                    public void onItemClicked(PdfFile pdfFile) {
                        operatorWithPwdOrNot(szFrom);
                    }
                });
            }
        }
        else {
            // Path-only files are first turned into page images by ToolsUtils, which receives the
            // tool key. Encrypted files are prompted first (mode 9) and the typed password is
            // forwarded.
            if( PDFEncryptionUtility.isPDFEncrypted(mszFilePath) ) {
                FileService fileService1 = new FileService();
                PdfFile newPdfFile2 = new PdfFile();
                newPdfFile2.filePath = mszFilePath;
                fileService1.showEnterPassword2Window(mCtx, newPdfFile2, 9, new DocAdapter.IOnItemClickedCallback() {
                    @Override
                    public void onDelete(PdfFile pdfFile) {

                    }

                    @Override
                    public void onItemClicked(PdfFile pdfFile) {
                        ToolsUtils.shareInstance(mCtx).handPdfToImage(mszFilePath, szFrom, pdfFile.password,
                                new ToolsUtils.IOnHandPdfFinishedCallback() {
                                    @Override
                                    public void onFinished(List<ImageFile> listImages) {
                                    }
                                });
                    }
                });
            }
            else {
                ToolsUtils.shareInstance(mCtx).handPdfToImage(mszFilePath, szFrom, szPassword,
                        new ToolsUtils.IOnHandPdfFinishedCallback() {
                            @Override
                            public void onFinished(List<ImageFile> listImages) {
                            }
                        });
            }
        }
    }
    /**
     * Reads mPdfFile.id, so it needs a non-null record; navPdfTools calls it only in the record
     * branch.
     */
    private void operatorWithPwdOrNot(String szFrom){
        // The cast assumes the service returns an ArrayList; any other List type throws here.
        ArrayList<ImageFile> arrFiles = (ArrayList<ImageFile>) DBService.getInstance().getImageFileLists(mPdfFile.id);
        // Maps the tool key to a screen, each given the record's page images. A key that matches
        // none of these strings does nothing.
        if ("pdfToImage".equals(szFrom) ||
                "editPdf".equals(szFrom)) {
            // Edit and PDF-to-image share the page list screen and pass an empty source key.
            PageListActivity.navThis(mCtx, "", mPdfFile, arrFiles);
        } else if ("pdfToLongImage".equals(szFrom)) {
            PdfLongImageViewerActivity.navThis(mCtx, szFrom, mPdfFile, arrFiles);
        }
        else if ("importFiles".equals(szFrom)) {
            PageListActivity.navThis(mCtx, szFrom, mPdfFile, arrFiles);
        }
        else if ("pdfAdjustment".equals(szFrom)) {
            ImageFileAdjustmentActivity.navThis(mCtx, szFrom, "", mPdfFile, arrFiles);
        }
        else if ("pdfExtract".equals(szFrom)) {
            // Extraction gets only the images, not the record.
            PdfExtractSelectedActivity.navThis(mCtx, szFrom, "", arrFiles);
        }
        else if( "pdfAntiWatermark".equals(szFrom) ) {
            AntiWatermarkActivity.navThis(mCtx, szFrom, mPdfFile, arrFiles, true);
        }
        else if( "pdfMerge".equals(szFrom)) {
            // For merge, a new PdfFile is saved from the images, and no screen is opened.
            PdfFile.saveNewPdfFile(arrFiles);
        }
    }
}
