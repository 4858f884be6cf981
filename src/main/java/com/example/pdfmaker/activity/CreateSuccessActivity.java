/*
 * Runs the screen shown after a PDF is exported. A banner slides in and then away, and the screen
 * shows the file's name, its first page thumbnail and its page count, with buttons to open, share,
 * rename, edit, preview or locate the PDF. navThis passes the PdfFile as a serializable extra, and
 * initData, which runs on every onResume, reads it once, loads the page images from DBService and
 * then removes the extra. onSaveInstanceState and onCreate put the extra back after the activity
 * is recreated. Edits made in the doodle and anti-theft screens return through onActivityResult,
 * which reloads the images and rebuilds the PDF through recreatePdfFile.
 */
package com.example.pdfmaker.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;

import cn.hzw.doodle.DoodleParams;

import com.airbnb.lottie.LottieAnimationView;
import com.blankj.utilcode.util.AppUtils;
import com.bumptech.glide.Glide;
import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.edit.DoodleActivity;
import com.example.pdfmaker.activity.edit.EditShareActivity;
import com.example.pdfmaker.activity.tools.AntiWatermarkActivity;
import com.example.pdfmaker.base.ProgressDlg;
import com.example.pdfmaker.common.LauncherUtil;
import com.example.pdfmaker.nativetemplates.TemplateView;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.service.FileService;
import com.blankj.utilcode.util.FileUtils;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.GoogleAdsUtils;
import com.example.pdfmaker.utils.PackageConfigUtils;
import com.example.pdfmaker.utils.PathUtils;
import com.example.pdfmaker.utils.PdfUtils;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.view.BaseDialogView;
import com.example.pdfmaker.view.DialogRateUs;
import com.example.pdfmaker.view.PopupShareMenu;
import com.example.pdfmaker.view.ViewUtils;
import com.example.pdfmaker.vo.ConstValue;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ViewInject;

/**
 * 导出完成页面
 */
public class CreateSuccessActivity extends BaseActivity {
    //当前导出的Pdf
    PdfFile pdfFile;
    //图片列表
    private ArrayList<ImageFile> mArrayDatas = new ArrayList<>();

    /**
     * Views in this block are bound to layout ids through the xUtils ViewInject annotation;
     * initView null-checks only img_pdf_set and ll_pdf_set, so every other view here must exist in
     * mk_activity_create_success.
     */
    @ViewInject(R.id.toolbarView)
    private RelativeLayout toolbarView;
    @ViewInject(R.id.backView)
    private ImageView backView;
    @ViewInject(R.id.openView)
    private TextView openView;

    @ViewInject(R.id.shareView)
    private TextView shareView;

    @ViewInject(R.id.thumbView)
    ImageView thumbView;
    @ViewInject(R.id.tv_page_number)
    TextView tv_page_number;
    @ViewInject(R.id.lot_animation)
    LottieAnimationView lot_animation;

    @ViewInject(R.id.fl_comment_panel)
    private FrameLayout fl_comment_panel;
    @ViewInject(R.id.ll_unsatisfactory)
    private LinearLayout ll_unsatisfactory;
    @ViewInject(R.id.ll_joyful_ok)
    private LinearLayout ll_joyful_ok;
    @ViewInject(R.id.v_delete)
    private View v_delete;

    /**
     * rl_export_pdf_success is the banner that showExportCompleteSuccess slides down and
     * showMoveUp slides away and hides.
     */
    @ViewInject(R.id.rl_export_pdf_success)
    private RelativeLayout rl_export_pdf_success;
    @ViewInject(R.id.fl_comment_unsatisfactory_panel)
    private FrameLayout fl_comment_unsatisfactory_panel;
    @ViewInject(R.id.v_delete_unsatisfactory)
    private View v_delete_unsatisfactory;

    @ViewInject(R.id.fl_comment_satisfaction_panel)
    private FrameLayout fl_comment_satisfaction_panel;
    @ViewInject(R.id.v_delete_satisfaction)
    private View v_delete_satisfaction;

    @ViewInject(R.id.img_rename)
    View img_rename;
    @ViewInject(R.id.ll_more_add_pages)
    View ll_more_add_pages;
    @ViewInject(R.id.ll_more_pdf_preview)
    View ll_more_pdf_preview;
    @ViewInject(R.id.ll_more_save_to_local)
    View ll_more_save_to_local;
    @ViewInject(R.id.ll_more_location)
    View ll_more_location;
    @ViewInject(R.id.ll_anti_theft)
    ImageView ll_anti_theft;
    @ViewInject(R.id.ll_smudge)
    ImageView ll_smudge;
    @ViewInject(R.id.img_annotation)
    ImageView img_annotation;
    @ViewInject(R.id.img_pdf_set)
    ImageView img_pdf_set;

    @ViewInject(R.id.tv_message_satisfaction)
    TextView tv_message_satisfaction;

    @ViewInject(R.id.tv_message_unsatisfactory)
    TextView tv_message_unsatisfactory;

    @ViewInject(R.id.tv_open)
    TextView tv_open;

    @ViewInject(R.id.ll_to_pdf_altascanner)
    LinearLayout ll_to_pdf_altascanner;

    @ViewInject(R.id.ll_to_pdf_reader)
    LinearLayout ll_to_pdf_reader;

    @ViewInject(R.id.folderNameView)
    private TextView folderNameView;
    @ViewInject(R.id.fileNameView)
    TextView fileNameView;

    @ViewInject(R.id.ll_pdf_set)
    LinearLayout ll_pdf_set;

    /**
     * rl_banner is made visible only in the scanner build; fl_banner_container receives the AdView
     * once it loads, and lot_animation_banner is hidden at that moment.
     */
    @ViewInject(R.id.rl_banner)
    View rl_banner;
    @ViewInject(R.id.fl_banner_container)
    FrameLayout fl_banner_container;
    @ViewInject(R.id.lot_animation_banner)
    LottieAnimationView lot_animation_banner;

    @ViewInject(R.id.card_container)
    CardView card_container;
    @ViewInject(R.id.my_template)
    TemplateView my_template;

    ProgressDlg mProgressDlg;

    /**
     * 文件服务
     */
    private FileService fileService;

    /**
     * The PdfFile goes into a Bundle under the key "pdfFile", the same key initData reads and
     * onSaveInstanceState writes, so the three must keep the same key.
     */
    public static void navThis(Context mCtx,PdfFile pdfFile){
        Intent intent = new Intent();
        intent.setClass(mCtx, CreateSuccessActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("pdfFile",pdfFile);
        intent.putExtras(bundle);
        mCtx.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the saved PdfFile is both assigned and written back into the intent.
        // initData reads only the intent, and the extra was removed on the first resume, so
        // without the putExtra the restored screen would show no name, thumbnail or page images.
        if (savedInstanceState != null && savedInstanceState.getSerializable("pdfFile") != null) {
            Serializable savedPdfFile = savedInstanceState.getSerializable("pdfFile");
            pdfFile = (PdfFile) savedPdfFile;
            getIntent().putExtra("pdfFile", savedPdfFile);
        }
        // setContentView must run before initView, which sets listeners and text on the bound
        // views.
        setContentView(R.layout.mk_activity_create_success);

        initView();

        //延时弹出评价
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // This runs 500 ms after creation. The rate prompt appears only when SpUtils
                // reports no five-star rating and the stored count is exactly 0, 4, 9 or 19.
                // saveShareCount is called after every check, whether or not the dialog was shown.
                int shareCount = SpUtils.getShareCount();
                if (!SpUtils.getFiveStar()) {
                    if (shareCount == 0 || shareCount == 4 || shareCount == 9 || shareCount == 19) {
                        ViewUtils.showRateUs(mCtx, DialogRateUs.SOURCE_FROM_DONE_3);
                    }
                }
                SpUtils.saveShareCount();
            }
        }, 500);

    }

    @Override
    public void onResume() {
        super.onResume();
        // initData runs on every resume, not only after creation, but it reloads data only while
        // the intent still holds the "pdfFile" extra.
        initData();
    }

    @Override
    protected void onDestroy() {
        // The banner AdView made by loadOriginAdBanner is destroyed along with the activity.
        // adView stays null in builds that never request a banner, hence the check.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current PdfFile, including any name, path or password copied in by
        // onActivityResult, so that onCreate can restore it.
        if (pdfFile != null) {
            outState.putSerializable("pdfFile", pdfFile);
        }
    }

    @Override
    protected void initView() {

        FirebaseUtils.logEventScanner("FINISH_DISPLAY");


        super.initView();
        //文件Fileservice
        fileService = new FileService();
        //事件监听
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseUtils.logEventScanner("FINISH_HOME_TAP");
                onHome();
            }
        });

        openView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseUtils.logEventScanner("FINISH_DONE_TAP");
                // The done button goes to MainActivity, while the back arrow and the device back
                // key go to NewTabMainActivity through onHome; both finish this screen.
                MainActivity.navThis(mCtx);
                finish();
            }
        });

        //分享
        shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseUtils.logEventScanner("FINISH_SHARE_TAP");
                // A share tap records that the first-share guide has been seen and hides the guide
                // ring that initView plays while SpUtils.getIsFirstFinishShareGuider returns true.
                SpUtils.setIsNotFirstFinishShareGuider();
                lot_animation.setVisibility(View.INVISIBLE);
                //显示分享menu
                ViewUtils.showShareMenu(mCtx, getWindow().getDecorView(), pdfFile, mArrayDatas, new PopupShareMenu.IOnShareMenuCallback() {
                    @Override
                    public void onShareMenuClicked(PopupShareMenu.SHARE_MENU share_menu) {

                    }
                });
            }
        });

        img_rename.setOnClickListener(v -> {
            FirebaseUtils.logEventScanner("FINISH_RENAME_TAP");
            FileService fileService = new FileService();
            // onOk reads pdfFile.fileName back into the label, so the rename dialog is expected to
            // change the passed PdfFile object in place.
            fileService.showRenameWindow(mCtx, pdfFile, null, new BaseDialogView.IOnClickedCallback() {
                @Override
                public void onOk() {
                    fileNameView.setText(pdfFile.fileName);
                }

                @Override
                public void onCancel() {

                }
            });
        });

        tv_open.setOnClickListener(v -> {
            // The open-with button does nothing until initData has set pdfFile.
            if (pdfFile == null) {
                return;
            }
            FirebaseUtils.logEventScanner("FINISH_OPENWITH_TAP");

            // A PDF whose path is set and exists on disk opens at once. An empty path or a missing
            // file is first rebuilt from the page images, and the success callback checks the new
            // path again before opening it.
            if (!Utility.isNullOrEmpty(pdfFile.filePath)
                    && FileUtils.isFileExists(pdfFile.filePath)) {
                if (pdfFile == null
                        || !FileUtils.isFileExists(pdfFile.filePath)) {
                    Utility.toastMakeError(mCtx, getResources().getString(R.string.file_no_exist));
                    return;
                }

                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The viewer app gets a content URI from FileProvider with a read grant. The
                // authority is the package name plus ".provider", which must match the provider
                // the app declares.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setType("application/pdf");
                intent.setData(FileProvider.getUriForFile(mCtx, mCtx.getPackageName() + ".provider", new File(pdfFile.filePath)));
                startActivity(intent);
            } else {
                // recreatePdfFile writes the new path into pdfFile.filePath before it calls this
                // callback, so the existence check below sees the rebuilt file.
                recreatePdfFile(new EditShareActivity.IOnCreatePdfCallback() {
                    @Override
                    public void onCreateSuccess(String SzCreatePdfFilePathName) {
                        if (pdfFile == null
                                || !FileUtils.isFileExists(pdfFile.filePath)) {
                            Utility.toastMakeError(mCtx, getResources().getString(R.string.file_no_exist));
                            return;
                        }

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setType("application/pdf");
                        intent.setData(FileProvider.getUriForFile(mCtx, mCtx.getPackageName() + ".provider", new File(pdfFile.filePath)));
                        startActivity(intent);
                    }
                });
            }
        });



        ll_more_add_pages.setOnClickListener(view -> {
            FirebaseUtils.logEventScanner("FINISH_ADDPAGES_TAP");
            // Reopens the camera in "add" mode for the current PDF so that more pages can be
            // captured into it.
            CameraActivity.navThis(mCtx, "add", pdfFile, null);
        });

        ll_more_pdf_preview.setOnClickListener(view -> {
            FirebaseUtils.logEventScanner("FINISH_PDFPREVIEW_TAP");
            PDFViewActivity.navThis(mCtx, pdfFile, "");
        });

        ll_more_save_to_local.setOnClickListener(view -> {
            FirebaseUtils.logEventScanner("FINISH_SAVE2LOCAL_TAP");
            // Hands the current PDF and its page images to PdfUtils, which does the whole
            // save-to-local step.
            PdfUtils pdfUtils = PdfUtils.newInstance(mCtx, pdfFile, mArrayDatas);
            pdfUtils.saveToLocal();
        });

        ll_more_location.setOnClickListener(view -> {
            FirebaseUtils.logEventScanner("FINISH_LOCATION_TAP");
            if (pdfFile != null) {
                FileService fileService = new FileService();
                // The location window shows pdfFile.fileRelPath, and only when a PDF has been
                // loaded.
                fileService.showFilePathWindow(mCtx, pdfFile.fileRelPath);
            }
        });

        ll_anti_theft.setOnClickListener(view -> {
            FirebaseUtils.logEventScanner("FINISH_ANTITHEFT_TAP");
            // Opens the watermark screen with the current PDF and its pages. A result returned
            // with RQ_ANTI_THEFT makes onActivityResult reload the pages and rebuild the PDF.
            AntiWatermarkActivity.navThis(mCtx, "", pdfFile, mArrayDatas, false);
        });

        //抹涂
        ll_smudge.setOnClickListener(view -> {
            FirebaseUtils.logEventScanner("FINISH_SMUDGE_TAP");
            // The smudge and ink buttons share navDoodleActivity and differ only in the doodle
            // type constant they pass.
            navDoodleActivity(DoodleActivity.DOODLE_TYPE_DOODLE);
        });

        //画笔
        img_annotation.setOnClickListener(view -> {
            FirebaseUtils.logEventScanner("FINISH_INK_TAP");
            navDoodleActivity(DoodleActivity.DOODLE_TYPE_INNOTATE);
        });

        // img_pdf_set is optional in the layout. Without a loaded PDF the tap shows the
        // file-missing toast, and settings results come back under RQ_PDF_SETTING, where only the
        // password is copied.
        if (img_pdf_set != null) {
            img_pdf_set.setOnClickListener(view -> {
                if (pdfFile == null) {
                    Utility.toastMakeError(mCtx, getResources().getString(R.string.file_no_exist));
                    return;
                }
                FirebaseUtils.logEventScanner("FINISH_PDFSET_TAP");
                PdfSettingActivity.navThis(mCtx, pdfFile);
            });
        }

        ll_to_pdf_altascanner.setOnClickListener(view -> {
            FirebaseUtils.logEventScanner("FINISH_ALTASCANNER_TAP");
            // The cross-promotion button picks a URL-encoded referrer for the scanner or maker
            // build and appends it to the store link. navToMyAds opens that link only when the
            // target app is not installed.
            String szRef = PackageConfigUtils.isPackageScanner() ?
                    "utm_source%3Dpdfscanner2as%26utm_medium%3Dpdfscanner2as%26utm_term%3Dpdfscanner2as%26" +
                            "utm_content%3Dpdfscanner2as%26utm_campaign%3Dpdfscanner2as" : "utm_source%3Dpdfmaker2as%26utm_medium%3Dpdfmaker2as%26utm_term%3Dpdfmaker2as%26" +
                    "utm_content%3Dpdfmaker2as%26utm_campaign%3Dpdfmaker2as";

            navToMyAds("pdf.scanner.pdfscanner.scannerapp.scantopdf", "com.example.pdfmaker.activity.PageListActivity",
                    "https://play.google.com/store/apps/details?id=pdf.scanner.pdfscanner.scannerapp.scantopdf&referrer=" + szRef);
        });

        ll_to_pdf_reader.setOnClickListener(view -> {
            FirebaseUtils.logEventScanner("FINISH_PDFREADER_TAP");
            // This button follows the same pattern as the one above, with its own target package,
            // store link and per-build referrer.
            String szRef = PackageConfigUtils.isPackageScanner() ?
                    "utm_source%3Dpdfscanner2pdfreader%26utm_medium%3Dpdfscanner2pdfreader%26utm_term%3Dpdfscanner2pdfreader%26" +
                            "utm_content%3Dpdfscanner2pdfreader%26utm_campaign%3Dpdfscanner2pdfreader" : "utm_source%3Dpdfmaker2pdfreader%26utm_medium%3Dpdfmaker2pdfreader%26utm_term%3Dpdfmaker2pdfreader%26" +
                    "utm_content%3Dpdfmaker2pdfreader%26utm_campaign%3Dpdfmaker2pdfreader";

            navToMyAds("pdfreader.pdfviewer.officetool.pdfeditor", "com.github.barteksc.sample.PDFViewActivity",
                    "https://play.google.com/store/apps/details?id=pdfreader.pdfviewer.officetool.pdfeditor&referrer=" + szRef);
        });

        //根据配置参数，隐藏不需要显示的功能入口
        if (PackageConfigUtils.isPackageMaker()) {
            ((View) ll_more_add_pages.getParent().getParent()).setVisibility(View.GONE);
            ((View) ll_more_save_to_local.getParent().getParent()).setVisibility(View.GONE);

            ((View) ll_more_location.getParent().getParent()).setVisibility(View.VISIBLE);
        } else if (PackageConfigUtils.isPackageScanner()) {
            // In the scanner build the PDF settings row is shown if the layout has it. In the
            // maker build, above, the grandparent containers of the add-pages and save-to-local
            // entries are hidden and the location entry is shown, so that branch depends on that
            // exact view nesting.
            if (ll_pdf_set != null) {
                ll_pdf_set.setVisibility(View.VISIBLE);
            }
        }
        // The export banner animation starts only after all listeners and build-specific
        // visibility have been set up.
        showExportCompleteSuccess();

        //评价弹出页面的实例化
        tv_message_satisfaction.setText(String.format(getResources().getString(R.string.thanks_for_loving_,
                getResources().getString(R.string.app_name))));
        // Both rating-panel messages are built by inserting the app name into a format string
        // resource.
        tv_message_unsatisfactory.setText(String.format(getResources().getString(R.string.thanks_for_no_loving_,
                getResources().getString(R.string.app_name))));

        PackageConfigUtils.isPackageScanner();

        //界面动态效果显示
        if (SpUtils.getIsFirstFinishShareGuider()) {
            // The circular guide animation plays only until the first share tap clears the flag.
            lot_animation.setAnimation("lottie/guider_circle.json");
            lot_animation.playAnimation();
        }

        if (PackageConfigUtils.isPackageScanner()) {
            // Only the scanner build shows the banner row and requests an ad.
            rl_banner.setVisibility(View.VISIBLE);
            loadOriginAdBanner(mCtx, "");
        }

    }

    @Override
    protected void initData() {
        //结束其他Activity
        LauncherUtil.finishAcvivity();

        //传参数据
        Intent intent = getIntent();
        // This local pdfFile shadows the field, and the field is assigned only when the extra is
        // present. A later resume with no extra therefore leaves the current PDF and image list
        // unchanged.
        PdfFile pdfFile = (PdfFile) intent.getSerializableExtra("pdfFile");
        if (pdfFile != null) {
            //获取当前Pdf下的所有图片列表
            List<ImageFile> imageFiles = DBService.getInstance().getImageFileLists(pdfFile.id);
            // Images are appended, not replaced. Because the extra is removed right after this
            // load, the append happens once per intent, and after recreation the list starts empty
            // again.
            if (imageFiles != null) {
                mArrayDatas.addAll(imageFiles);
            }
            this.pdfFile = pdfFile;
            fileNameView.setText(pdfFile.fileName);

            //清除当前数据
            intent.removeExtra("pdfFile");

            //缩率图仅显示一张即可
            if (mArrayDatas.size() > 0) {
                // The thumbnail is the first page's view image, centre-cropped by Glide, and the
                // page count is the list size, so three images show "3". With no images, both
                // views keep their layout defaults.
                File firstFile = new File(mArrayDatas.get(0).getViewImagePath());
                Glide.with(mCtx).load(firstFile).centerCrop().into(thumbView);

                tv_page_number.setText(String.valueOf(mArrayDatas.size()));
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The back key is acted on when released. It is consumed and goes home just like the back
        // arrow, and every other key falls through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            FirebaseUtils.logEventScanner("DEVICE_BACK_FINISH_TAP");
            onHome();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // After a doodle or anti-theft edit, the list is replaced by a fresh database read
            // rather than appended to. The thumbnail is then reloaded, and the PDF is rebuilt
            // without a follow-up callback, which only updates pdfFile.filePath.
            if (requestCode == ConstValue.RQ_DOODLE || requestCode == ConstValue.RQ_ANTI_THEFT) {
                if (pdfFile != null) {
                    mArrayDatas = (ArrayList) DBService.getInstance().getImageFileLists(pdfFile.id);
                    if (mArrayDatas.size() > 0) {
                        File firstFile = new File(mArrayDatas.get(0).getViewImagePath());
                        Glide.with(mCtx).load(firstFile).centerCrop().into(thumbView);
                    }

                    recreatePdfFile(null);
                }
            } else if (requestCode == ConstValue.RQ_PDF_SETTING) {
                // A settings result copies only the password into the current PdfFile and leaves
                // every other field unchanged.
                if (data != null) {
                    PdfFile paramPdfFile = (PdfFile) data.getSerializableExtra("pdfFile");
                    if (pdfFile != null && paramPdfFile != null) {
                        pdfFile.password = paramPdfFile.password;
                    }
                }
            } else if (requestCode == ConstValue.RQ_PDF_PREVIEW) {
                // A non-empty "filePath" extra sends the user to the main tab screen and finishes
                // this one. The "pdfFile" extra is checked separately and copies its name and path
                // into the current PdfFile and the name label.
                if (data != null) {
                    if (!Utility.isNullOrEmpty(data.getStringExtra("filePath"))) {
                        NewTabMainActivity.navThis(mCtx);
                        finish();
                    }
                    if (data.hasExtra("pdfFile") && pdfFile != null) {
                        PdfFile paramPdfFile = (PdfFile) data.getSerializableExtra("pdfFile");
                        pdfFile.fileName = paramPdfFile.fileName;
                        pdfFile.filePath = paramPdfFile.filePath;
                        fileNameView.setText(paramPdfFile.fileName);
                    }
                }
            }
        }
        // The superclass sees every result after this screen's own handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * For an installed app, its launch intent is started in a new task with the VIEW action. Any
     * failure, including getLaunchIntentForPackage returning null, is caught and shows the
     * operation-failed toast. When the app is missing, the store link opens instead.
     */
    private void navToMyAds(String szPkg, String szClass, String szUri) {
        if (AppUtils.isAppInstalled(szPkg)) {
            try {
                Intent mIntent2 = getPackageManager().getLaunchIntentForPackage(szPkg);
                mIntent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                mIntent2.setAction(Intent.ACTION_VIEW);
                startActivity(mIntent2);
            } catch (Exception e) {
                Utility.toastMakeError(mCtx, getResources().getString(R.string.opera_fail));
            }
        } else {
            ViewUtils.openMarket(mCtx, szUri);
        }
    }

    /**
     * 打开抹涂界面
     *
     * @param nDoodleType 抹涂类型
     */
    private void navDoodleActivity(int nDoodleType) {
        // Paint is white with a unit size of 2, and edited images are saved into the doodle root
        // directory, since mSavePathIsDir is true. The result returns under RQ_DOODLE, and the
        // cast requires mCtx to be this activity.
        DoodleParams params = new DoodleParams();
        params.mSavePath = PathUtils.getImageDoodleRootPath();
        params.mPaintColor = Color.WHITE;
        params.mSavePathIsDir = true;
        params.mPaintUnitSize = 2.0F;
        params.mDoodleType = nDoodleType;


        DoodleActivity.startActivityForResult((Activity) mCtx, params, mArrayDatas, ConstValue.RQ_DOODLE);
    }

    /**
     * 重新生成pdf文件
     */
    private void recreatePdfFile(EditShareActivity.IOnCreatePdfCallback iOnCreatePdfCallback) {
        // Rebuilds the PDF from mArrayDatas and stores the new path in pdfFile.filePath before
        // forwarding it to the optional callback, which may be null. pdfFile must be set, so both
        // callers check it first.
        PdfUtils pdfUtils = PdfUtils.newInstance(mCtx, pdfFile, mArrayDatas);
        pdfUtils.handleImageAndCreatePdf(true, true, new EditShareActivity.IOnCreatePdfCallback() {
            @Override
            public void onCreateSuccess(String SzCreatePdfFilePathName) {
                pdfFile.filePath = SzCreatePdfFilePathName;
                if (iOnCreatePdfCallback != null) {
                    iOnCreatePdfCallback.onCreateSuccess(SzCreatePdfFilePathName);
                }
            }
        });
    }

    private void onHome(){
        // Goes to the main tab screen and closes this one. Both the back arrow and the device back
        // key use this route.
        NewTabMainActivity.navThis(mCtx);
        finish();
    }

    private void showExportCompleteSuccess() {
        // 160 dp becomes 480 px at density 3, for example. The banner starts 480 px above its
        // place and slides down over 500 ms, and fillAfter keeps it there when the animation ends.
        int nMargeTop = Utility.dip2px(this, 160f);
        Animation mMoveAnimation = new TranslateAnimation(0, 0, -nMargeTop, 0);
        mMoveAnimation.setDuration(500);
        mMoveAnimation.setFillEnabled(true);
        mMoveAnimation.setFillAfter(true);
        mMoveAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // When the slide-in ends, the Handler made inside this UI-thread block waits 2000
                // ms on the main looper and then starts the slide-out.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // clearAnimation drops the held slide-in transform before
                                // showMoveUp attaches its own animation to the same view.
                                rl_export_pdf_success.clearAnimation();
                                showMoveUp();
                            }
                        }, 2000);
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        rl_export_pdf_success.setAnimation(mMoveAnimation);
        mMoveAnimation.start();
    }

    private void showMoveUp() {
        // This reverses the slide-in: the banner moves from its place up by 160 dp over 300 ms. It
        // is then set to GONE so it takes no space and gets no touches, about 2.8 s after the
        // screen opened.
        int nMargeTop = Utility.dip2px(this, 160f);
        Animation mMoveAnimation = new TranslateAnimation(0, 0, 0, -nMargeTop);
        mMoveAnimation.setDuration(300);
        mMoveAnimation.setFillEnabled(true);
        mMoveAnimation.setFillAfter(true);
        mMoveAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                rl_export_pdf_success.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        rl_export_pdf_success.setAnimation(mMoveAnimation);
        mMoveAnimation.start();
    }


    private void setCommentOnClickListeners() {
        ll_unsatisfactory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PackageConfigUtils.isPackageScanner()) {
                    FirebaseUtils.logEventScanner("RATEBANNER_NOTGOOD_TAP");
                }
                fl_comment_unsatisfactory_panel.setVisibility(View.VISIBLE);
                showCommentUnsatisfactoryPanel();
            }
        });

        ll_joyful_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (PackageConfigUtils.isPackageScanner()) {
                    FirebaseUtils.logEventScanner("RATEBANNER_GOOD_TAP");
                }
                fl_comment_satisfaction_panel.setVisibility(View.VISIBLE);
                showCommentSatisfactionPanel();
            }
        });

        v_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (PackageConfigUtils.isPackageScanner()) {
                    FirebaseUtils.logEventScanner("RATEBANNER_EXIT_TAP");
                }
                closeCommentPanel();
            }
        });

        v_delete_unsatisfactory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (PackageConfigUtils.isPackageScanner()) {
                    if (fl_comment_unsatisfactory_panel.getVisibility() == View.VISIBLE) {
                        FirebaseUtils.logEventScanner("RATEBANNER_NO_EXIT_TAP");
                    } else if (fl_comment_satisfaction_panel.getVisibility() == View.VISIBLE) {
                        FirebaseUtils.logEventScanner("RATEBANNER_YES_EXIT_TAP");
                    } else {
                        FirebaseUtils.logEventScanner("RATEBANNER_NO_EXIT_TAP");
                    }
                }
                closeCommentUnsatisfactoryPanel();
            }
        });

        v_delete_satisfaction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (PackageConfigUtils.isPackageScanner()) {
                    FirebaseUtils.logEventScanner("RATEBANNER_YES_EXIT_TAP");
                }
                closeSatisfactionPanel();
            }
        });
    }

    private void showCommentSatisfactionPanel() {
        if (PackageConfigUtils.isPackageScanner()) {
            FirebaseUtils.logEventScanner("RATEBANNER_YES_DISPLAY");
        }
        Animation mMoveAnimation = AnimationUtils.loadAnimation(this, R.anim.in_from_bottom);
        mMoveAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                fl_comment_panel.setVisibility(View.GONE);
                if (PackageConfigUtils.isPackageScanner()) {
                    showRateUs();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        fl_comment_satisfaction_panel.setAnimation(mMoveAnimation);
        mMoveAnimation.start();
    }

    private void closeCommentPanel() {
        fl_comment_panel.clearAnimation();
        Animation mMoveAnimation = AnimationUtils.loadAnimation(this, R.anim.out_from_top);
        mMoveAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                fl_comment_panel.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        fl_comment_panel.setAnimation(mMoveAnimation);
        mMoveAnimation.start();
    }

    private void closeSatisfactionPanel() {
        fl_comment_satisfaction_panel.clearAnimation();
        Animation mMoveAnimation = AnimationUtils.loadAnimation(this, R.anim.out_from_top);
        mMoveAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                fl_comment_satisfaction_panel.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        fl_comment_satisfaction_panel.setAnimation(mMoveAnimation);
        mMoveAnimation.start();
    }

    private void showCommentUnsatisfactoryPanel() {
        if (PackageConfigUtils.isPackageScanner()) {
            FirebaseUtils.logEventScanner("RATEBANNER_NO_DISPLAY");
        }
        Animation mMoveAnimation = AnimationUtils.loadAnimation(this, R.anim.in_from_bottom);
        mMoveAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                fl_comment_panel.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        fl_comment_unsatisfactory_panel.setAnimation(mMoveAnimation);
        mMoveAnimation.start();
    }

    private void closeCommentUnsatisfactoryPanel() {
        fl_comment_unsatisfactory_panel.clearAnimation();
        Animation mMoveAnimation = AnimationUtils.loadAnimation(this, R.anim.out_from_top);
        mMoveAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                fl_comment_unsatisfactory_panel.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        fl_comment_unsatisfactory_panel.setAnimation(mMoveAnimation);
        mMoveAnimation.start();
    }

    private void showRateUs() {
        if (SpUtils.getShareCount() == 0) {//第一次进去
            FirebaseUtils.logEventScanner("POPUP_RATEFROMGOOD_DISPLAY");
            ViewUtils.showRateUs(mCtx, 2);
        }
        SpUtils.saveShareCount();
    }

    private void showNativeAds() {

        if (card_container == null) {
            return;
        }

        if (GoogleAdsUtils.getInstance().hasUnifiedNativeAds()) {
            card_container.setVisibility(View.VISIBLE);

            MediaView mediaView = my_template.findViewById(R.id.media_view);
            mediaView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
            UnifiedNativeAd nativeAd = GoogleAdsUtils.getInstance().getUnifiedNativeAd(true);
            my_template.setNativeAd(nativeAd);
            GoogleAdsUtils.getInstance().loadNextNativeAds(CreateSuccessActivity.this, true);
        } else {
            card_container.setVisibility(View.GONE);
        }
    }

    /**
     * Any earlier AdView is destroyed first, so each retry replaces the banner rather than
     * stacking another one. The new view takes its size from getAdSize and a light background
     * color before the request is sent.
     */
    public void loadOriginAdBanner(Context context, String namespace) {
        if (adView != null) {
            adView.destroy();
        }
        adView = new AdView(mCtx);
        adView.setAdUnitId(namespace);

        // 创建AdRequest广告请求对象
        AdRequest request = new AdRequest.Builder().build();
        // 获取AdSize对象
        AdSize adSize = getAdSize();
        // 设置AdView广告尺寸
        adView.setAdSize(adSize);

        //广告添加背景色
        adView.setBackgroundColor(Color.parseColor("#eef3f8"));

        // 加载广告
        adView.loadAd(request);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
            }

            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                // 失败后最多重试3次
                nOriginRetryTimes++;

                // The counter is incremented before this check, so failures one to three each
                // start another load and the fourth stops retrying. The counter is never reset, so
                // the limit covers the whole life of the activity.
                if (nOriginRetryTimes <= 3) {
                    if (3 == adError.getCode()) {
                        if ("".equals(namespace)) {
                            loadOriginAdBanner(context, "");
                        } else {
                            loadOriginAdBanner(context, "");
                        }
                    } else {
                        loadOriginAdBanner(context, namespace);
                    }
                }
            }

            @Override
            public void onAdLoaded() {
                // A loaded ad hides the loading animation and replaces whatever the container held
                // with the current AdView.
                lot_animation_banner.setVisibility(View.INVISIBLE);
                fl_banner_container.removeAllViews();
                fl_banner_container.addView(adView);
            }

            @Override
            public void onAdOpened() {
            }
        });
    }

    /**
     * This is the current banner. It is null until loadOriginAdBanner runs, is replaced on each
     * retry, and is destroyed in onDestroy.
     */
    AdView adView;
    /**
     * Counts failed banner loads across all retries, and onAdFailedToLoad compares it against the
     * limit of three.
     */
    int nOriginRetryTimes = 0;
}
