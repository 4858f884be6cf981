package com.example.pdfmaker.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.view.View;

import androidx.core.content.FileProvider;

import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.edit.EditShareActivity;
import com.example.pdfmaker.thirdpackage.share2.Share2;
import com.blankj.utilcode.util.FileUtils;
import com.example.pdfmaker.utils.GlobalSetting;
import com.example.pdfmaker.utils.GoogleAdsUtils;
import com.example.pdfmaker.utils.PackageConfigUtils;
import com.example.pdfmaker.utils.PdfUtils;
import com.example.pdfmaker.utils.PopupVipTips;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.vo.ConstValue;
import com.example.pdfmaker.vo.ImageAntiTheftConfigModel;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfConfigModel;
import com.example.pdfmaker.vo.PdfFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ViewUtils {

    /**
     * 显示全屏插页广告. 首次调用、showAds为false或广告未加载时不显示广告, 依次回调onAdsBefore、onAdsAfter、onNoShowAds.
     */
    public static void showFullAdsAndNav(final Context context, boolean showAds, final IOnAdsBeforeCallback callback) {
        // The flag is read and then cleared before any other check, so even a call with showAds
        // false uses up the first-call skip; the next call with a loaded ad will show it.
        boolean isFirstShow = GlobalSetting.isFirstShowFullAds;
        GlobalSetting.isFirstShowFullAds = false;
        // Any one of the three conditions skips the ad. The callbacks then run synchronously in
        // the order before, after, no-show, so callers get the same before/after pair on both
        // paths.
        if (!showAds || isFirstShow || !GoogleAdsUtils.getInstance().isInterstitialAdLoaded()) {
            if (callback != null) {
                callback.onAdsBefore();
                callback.onAdsAfter();
                callback.onNoShowAds();
            }
            return;
        }
        // On the ad path onNoShowAds is never called, and onAdsAfter arrives asynchronously, after
        // this method has returned.
        if (callback != null) {
            callback.onAdsBefore();
        }
        // 延时10ms后显示广告, 再延时50ms回调onAdsAfter.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                GoogleAdsUtils.getInstance().showFullAds();
                // Like the outer one, this no-argument Handler posts to the calling thread's
                // Looper, so the method must run on a thread that has one, normally the main
                // thread. onAdsAfter fires about 60 ms after the call (10 + 50), whether or not
                // the ad is still on screen.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onAdsAfter();
                        }
                    }
                }, 50L);
            }
        }, 10L);
    }

    /**
     * Callback order is always onAdsBefore, then onAdsAfter; onNoShowAds is added last only when
     * the ad is skipped.
     */
    public interface IOnAdsBeforeCallback {
        void onAdsBefore(); // 在显示广告之前

        void onNoShowAds(); // 没有显示广告,但是会调用onAdsBefore和onAdsAfter

        void onAdsAfter(); // 在调用显示广告之后
    }

    public static void showPopupSignDialog(Context context, View anchor) {
        PopupSignature popupSignature = new PopupSignature(context);
        popupSignature.showDialogView(anchor);
    }

    public static void showPopupMarkMenu(Context context, View anchor, ImageFile imageFile) {
        PopupMarkupMenu popupMarkupMenu = new PopupMarkupMenu(context);
        popupMarkupMenu.showDialogView(anchor, imageFile);
    }

    public static void showAddImageAntiTheft(Context context, ImageAntiTheftConfigModel imageAntiTheftConfigModel, DialogAddImageAntiTheft.IOnAddImageAntiThefeCallback callback) {
        DialogAddImageAntiTheft dialog = new DialogAddImageAntiTheft(context);
        dialog.showDialogView(imageAntiTheftConfigModel, callback);
    }

    /**
     * Passes forceCreate as false, so an existing file on disk is reused rather than rebuilt.
     */
    public static void showShareMenu(Context context, View anchor, PdfFile pdfFile, List<ImageFile> imageFileList, PopupShareMenu.IOnShareMenuCallback callback) {
        showShareMenu(context, anchor, pdfFile, imageFileList, false, callback);
    }

    /**
     * A null pdfFile shows an error toast and returns without touching the callback. The callback
     * and anchor are used only in the popup branch; the direct-share branch ignores them and casts
     * context to Activity, so a non-Activity context throws ClassCastException there.
     */
    public static void showShareMenu(final Context context, View anchor, final PdfFile pdfFile, final List<ImageFile> imageFileList, boolean forceCreate, PopupShareMenu.IOnShareMenuCallback callback) {
        if (pdfFile == null) {
            Utility.toastMakeError(context, context.getResources().getString(R.string.file_no_exist));
            return;
        }
        // 马甲包直接通过系统分享PDF文件, 否则弹出分享菜单.
        if (PackageConfigUtils.isPackageMaker()) {
            // The PDF is rebuilt when forced, when the stored path is null or empty, or when the
            // path is set but the file no longer exists, for example after it was deleted outside
            // the app.
            if (forceCreate || Utility.isNullOrEmpty(pdfFile.filePath) || !FileUtils.isFileExists(pdfFile.filePath)) {
                // 创建文件.
                PdfUtils.newInstance(context, pdfFile, imageFileList).handleImageAndCreatePdf(true, true, new EditShareActivity.IOnCreatePdfCallback() {
                    @Override
                    public void onCreateSuccess(String filePath) {
                        // The authority is the package name plus ".provider"; it must match a
                        // FileProvider declared in the manifest, or getUriForFile throws
                        // IllegalArgumentException.
                        Uri shareFileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(filePath));
                        new Share2.Builder((Activity) context)
                                .setContentType("*/*")
                                .setTitle(context.getResources().getString(R.string.app_name))
                                .setShareFileUri(shareFileUri)
                                .setOnActivityResult(ConstValue.RQ_SHARE)
                                .build()
                                .shareBySystem();
                    }
                });
            } else {
                // 分享已有文件.
                Uri shareFileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(pdfFile.filePath));
                // Same share setup as the creation branch, but it uses the existing file path, so
                // no PDF work is done.
                new Share2.Builder((Activity) context)
                        .setContentType("*/*")
                        .setTitle(context.getResources().getString(R.string.app_name))
                        .setShareFileUri(shareFileUri)
                        .setOnActivityResult(ConstValue.RQ_SHARE)
                        .build()
                        .shareBySystem();
            }
        } else {
            // forceCreate has no effect on this branch; the popup receives the file, the image
            // list and the callback.
            PopupShareMenu popupShareMenu = new PopupShareMenu(context);
            popupShareMenu.showDialogView(anchor, pdfFile, imageFileList, callback);
        }
    }

    public static void showCompressMenu(Context context, View anchor, int originFileQuality, List<Bitmap> imgBitmaps, PopupCompressMenu.IOnSelectedCompressCallback callback) {
        PopupCompressMenu popupCompressMenu = new PopupCompressMenu(context);
        popupCompressMenu.showDialogView(anchor, originFileQuality, imgBitmaps, callback);
    }

    /**
     * Unlike the other helpers it returns the popup, so the caller keeps a reference to it after
     * showing.
     */
    public static PopupVipTips showVipTips(Context context, View anchor, PopupVipTips.IOnPopTipsCallback callback) {
        PopupVipTips popupTips = new PopupVipTips(context);
        popupTips.showDialogView(anchor, callback);
        return popupTips;
    }

    public static void showSignaturePrompt(Context context) {
        DialogSignaturePrompt dialogSignaturePrompt = new DialogSignaturePrompt(context);
        dialogSignaturePrompt.showDialogView();
    }

    public static void showSignatureDiscard(Context context, BaseDialogView.IOnClickedCallback callback) {
        DialogSignatureExit dialogSignatureExit = new DialogSignatureExit(context);
        dialogSignatureExit.showDialogView(callback);
    }

    public static void showColorChoose(Context context, DialogColorChoose.IOnColorChoosedCallback callback) {
        DialogColorChoose dialogColorChoose = new DialogColorChoose(context);
        dialogColorChoose.showDialogView(callback);
    }

    public static void showDeletePage(Context context, DialogDeletePage.IOnPageOperCallback callback) {
        DialogDeletePage dialogDeletePage = new DialogDeletePage(context);
        dialogDeletePage.showDialogView(callback);
    }

    public interface IOnConfirmEvent {
        void onConfirm();
    }

    /**
     * Adapts the two-action page callback to a single confirm: retake does nothing and delete
     * calls confirmEvent, which must then be non-null.
     */
    public static void showDeletePage(Context context, IOnConfirmEvent confirmEvent) {
        showDeletePage(context, new DialogDeletePage.IOnPageOperCallback() {
            @Override
            public void onRetake() {
            }

            @Override
            public void onDelete() {
                confirmEvent.onConfirm();
            }
        });
    }

    public static void showClearDoodle(Context context, BaseDialogView.IOnClickedCallback callback) {
        DialogClearDoodle dialogClearDoodle = new DialogClearDoodle(context);
        dialogClearDoodle.showDialogView(callback);
    }

    public static void showSubscribeSuccess(Context context) {
        DialogSubscribeSuccess dialogSubscribeSuccess = new DialogSubscribeSuccess(context);
        dialogSubscribeSuccess.showDialogView();
    }

    public static void showDeleteOnePage(Context context, String msg, BaseDialogView.IOnClickedCallback callback) {
        DialogDeleteOnePage dialogDeleteOnePage = new DialogDeleteOnePage(context);
        dialogDeleteOnePage.showDialogView(msg, callback);
    }

    public static void showNewFolder(Context context, DialogNewFolder.IOnNewFolderCallback callback) {
        DialogNewFolder dialogNewFolder = new DialogNewFolder(context);
        dialogNewFolder.showDialogView(callback);
    }

    public static void showFileSort(Context context, DialogFileSort.IOnSortCallback callback) {
        DialogFileSort dialogFileSort = new DialogFileSort(context);
        dialogFileSort.showDialogView(callback);
    }

    public static void showOcrExportMenu(Context context, View anchor, String orcText) {
        PopupOcrExportMenu popupOcrExport = new PopupOcrExportMenu(context);
        // The third argument is always an empty string here; only the OCR text varies.
        popupOcrExport.showDialogView(anchor, orcText, "");
    }

    public static void showFolderMoreMenu(Context context, View anchor, PdfFile pdfFile, PopupFolderMoreMenu.IOnPopFolderMoreMenuCallback callback) {
        PopupFolderMoreMenu popupFolderMoreMenu = new PopupFolderMoreMenu(context);
        // This popup is shown with showAsDropDown under the anchor rather than through a
        // showDialogView method.
        popupFolderMoreMenu.showAsDropDown(anchor, pdfFile, callback);
    }

    public static void showRenameDialog(Context context, String text, DialogRename.IOnRenameCallback callback) {
        DialogRename dialogRename = new DialogRename(context);
        dialogRename.showDialogView(text, callback);
    }

    public static void showResetPwdTips(Context context, final BaseDialogView.IOnClickedWithParamCallback callback) {
        DialogResetPasswordTips dialogResetPasswordTips = new DialogResetPasswordTips(context);
        dialogResetPasswordTips.showDialogView(callback);
    }

    public static void showResetPwd(Context context, final BaseDialogView.IOnClickedWithParamCallback callback) {
        DialogResetPassword dialogResetPassword = new DialogResetPassword(context);
        dialogResetPassword.showDialogView(callback);
    }

    public static void showMergeMethodMenu(Context context, View anchor, ArrayList<PdfFile> list) {
        PopupMergeMethodMenu popupMergeMethodMenu = new PopupMergeMethodMenu(context);
        popupMergeMethodMenu.showDialogView(anchor, list);
    }

    public static void showFeedback(Context context) {
        DialogFeedback dialogFeedback = new DialogFeedback(context);
        dialogFeedback.showDialogView();
    }

    /**
     * The star value is passed through unchecked; any range rules belong to the dialog.
     */
    public static void showRateUs(Context context, int star) {
        DialogRateUs dialogRateUs = new DialogRateUs(context);
        dialogRateUs.showDialogView(star);
    }

    public static void showRateUsFeedback(Context context, int star) {
        DialogRateUsFeedback dialogRateUsFeedback = new DialogRateUsFeedback(context);
        dialogRateUsFeedback.showDialogView(star);
    }

    public static void showHomeMenu(Context context, View anchor) {
        PopupHomeMenu popupHomeMenu = new PopupHomeMenu(context);
        popupHomeMenu.showDialogView(anchor);
    }

    public static void showPageListMore(Context context, View anchor, PdfFile pdfFile, PopupPageListMore.IOnPopupPageListMoreCallback callback) {
        PopupPageListMore popupPageListMore = new PopupPageListMore(context);
        popupPageListMore.showDialogView(anchor, pdfFile, callback);
    }

    public static void showConvertMenu(Context context, View anchor, PdfFile pdfFile, BaseDialogView.IOnClickedCallback callback) {
        PopupConvertMenu popupConvertMenu = new PopupConvertMenu(context);
        popupConvertMenu.showDialogView(anchor, pdfFile, callback);
    }

    public static void showEncryptResult(Context context, boolean isSuccess) {
        DialogEncryptResult dialogEncryptResult = new DialogEncryptResult(context);
        dialogEncryptResult.showDialogView(isSuccess);
    }

    public static void showImageSort(Context context, DialogFileSort.IOnSortCallback callback) {
        DialogImageSort dialogImageSort = new DialogImageSort(context);
        dialogImageSort.showDialogView(callback);
    }

    /**
     * The number, direction and quality dialogs all take the same PdfConfigModel and an
     * object-param callback, so the caller gets the chosen setting back through that callback.
     */
    public static void showPdfNumber(Context context, PdfConfigModel pdfConfigModel, BaseDialogView.IOnClickedWithObjectParamCallback callback) {
        DialogPdfNumber dialogPdfNumber = new DialogPdfNumber(context);
        dialogPdfNumber.showDialogView(pdfConfigModel, callback);
    }

    public static void showPdfDirection(Context context, PdfConfigModel pdfConfigModel, BaseDialogView.IOnClickedWithObjectParamCallback callback) {
        DialogPdfDirection dialogPdfDirection = new DialogPdfDirection(context);
        dialogPdfDirection.showDialogView(pdfConfigModel, callback);
    }

    public static void showPdfQuality(Context context, PdfConfigModel pdfConfigModel, BaseDialogView.IOnClickedWithObjectParamCallback callback) {
        DialogPdfQuality dialogPdfQuality = new DialogPdfQuality(context);
        dialogPdfQuality.showDialogView(pdfConfigModel, callback);
    }

    public static void showFileManagerMenu(Context context, View anchor, BaseDialogView.IOnClickedWithParamCallback callback) {
        PopupFileManagerMenu popupFileManagerMenu = new PopupFileManagerMenu(context);
        popupFileManagerMenu.showDialogView(anchor, callback);
    }

    public static void showPdfMenuMore(Context context, View anchor, PdfFile pdfFile, String contentColor, BaseDialogView.IOnClickedWithKVParamCallback callback) {
        PopupPdfMoreMenu popupPdfMoreMenu = new PopupPdfMoreMenu(context);
        popupPdfMoreMenu.showDialogView(anchor, pdfFile, contentColor, callback);
    }

    public static void openMarket(Context context, String url) {
        if (Utility.isNullOrEmpty(url)) {
            return;
        }
        Uri uri = Uri.parse(url);
        String query = uri.getQuery();
        if (Utility.isNullOrEmpty(query)) {
            Intent goMarket = new Intent(Intent.ACTION_VIEW, uri);
            // This startActivity sits outside any try block, so an ActivityNotFoundException from
            // it reaches the caller.
            context.startActivity(goMarket);
        } else {
            try {
                Intent goMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?" + query));
                // Restricting the intent to one package makes startActivity throw
                // ActivityNotFoundException when that app is absent, which sends control to the
                // fallback below.
                goMarket.setPackage("com.android.vending");
                context.startActivity(goMarket);
            } catch (ActivityNotFoundException anfe) {
                try {
                    // The fallback reopens the original URL with no package restriction; if that
                    // also fails the exception is swallowed and nothing opens.
                    Intent goMarket = new Intent(Intent.ACTION_VIEW, uri);
                    context.startActivity(goMarket);
                } catch (Exception e) {
                }
            }
        }
    }

}
