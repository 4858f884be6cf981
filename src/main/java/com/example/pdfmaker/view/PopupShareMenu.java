/*
 * Builds a bottom share popup for a scanned document that either shares the pages as one PDF,
 * shares them as separate images, or saves them locally. showDialogView wires every button and
 * fills three quick-share slots with installed apps. It does this by walking an ordered candidate
 * package list: a fixed preferred list first, then every app that accepts a PDF through SEND.
 * Clicks create the output through PdfUtils and then route it to showShared or shareToMulImage.
 * Those methods send it to one package through shareTo, or to the system share sheet when the
 * package is empty.
 */
package com.example.pdfmaker.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.edit.EditShareActivity;
import com.example.pdfmaker.base.ProgressDlg;
import com.example.pdfmaker.thirdpackage.share2.Share2;
import com.example.pdfmaker.utils.BitmapUtils;
import com.blankj.utilcode.util.FileUtils;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.PdfUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.vo.ConstValue;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PopupShareMenu extends BasePopupView {
    final String PACKAGE_QQ = "com.tencent.mobileqq";
    /**
     * Created in showDialogView, so shareToMulImage only works after the popup has been shown.
     */
    ProgressDlg mProgressDlg;
    /**
     * Ordered candidates for the quick-share slots. Slots claim entries from the front, and
     * setShareAppIcon removes each claimed package so that no two slots show the same app.
     */
    ArrayList<String> mArraySharePackages = new ArrayList<>();
    /**
     * Quick-share slot layouts in fill order. The first slot gets the earliest installed
     * candidate.
     */
    ArrayList<LinearLayout> mArrayContainers = new ArrayList<>();
    /**
     * Pages to export, in order. They are passed whole to PdfUtils and read by index in
     * shareToMulImage.
     */
    ArrayList<ImageFile> mArrayDatas;
    PdfFile mPdfFile;

    public PopupShareMenu(Context context) {
        super(context);
    }

    public View getView() {
        return LayoutInflater.from(this.mCtx).inflate(R.layout.popup_share_menu, null);
    }

    public void showDialogView(View view, PdfFile pdfFile, List<ImageFile> imageFiles, PopupShareMenu.IOnShareMenuCallback callback) {
        // The cast requires the caller to pass an ArrayList; any other List implementation throws
        // ClassCastException here.
        this.mArrayDatas = (ArrayList)imageFiles;
        this.mPdfFile = pdfFile;
        super.showDialogView(view, "#cc000000", false);
        // A null view means the base class did not show the popup, so no listeners are wired and
        // the package list stays untouched.
        if (this.mView == null) {
            return;
        }
        FirebaseUtils.logEventScanner("POPUP_SHARE_DISPLAY");
        this.mProgressDlg = new ProgressDlg(this.mCtx);
        this.mArraySharePackages.add("com.google.android.gm");
        this.mArraySharePackages.add("com.whatsapp");
        this.mArraySharePackages.add("com.google.android.apps.docs");
        this.mArraySharePackages.add("com.microsoft.skydrive");
        this.mArraySharePackages.add("com.getdropbox.Dropbox");
        this.mArraySharePackages.add("jp.naver.line.android");
        this.mArraySharePackages.add("com.tencent.mm");
        this.mArraySharePackages.add("com.tencent.mobileqq");
        this.addSharePackageName();
        LinearLayout llSharePdf = this.mView.findViewById(R.id.ll_share_pdf);
        LinearLayout llSaveToLocal = this.mView.findViewById(R.id.ll_save_to_local);
        LinearLayout llShareMulImage = this.mView.findViewById(R.id.ll_share_mul_image);
        LinearLayout shareLayout1 = (LinearLayout)this.mView.findViewById(R.id.ll_share_1);
        // The popup is dismissed before the PDF is built, and the slot's package is read from its
        // tag only when creation succeeds. That tag is the package name stored by setShareAppIcon.
        shareLayout1.setOnClickListener(v -> {
            FirebaseUtils.logEventScanner("SHARE_APP_TAP");
            this.dismiss();
            PdfUtils.newInstance(mCtx, this.mPdfFile, mArrayDatas)
                .handleImageAndCreatePdf(true, true, new EditShareActivity.IOnCreatePdfCallback() {
                    public void onCreateSuccess(String pdfPath) {
                        PopupShareMenu.this.showShared(pdfPath, Utility.getSafeString(v.getTag()));
                    }

                });
        });
        LinearLayout shareLayout2 = (LinearLayout)this.mView.findViewById(R.id.ll_share_2);
        shareLayout2.setOnClickListener(v -> {
            FirebaseUtils.logEventScanner("SHARE_APP_TAP");
            this.dismiss();
            PdfUtils.newInstance(mCtx, this.mPdfFile, mArrayDatas)
                .handleImageAndCreatePdf(true, true, new EditShareActivity.IOnCreatePdfCallback() {
                    public void onCreateSuccess(String pdfPath) {
                        PopupShareMenu.this.showShared(pdfPath, Utility.getSafeString(v.getTag()));
                    }

                });
        });
        LinearLayout shareLayout3 = (LinearLayout)this.mView.findViewById(R.id.ll_share_3);
        shareLayout3.setOnClickListener(v -> {
            FirebaseUtils.logEventScanner("SHARE_APP_TAP");
            this.dismiss();
            PdfUtils.newInstance(mCtx, this.mPdfFile, mArrayDatas)
                .handleImageAndCreatePdf(true, true, new EditShareActivity.IOnCreatePdfCallback() {
                    public void onCreateSuccess(String pdfPath) {
                        PopupShareMenu.this.showShared(pdfPath, Utility.getSafeString(v.getTag()));
                    }

                });
        });

        // Skips the callback and the analytics event, and always shares images through the system
        // sheet because the package is empty.
        LinearLayout shareMoreLayout = (LinearLayout)this.mView.findViewById(R.id.ll_share_more);
        shareMoreLayout.setOnClickListener(v -> {
            this.dismiss();
            shareToMulImage("");
        });

        // Adding order decides slot priority in the fill loop at the end of this method.
        this.mArrayContainers.add(shareLayout1);
        this.mArrayContainers.add(shareLayout2);
        this.mArrayContainers.add(shareLayout3);
        // The callback fires before the PDF is created, so it is notified even if creation never
        // succeeds. An empty package sends the finished PDF to the system share sheet.
        llSharePdf.setOnClickListener(v -> {
            this.dismiss();
            FirebaseUtils.logEventScanner("SHARE_SHAREPDF_TAP");
            callback.onShareMenuClicked(PopupShareMenu.SHARE_MENU.SHARE_MENU_PDF);
            PdfUtils.newInstance(mCtx, this.mPdfFile, mArrayDatas)
                .handleImageAndCreatePdf(true, true, new EditShareActivity.IOnCreatePdfCallback() {
                    public void onCreateSuccess(String pdfPath) {
                        PopupShareMenu.this.showShared(pdfPath, "");
                    }

                });
        });
        llShareMulImage.setOnClickListener(v -> {
            this.dismiss();
            FirebaseUtils.logEventScanner("SHARE_SHAREJPG_TAP");
            callback.onShareMenuClicked(SHARE_MENU.SHARE_MENU_MUL_IMAGE);
            shareToMulImage("");
        });

        llSaveToLocal.setOnClickListener(v -> {
            this.dismiss();
            FirebaseUtils.logEventScanner("SHARE_SAVE2LOCAL_TAP");
            // Save-to-local reports SHARE_MENU_IMAGE to the callback.
            callback.onShareMenuClicked(SHARE_MENU.SHARE_MENU_IMAGE);
            PdfUtils.newInstance(mCtx, this.mPdfFile, mArrayDatas).saveToLocal();
        });

        // Fill each quick-share slot with the first preferred package that is installed
        Iterator<LinearLayout> containerIterator = this.mArrayContainers.iterator();
        while(containerIterator.hasNext()) {
            LinearLayout container = containerIterator.next();
            // The loop body is empty because setShareAppIcon does the work and ends the loop on
            // its first match. For example, with candidates [A, B, C] where A has no SEND_MULTIPLE
            // handler, slot 1 skips A and takes B, and B is removed. Slot 2 then tries A again and
            // takes C.
            for(int i = 0; i < this.mArraySharePackages.size() && !this.setShareAppIcon(this.mArraySharePackages.get(i), container); ++i) {
            }
        }
    }

    /**
     * Appends every activity that handles SEND with application/pdf after the fixed list, skipping
     * duplicates. Slots therefore fall back to any PDF-capable app once the preferred ones run
     * out.
     */
    private void addSharePackageName() {
        Intent localIntent = new Intent("android.intent.action.SEND");
        localIntent.setType("application/pdf");
        PackageManager manager = this.mCtx.getPackageManager();
        List list = manager.queryIntentActivities(localIntent, 0);

        int j = list.size();
        for(int k = 0; k < j; ++k) {
            ResolveInfo info = (ResolveInfo)list.get(k);
            String szPackage = info.activityInfo.packageName;
            if (!this.mArraySharePackages.contains(szPackage)) {
                this.mArraySharePackages.add(szPackage);
            }
        }
    }

    private void setShareAppIcon(int index, LinearLayout layout) {
        ImageView iconImg = (ImageView)layout.getChildAt(0);
        TextView textTv = (TextView)layout.getChildAt(1);
        Intent intent = new Intent("android.intent.action.SEND_MULTIPLE");
        intent.setType("*/*");
        PackageManager queryManager = this.mCtx.getPackageManager();
        List infoList = queryManager.queryIntentActivities(intent, 0);
        ResolveInfo resolveInfo = (ResolveInfo)infoList.get(index);
        ActivityInfo activityInfo = resolveInfo.activityInfo;
        PackageManager packageManager = this.mCtx.getPackageManager();
        iconImg.setImageDrawable(resolveInfo.loadIcon(packageManager));
        textTv.setText(resolveInfo.loadLabel(packageManager));
        layout.setTag(activityInfo.packageName);
    }

    private boolean setShareAppIcon(String packageName, LinearLayout layout) {
        ImageView iconImg = (ImageView)layout.getChildAt(0);
        TextView textTv = (TextView)layout.getChildAt(1);
        Intent intent = new Intent("android.intent.action.SEND_MULTIPLE");
        intent.setType("*/*");
        PackageManager queryManager = this.mCtx.getPackageManager();
        List infoList = queryManager.queryIntentActivities(intent, 0);
        Iterator infoIterator = infoList.iterator();

        ResolveInfo resolveInfo;
        ActivityInfo activityInfo;
        do {

            if (!infoIterator.hasNext()) {
                return false;
            }

            resolveInfo = (ResolveInfo)infoIterator.next();
            activityInfo = resolveInfo.activityInfo;
        } while(!activityInfo.packageName.equals(packageName));

        PackageManager packageManager = this.mCtx.getPackageManager();
        iconImg.setImageDrawable(resolveInfo.loadIcon(packageManager));
        textTv.setText(resolveInfo.loadLabel(packageManager));
        layout.setTag(activityInfo.packageName);
        // Removing the claimed package keeps the following slots from showing the same app.
        this.mArraySharePackages.remove(activityInfo.packageName);
        return true;
    }

    private void shareTo(String packName, List<ImageFile> arrData) {
        ArrayList uriList = new ArrayList();

        for (ImageFile imageFile : arrData) {
            uriList.add(FileProvider.getUriForFile(this.mCtx, this.mCtx.getPackageName() + ".provider", new File(imageFile.imagePath)));
        }

        Intent queryIntent = new Intent("android.intent.action.SEND_MULTIPLE");
        queryIntent.setType("application/pdf");
        PackageManager packageManager = this.mCtx.getPackageManager();
        List infoList = packageManager.queryIntentActivities(queryIntent, 0);
        Iterator infoIterator = infoList.iterator();

        while(true) {
            ResolveInfo resolveInfo;
            ActivityInfo activityInfo;
            do {
                if (!infoIterator.hasNext()) {
                    return;
                }

                resolveInfo = (ResolveInfo)infoIterator.next();
                activityInfo = resolveInfo.activityInfo;
            } while(!activityInfo.packageName.contains(packName));

            Intent shareIntent = new Intent();
            shareIntent.setType("application/pdf");
            shareIntent.setAction("android.intent.action.SEND_MULTIPLE");
            shareIntent.putExtra("android.intent.extra.STREAM", uriList);
            shareIntent.setPackage(activityInfo.packageName);
            shareIntent.setClassName(activityInfo.packageName, activityInfo.name);
            // Needed when mCtx is not an Activity.
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.mCtx.startActivity(shareIntent);
        }
    }

    /**
     * Picks the first activity handling SEND with application/pdf whose package name contains
     * packageName as a substring. If none matches, it returns without launching anything or
     * telling the user.
     */
    private void shareTo(String packageName, ArrayList<Uri> arrUri) {
        Intent localIntent = new Intent("android.intent.action.SEND");
        localIntent.setType("application/pdf");
        PackageManager packageManager = this.mCtx.getPackageManager();
        List list = packageManager.queryIntentActivities(localIntent, 0);
        Iterator infoIterator = list.iterator();

        ResolveInfo resolveInfo;
        do {
            if (!infoIterator.hasNext()) {
                return;
            }

            resolveInfo = (ResolveInfo)infoIterator.next();
        } while(!resolveInfo.activityInfo.packageName.contains(packageName));

        Intent shareIntent = new Intent();
        shareIntent.setType("application/pdf");
        // One Uri goes out as a single STREAM extra with SEND, for example from showShared. Any
        // other count, including zero, uses SEND_MULTIPLE with the whole list; for example, three
        // existing image files from showMulShared take this path.
        if (arrUri.size() == 1) {
            shareIntent.setAction("android.intent.action.SEND");
            shareIntent.putExtra("android.intent.extra.STREAM", arrUri.get(0));
        } else {
            shareIntent.setAction("android.intent.action.SEND_MULTIPLE");
            shareIntent.putExtra("android.intent.extra.STREAM", arrUri);
        }

        String activityName = resolveInfo.activityInfo.name;
        // QQ has to be launched through its jump activity
        if ("com.tencent.mobileqq".equals(resolveInfo.activityInfo.packageName)) {
            activityName = "com.tencent.mobileqq.activity.JumpActivity";
        }

        shareIntent.setClassName(resolveInfo.activityInfo.packageName, activityName);
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.mCtx.startActivity(shareIntent);
    }

    /**
     * An empty package opens the system share sheet through Share2, and mCtx must then be an
     * Activity. RQ_SHARE is the request code passed for the result.
     */
    final void showShared(String szFile, String szPackage) {
        // The authority is the app's package name plus ".provider", so it must match the
        // FileProvider declared for this app.
        Uri uri = FileProvider.getUriForFile(this.mCtx, this.mCtx.getPackageName() + ".provider", new File(szFile));
        if (Utility.isNullOrEmpty(szPackage)) {
            FirebaseUtils.logEvent("POPUP_SHARE_DISPLAY");
            (new Share2.Builder((Activity)this.mCtx)).setContentType("*/*").setTitle("" + this.mCtx.getResources().getString(R.string.app_name)).setShareFileUri(uri).setOnActivityResult(ConstValue.RQ_SHARE).build().shareBySystem();
        } else {
            ArrayList<Uri> list = new ArrayList<>();
            list.add(uri);
            this.shareTo(szPackage, list);
        }

    }

    private void shareToMulImage(final String szPackageName) {
        // The progress dialog stays visible while mProgressDlg runs the export, and onMainExecute
        // dismisses it.
        final DialogOcrProgress dialogOcrProgress = new DialogOcrProgress(mCtx);

        dialogOcrProgress.setTitle(this.mCtx.getResources().getString(R.string.processing));
        dialogOcrProgress.showDialogView();
        this.mProgressDlg.showDialog(new ProgressDlg.EventsInProgressDlg() {
            // Builds one shared file path per real page, in page order. The casts of mCtx to
            // Activity here and in the share-sheet path require the popup to be created with an
            // Activity.
            public Object doInBackground(String... params) {
                ArrayList arrSharedPaths = new ArrayList();

                for(int i = 0; i < mArrayDatas.size(); ++i) {
                    final int tempI = i;
                    ((Activity) mCtx).runOnUiThread(new Runnable() {
                        public void run() {
                            // Progress is index divided by count and is set before each page. With
                            // 4 pages it shows 0, 0.25, 0.5 and 0.75, and the dialog closes
                            // without ever showing 1.
                            dialogOcrProgress.setProgress((float) tempI * 1.0F / (float) mArrayDatas.size() * 1.0F);
                        }
                    });
                    ImageFile imageFile = mArrayDatas.get(i);
                    // Every page adds a path to the result; the "+" add entry is skipped.
                    if (!imageFile.isAddMark()) {
                        if (imageFile.bitmapAntiTheft != null) {
                            // A page with bitmapAntiTheft set is written straight out from that
                            // bitmap.
                            arrSharedPaths.add(BitmapUtils.saveBitmap(imageFile.bitmapAntiTheft, "", 100));
                        } else {
                            PdfUtils pdfUtils = PdfUtils.newInstance(mCtx, mPdfFile, mArrayDatas);
                            pdfUtils.createWatermarkImage(imageFile, true);
                            // imageSharedPath is read only after createWatermarkImage has run for
                            // this page, so these two steps must stay in this order.
                            arrSharedPaths.add(imageFile.imageSharedPath);
                        }
                    }
                }

                return arrSharedPaths;
            }

            public void onMainExecute(Object result) {
                dialogOcrProgress.dismiss();
                ArrayList arrSource = (ArrayList)result;
                // Both callers pass an empty szPackageName, so the images always reach the system
                // share sheet.
                PopupShareMenu.this.showMulShared(arrSource, szPackageName);
            }
        }, false);
    }

    private void showMulShared(List<String> arrSource, String szPackage) {
        ArrayList<Uri> listUri = new ArrayList<>();
        for (String str : arrSource) {
            // Paths whose files do not exist are dropped, so the shared list can be shorter than
            // the page count or even empty.
            if (!FileUtils.isFileExists(str)) {
                continue;
            }

            listUri.add(FileProvider.getUriForFile(this.mCtx, this.mCtx.getPackageName() + ".provider", new File(str)));
        }

        if (!Utility.isNullOrEmpty(szPackage)) {
            this.shareTo(szPackage, listUri);
        } else {
            (new Share2.Builder((Activity)this.mCtx)).setContentType("image/*").setTitle(this.mCtx.getResources().getString(R.string.app_name)).setOnActivityResult(ConstValue.RQ_SHARE).setShareFileUris(listUri).build().shareBySystem();
        }
    }

    /**
     * Values reported to IOnShareMenuCallback by the PDF, save-to-local and multi-image buttons.
     */
    public static enum SHARE_MENU {
        SHARE_MENU_PDF,
        SHARE_MENU_IMAGE,
        SHARE_MENU_MUL_IMAGE;
    }

    /**
     * Only the three bottom actions notify this callback; the quick-share slots and the more
     * button do not.
     */
    public interface IOnShareMenuCallback {
        void onShareMenuClicked(PopupShareMenu.SHARE_MENU menu);
    }
}
