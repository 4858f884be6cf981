/*
 * Shows the pages of one PDF as a draggable grid and lets the user add, reorder, select, delete,
 * share and export them, storing the page list in the database. Data arrives through navThis's
 * extras and is read in initView, which either adopts the passed PdfFile or builds a new one, and
 * fills the static imageFileList. addEmptyPage makes that list end with an "add" placeholder tile,
 * so loops over real pages skip it with isAddMark() or stop at size()-1. Each page's selection
 * state lives in ImageFile.isChecked: 0 means normal mode, 1 means selectable but unchecked, and 2
 * means checked. savePdfFile writes the pages and the PdfFile record on resume and on exit. save
 * and createPdf build a real PDF through CreatePdf, whose callbacks come back to
 * onPDFCreationStarted and onPDFCreated.
 */
package com.example.pdfmaker.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.ZipUtils;
import com.bumptech.glide.Glide;
import com.example.pdfmaker.PdfApplication;
import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.edit.EditShareActivity;
import com.example.pdfmaker.activity.tools.PdfLongImageViewerActivity;
import com.example.pdfmaker.adapter.GalleryConfirmAdapter;
import com.example.pdfmaker.adapter.ImageFolderAdapter;
import com.example.pdfmaker.base.ProgressDlg;
import com.example.pdfmaker.common.BitmapUtils;
import com.example.pdfmaker.common.LauncherUtil;
import com.example.pdfmaker.common.StringUtil;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.service.FileService;
import com.example.pdfmaker.service.createpdf.interfaces.OnPDFCreatedInterface;
import com.example.pdfmaker.service.createpdf.model.ImageToPDFOptions;
import com.example.pdfmaker.service.createpdf.util.CreatePdf;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.GlobalSetting;
import com.example.pdfmaker.utils.MediaStoreUtils;
import com.example.pdfmaker.utils.PackageConfigUtils;
import com.example.pdfmaker.utils.PathUtils;
import com.example.pdfmaker.utils.PdfUtils;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.utils.ThreadPoolUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.view.BaseDialogView;
import com.example.pdfmaker.view.DialogRateUs;
import com.example.pdfmaker.view.DragGridView;
import com.example.pdfmaker.view.PopupPageListMore;
import com.example.pdfmaker.view.PopupShareMenu;
import com.example.pdfmaker.view.ViewUtils;
import com.example.pdfmaker.vo.ConstValue;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;
import com.lihang.ShadowLayout;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.xutils.common.util.DensityUtil;
import org.xutils.view.annotation.ViewInject;

public class PageListActivity extends BaseActivity implements OnPDFCreatedInterface {

    /**
     * Set to true only in initView, when no usable PdfFile was passed in and a fresh record is
     * created.
     */
    boolean mIsNewPdf = false;
    String mszFileName = "";
    String mszPassword = "";
    boolean mIsShowCheckStatus = false;

    /**
     * Keeps the in-memory pdfFile password in step with password changes made elsewhere. It acts
     * only when the broadcast's PdfFile has the same id as the one shown here. onCreate registers
     * it as not exported, and onDestroy unregisters it.
     */
    BroadcastReceiver mBroadcastRecv = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ACTION_UPDATE_PDF_PASSWORD".equals(action)) {
                if(pdfFile != null) {
                    // Assumes the sender always attaches a "pdfFile" extra. If it is absent, the
                    // id comparison below would throw a NullPointerException.
                    PdfFile pdf = (PdfFile) intent.getSerializableExtra("pdfFile");
                    if(pdf.id.equals(pdfFile.id)) {
                        pdfFile.password = pdf.password;
                    }
                }
            }
        }
    };

    /**
     * Full entry point that every shorter overload delegates to. The activity is started inside
     * onAdsBefore, so the launch waits for the full-screen ad helper to call back. If the helper
     * only calls onNoShowAds or onAdsAfter, nothing is opened from here. The image list and
     * PdfFile travel as Serializable extras, which initView reads back under the same keys.
     */
    public static void navThis(Context context, String szFrom, String szPassword, PdfFile pdfFile, ArrayList<ImageFile> imageFileList, boolean bShowCheckStatus, String szFileName) {

        ViewUtils.showFullAdsAndNav(context, true, new ViewUtils.IOnAdsBeforeCallback() {
            @Override
            public void onAdsBefore() {
                Intent intent = new Intent();
                intent.setClass(context, PageListActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("arrayImages", imageFileList);
                bundle.putSerializable("pdfFile", pdfFile);
                bundle.putString("from", szFrom);
                bundle.putString("fileName", szFileName);
                bundle.putBoolean("showCheckStatus", bShowCheckStatus);
                bundle.putString("password", szPassword);
                intent.putExtras(bundle);
                context.startActivity(intent);
            }

            @Override
            public void onAdsAfter() {
            }

            @Override
            public void onNoShowAds() {

            }
        });
    }

    /**
     * Opens the page list in normal mode, with no preset file name.
     */
    public static void navThis(Context context, String szFrom, String szPassword, PdfFile pdfFile, ArrayList<ImageFile> imageFileList) {
        navThis(context, szFrom, szPassword, pdfFile, imageFileList, false, "");
    }

    /**
     * Same as above, but with an empty password.
     */
    public static void navThis(Context context, String szFrom, PdfFile pdfFile, ArrayList<ImageFile> imageFileList) {
        navThis(context, szFrom, "", pdfFile, imageFileList, false, "");
    }

    /**
     * Passes a file name that initView uses to seed the default name of a new PdfFile.
     */
    public static void navThis(Context context, String szFrom, PdfFile pdfFile, ArrayList<ImageFile> imageFileList,String szFileName) {
        navThis(context, szFrom, "", pdfFile, imageFileList, false, szFileName);
    }


    @ViewInject(R.id.convertView)
    private ShadowLayout convertView;

    @ViewInject(R.id.backView)
    private ImageView backView;

    @ViewInject(R.id.toolbarView)
    private RelativeLayout toolbarView;

    @ViewInject(R.id.folderView)
    TextView folderView;

    @ViewInject(R.id.orderView)
    private ImageView orderView;

    @ViewInject(R.id.selectView)
    private ImageView selectView;

    @ViewInject(R.id.importView)
    private RelativeLayout importView;

    @ViewInject(R.id.galleryView)
    private DragGridView galleryView;

    @ViewInject(R.id.convertTextView)
    private TextView convertTextView;

    @ViewInject(R.id.ll_edt_save)
    LinearLayout ll_edt_save;

    @ViewInject(R.id.tv_finish)
    TextView tv_finish;

    /**
     * Assigned nowhere in this class. The grid is driven by galleryAdapter instead.
     */
    private ImageFolderAdapter imageFolderAdapter;
    GalleryConfirmAdapter galleryAdapter;
    private String mHomePath;
    private ImageToPDFOptions mPdfOptions;

    private Dialog window = null;

    /**
     * Paths of the real pages, refilled by save for the PDF builder. onPDFCreated reads it back
     * for the thumbnail and page count, and resetValues clears it.
     */
    private ArrayList<String> mImagesUri = new ArrayList<>();

    /**
     * Only reset to false in onResume. This class never reads it.
     */
    boolean bShared = false;

    /**
     * Static, so the current page list is shared across instances and reachable from other classes
     * without passing it. initView replaces it on every start, and it is also the list
     * galleryAdapter renders. Because the adapter holds this list, it must be changed in place
     * rather than reassigned, followed by notifyDataSetChanged.
     */
    public static List<ImageFile> imageFileList;

    /**
     * Holds the folder the user came from when the passed PdfFile had type "folder". In that case
     * the new document gets the folder's id as its pid.
     */
    private PdfFile mPdfFolder;

    @ViewInject(R.id.img_pdf)
    View img_pdf;

    @ViewInject(R.id.img_more)
    View img_more;


    @ViewInject(R.id.img_share)
    View img_share;

    @ViewInject(R.id.tv_convert_pdf)
    TextView tv_convert_pdf;

    @ViewInject(R.id.rl_convert_pdf)
    View rl_convert_pdf;

    @ViewInject(R.id.sl_camera)
    View sl_camera;

    @ViewInject(R.id.ll_convert_container)
    LinearLayout ll_convert_container;

    @ViewInject(R.id.ll_checked_all)
    LinearLayout ll_checked_all;

    @ViewInject(R.id.ll_bottom_normal_container)
    LinearLayout ll_bottom_normal_container;

    @ViewInject(R.id.ll_bottom_selected_container)
    LinearLayout ll_bottom_selected_container;

    @ViewInject(R.id.ll_delete)
    LinearLayout ll_delete;

    @ViewInject(R.id.ll_save_gallery)
    LinearLayout ll_save_gallery;

    @ViewInject(R.id.ll_share_selected)
    LinearLayout ll_share_selected;

    @ViewInject(R.id.ll_add)
    LinearLayout ll_add;

    @ViewInject(R.id.ll_edt_pdf)
    LinearLayout ll_edt_pdf;

    @ViewInject(R.id.ll_share)
    LinearLayout ll_share;


    LottieAnimationView lot_animation;
    /**
     * The document being edited. After initView it is never null, because a new record is created
     * when none or only a folder was passed.
     */
    PdfFile pdfFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Analytics note: when the screen was reached from a camera tap, a persisted counter goes
        // up. On exactly the third time, the rate or feedback prompt is posted after 400 ms, which
        // gives the layout time to appear first. The flag is then cleared so the same tap is not
        // counted again on a later page-list start.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page_list);
        initView();

        if (GlobalSetting.isCameraTap) {
            SpUtils.saveCameraToPageListCount();
            if (SpUtils.getCameraToPageListCount() == 3) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ViewUtils.showRateUsFeedback(mCtx,3);
                    }
                }, 400);
            }
            GlobalSetting.isCameraTap = false;
        }

        lot_animation = findViewById(R.id.lot_animation);
        // The guide animation plays only until the convert button is first tapped. That tap sets
        // the "not first" flag and hides this view.
        if (SpUtils.getIsFirstPageListNextGuider()) {
            lot_animation.setAnimation("lottie/guider_circle.json");
            lot_animation.playAnimation();
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_UPDATE_PDF_PASSWORD");
        ContextCompat.registerReceiver(mCtx, mBroadcastRecv, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Picks up a rename made on another screen by reloading the record by id. Only the name is
        // copied back, and nothing changes if the record is not stored yet.
        PdfFile pdf = DBService.getInstance().queryPdfById(pdfFile.id);
        if (pdf != null) {
            pdfFile.fileName = pdf.fileName;
            folderView.setText(pdf.fileName);
        }

        // Saves on every resume, so edits made in page editors or after sorting reach the
        // database. It does nothing while only the placeholder tile exists.
        savePdfFile();

        if (galleryAdapter != null) {
            galleryAdapter.notifyDataSetChanged();
        }

        // After returning from the add-pages flow, scrolls to the last page that existed before
        // the add. openGallery stored the page count in currentCount. For example, 4 pages plus
        // the tile gives currentCount 4, so index 3 is shown. The 300 ms delay lets the grid lay
        // out the new items first.
        if (!Utility.isNullOrEmpty(mszFrom)) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    galleryView.smoothScrollToPosition(GlobalSetting.currentCount - 1);
                    galleryView.setSelection(GlobalSetting.currentCount - 1);
                }
            }, 300);
        }

        // Glide requires memory clearing on the main thread and disk-cache clearing off it, hence
        // the split. This keeps edited images that reuse a path from showing stale cached bitmaps.
        Glide.get(mCtx).clearMemory();
        ThreadPoolUtils.THREADPOOL.execute(new Runnable() {
            @Override
            public void run() {
                Glide.get(mCtx).clearDiskCache();
            }
        });

        bShared = false;

        // Pages that thread_sharedOrOpen produces from a shared or opened file are put at the
        // front of the list. Inserting at 0 leaves the placeholder tile last, and the result is
        // saved straight away.
        thread_sharedOrOpen(this, new IOnSharedOpenCallback() {
            @Override
            public void onComplete(ArrayList<ImageFile> arrayList) {
                if(imageFileList!=null) {
                    imageFileList.addAll(0, arrayList);
                    galleryAdapter.notifyDataSetChanged();
                    savePdfFile();
                }

            }

            @Override
            public void onError() {
                Utility.toastMakeError(mCtx, getResources().getString(R.string.oper_err));
            }

        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mBroadcastRecv);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent() calls see it. The page list itself is not
        // reloaded here, because initView runs only from onCreate.
        this.setIntent(intent);
    }

    @Override
    protected void initView() {
        // Extras are read into fields first because later steps depend on them: the folder check,
        // the naming of a new file and the initial select mode. A missing image list becomes an
        // empty list, so every later loop can assume it is non-null.
        pdfFile = (PdfFile) getIntent().getSerializableExtra("pdfFile");
        imageFileList = (List<ImageFile>) getIntent().getSerializableExtra("arrayImages");
        mszFrom = getIntent().getStringExtra("from");
        mIsShowCheckStatus = getIntent().getBooleanExtra("showCheckStatus", false);
        mszFileName = getIntent().getStringExtra("fileName");
        mszPassword = getIntent().getStringExtra("password");
        if (imageFileList == null) {
            imageFileList = new ArrayList<>();
        }

        // The two drawable instances are kept in fields because the select-all toggle compares
        // selectView's current drawable against them by identity.
        mDrawableOn = getDrawable(R.mipmap.ic_checked);
        mDrawableOff = getDrawable(R.mipmap.ic_checkbox_normal);

        Bundle bundle = new Bundle();
        bundle.putInt("num", imageFileList.size());
        FirebaseUtils.logEventScanner("PAGELIST_DISPLAY", bundle);

        String pid = "";
        // A folder is not a document. Its id becomes the parent id of a new document, and the
        // original extra is kept as mPdfFolder.
        if (pdfFile != null && "folder".equals(pdfFile.type)) {
            pid = pdfFile.id;
            pdfFile = null;
            mPdfFolder = (PdfFile) getIntent().getSerializableExtra("pdfFile");
        }

        if (pdfFile == null) {
            mIsNewPdf = true;
            pdfFile = new PdfFile();
            pdfFile.pid = pid;
            pdfFile.id = Utility.getGUID();
            pdfFile.password = mszPassword;
            // A new document gets a generated GUID id and the password passed in. Its name comes
            // from PdfFile's default-name helper, which is seeded with the caller's file name when
            // one was given.
            if (Utility.isNullOrEmpty(mszFileName)) {
                pdfFile.fileName = PdfFile.getDefaultFileName();
            } else {
                pdfFile.fileName = PdfFile.getDefaultFileName(mszFileName);
            }
        }
        // folderView is first used only after super.initView() runs.
        super.initView();
        folderView.setText(pdfFile.fileName);

        // A document that already has a stored file path shows the save label instead of the
        // convert label.
        if (pdfFile != null && tv_convert_pdf != null && !Utility.isNullOrEmpty(pdfFile.filePath)) {
            tv_convert_pdf.setText(R.string.save_pdf);
        }
        LauncherUtil.addAcvivity(this);
        backView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Back has two roles. In select mode it only leaves select mode: every page
                // returns to state 0, the normal toolbar and bottom bar come back, the bottom
                // container goes back to 90 dp and dragging is turned off. Otherwise it saves the
                // pages, opens the main tab screen and closes this one.
                if (ll_bottom_selected_container.getVisibility() == View.VISIBLE) {
                    FirebaseUtils.logEventScanner("PAGELISTEDIT_EXIT_TAP");
                    for (ImageFile item : imageFileList) {
                        item.isChecked = 0;
                    }
                    galleryAdapter.notifyDataSetChanged();
                    ll_checked_all.setVisibility(View.GONE);
                    img_pdf.setVisibility(View.VISIBLE);

                    img_more.setVisibility(View.VISIBLE);

                    img_share.setVisibility(View.VISIBLE);
                    sl_camera.setVisibility(View.VISIBLE);
                    if (rl_convert_pdf != null) {
                        rl_convert_pdf.setVisibility(View.VISIBLE);
                    }
                    ll_bottom_selected_container.setVisibility(View.GONE);
                    ll_bottom_normal_container.setVisibility(View.VISIBLE);
                    // The height is changed on the existing LayoutParams object without calling
                    // setLayoutParams or requestLayout. It takes effect on the next layout pass.
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ll_convert_container.getLayoutParams();
                    layoutParams.height = Utility.dip2px(mCtx, 90);
                    galleryView.setDrag(false);
                } else {
                    FirebaseUtils.logEventScanner("PAGELIST_EXIT_TAP");
                    savePdfFile();
                    NewTabMainActivity.navThis(mCtx);
                    finish();
                }
            }
        });

        if (rl_convert_pdf != null) {
            rl_convert_pdf.setOnClickListener(v -> {
                SpUtils.setIsNotFirstPageListNextGuider();
                lot_animation.setVisibility(View.INVISIBLE);
                FirebaseUtils.logEventScanner("PAGELIST_CONVERT2PDF_TAP");
                // The maker variant first shows a convert menu, and saves locally only after onOk.
                // It refreshes the title because that menu can rename pdfFile. Other variants save
                // straight away.
                if (PackageConfigUtils.isPackageMaker()) {
                    ViewUtils.showConvertMenu(mCtx, getWindow().getDecorView(), pdfFile, new BaseDialogView.IOnClickedCallback() {
                        @Override
                        public void onOk() {
                            folderView.setText(pdfFile.fileName);
                            PdfUtils.newInstance(mCtx, pdfFile, imageFileList).saveToLocal();
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                } else {
                    PdfUtils.newInstance(mCtx, pdfFile, imageFileList).saveToLocal();
                }
            });
        }

        // Both variants open the same add flow and differ only in the analytics event they log.
        sl_camera.setOnClickListener(v -> {
            if (PackageConfigUtils.isPackageScanner()) {
                FirebaseUtils.logEventScanner("PAGELIST_CAMERA_TAP");
            } else if (PackageConfigUtils.isPackageMaker()) {
                FirebaseUtils.logEventScanner("PAGELIST_ADD_TAP");
            }
            openGallery();
        });


        // The scanner variant opens the PDF preview and share screen. The maker variant opens a
        // rename dialog that changes pdfFile in place, then refreshes the title.
        img_pdf.setOnClickListener(v -> {
            if (PackageConfigUtils.isPackageScanner()) {
                FirebaseUtils.logEventScanner("PAGELIST_PDFPREVIEW _TAP");
                EditShareActivity.navThis(mCtx, imageFileList, pdfFile);
            } else if (PackageConfigUtils.isPackageMaker()) {
                FileService fileService = new FileService();
                fileService.showRenameWindow(mCtx, pdfFile, null, new BaseDialogView.IOnClickedCallback() {
                    @Override
                    public void onOk() {
                        folderView.setText(pdfFile.fileName);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        });

        img_share.setOnClickListener(v -> {
            if (PackageConfigUtils.isPackageScanner()) {
                FirebaseUtils.logEventScanner("PAGELIST_SHARE_TAP");
                ViewUtils.showShareMenu(mCtx, getWindow().getDecorView(), pdfFile, imageFileList, new PopupShareMenu.IOnShareMenuCallback() {
                    @Override
                    public void onShareMenuClicked(PopupShareMenu.SHARE_MENU shareMenu) {

                    }
                });
            } else if (PackageConfigUtils.isPackageMaker()) {
                // The sort screen receives only real pages. Its result comes back through
                // onActivityResult with RQ_SORT, where the placeholder is added again.
                FirebaseUtils.logEventScanner("PAGELIST_SORT_TAP");
                ArrayList<ImageFile> items = new ArrayList<>();
                for (ImageFile item : imageFileList) {
                    if (item.isAddMark()) continue;
                    items.add(item);
                }
                CreateOrderActivity.navThis(mCtx, pdfFile, items);
            }
        });

        img_more.setOnClickListener(v -> {
            FirebaseUtils.logEventScanner("PAGELIST_MORE_TAP");
            // Rename refreshes the title from the already-renamed pdfFile. Select enters select
            // mode. Sort opens the reorder screen with real pages only, as the share button does
            // in the maker variant.
            ViewUtils.showPageListMore(mCtx, getWindow().getDecorView(), pdfFile, new PopupPageListMore.IOnPopupPageListMoreCallback() {
                @Override
                public void onClicked(PopupPageListMore.MENU_TYPE type) {
                    if (type == PopupPageListMore.MENU_TYPE.MENU_TYPE_RENAME) {
                        folderView.setText(pdfFile.fileName);
                    } else if (type == PopupPageListMore.MENU_TYPE.MENU_TYPE_SELECT) {
                        showCheckStatus();
                        galleryAdapter.notifyDataSetChanged();
                    } else if (type == PopupPageListMore.MENU_TYPE.MENU_TYPE_SORT) {
                        ArrayList<ImageFile> items = new ArrayList<>();
                        for (ImageFile item : imageFileList) {
                            if (item.isAddMark()) continue;
                            items.add(item);
                        }
                        CreateOrderActivity.navThis(mCtx, pdfFile, items);
                    }
                }
            });
        });

        ll_checked_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseUtils.logEventScanner("PAGELISTEDIT_ALL_TAP");
                // Toggles select-all by comparing drawables. If the icon shows "on", every real
                // page is unchecked (state 1) and the icon turns off. Otherwise every real page is
                // checked (state 2) and the icon turns on. The placeholder tile is skipped both
                // ways.
                if (selectView.getDrawable() == mDrawableOn) {
                    selectView.setImageDrawable(mDrawableOff);

                    for (ImageFile item : imageFileList) {
                        if (item.isAddMark()) continue;
                        item.isChecked = 1;
                    }
                } else {
                    selectView.setImageDrawable(mDrawableOn);
                    for (ImageFile item : imageFileList) {
                        if (item.isAddMark()) continue;
                        item.isChecked = 2;
                    }
                }

                galleryAdapter.notifyDataSetChanged();
            }
        });

        // Renaming by tapping the title is offered only in the scanner variant. In other variants
        // the tap does nothing.
        folderView.setOnClickListener(v -> {
            if (PackageConfigUtils.isPackageScanner()) {
                FirebaseUtils.logEvent("PAGELIST_FILENAME_TAP");
                FileService fileService = new FileService();
                fileService.showRenameWindow(mCtx, pdfFile, null, new BaseDialogView.IOnClickedCallback() {
                    @Override
                    public void onOk() {
                        folderView.setText(pdfFile.fileName);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        });

        // The rate prompt is shown on PdfApplication.mActivityCurrent after 100 ms because this
        // activity is finishing. By then the main screen started here should be the current
        // activity. The prompt appears only while the share counter is still 0, and the counter
        // goes up on every save tap.
        ll_edt_save.setOnClickListener(v -> {
            FirebaseUtils.logEvent("PAGELIST_SAVE_TAP");
            finish();
            NewTabMainActivity.navThis(mCtx);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (SpUtils.getShareCount() == 0) {
                        ViewUtils.showRateUs(PdfApplication.mActivityCurrent, DialogRateUs.SOURCE_FROM_PAGELIST_1);
                    }
                    SpUtils.saveShareCount();
                }
            }, 100);
        });

        ll_delete.setOnClickListener(v -> {
            // Delete needs at least one page in state 2. Otherwise it only shows an error toast.
            boolean hasChecked = false;
            for (ImageFile item : imageFileList) {
                if (item.isChecked == 2) {
                    hasChecked = true;
                    break;
                }
            }
            if (!hasChecked) {
                Utility.toastMakeError(mCtx, getResources().getString(R.string.no_files_selected));
                return;
            }
            FirebaseUtils.logEventScanner("PAGELISTEDIT_DELETE_TAP");
            ViewUtils.showDeleteOnePage(mCtx, mCtx.getResources().getString(R.string.delete_the_page), new BaseDialogView.IOnClickedCallback() {
                @Override
                public void onOk() {
                    // Iterates over a copy because removing from imageFileList while iterating it
                    // directly would throw ConcurrentModificationException. Each removed page is
                    // also deleted from the database by id.
                    ArrayList<ImageFile> items = new ArrayList<>(imageFileList);
                    for (ImageFile item : items) {
                        if (item.isChecked == 2) {
                            imageFileList.remove(item);
                            DBService.getInstance().deleteImageFile(item.id);
                        }
                    }
                    galleryAdapter.notifyDataSetChanged();
                }

                @Override
                public void onCancel() {

                }
            });
        });

        ll_save_gallery.setOnClickListener(v -> {
            FirebaseUtils.logEventScanner("PAGELISTEDIT_SAVE2GALLERY_TAP");
            // Saving to the gallery needs write-storage permission. If it is not granted, the
            // request code routes the result to the SAVE_TO_GALLERY case in
            // onRequestPermissionsResult.
            if (ActivityCompat.checkSelfPermission(mCtx, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(PageListActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE_SAVE_TO_GALLERY);
            } else {
                saveToGallery();
            }
        });

        ll_share_selected.setOnClickListener(v -> {
            FirebaseUtils.logEventScanner("PAGELISTEDIT_SHARE_TAP");
            // Shares the checked pages. If none are checked it falls back to every real page, so
            // the share screen always gets the whole document rather than an empty list.
            ArrayList<ImageFile> items = new ArrayList<>();
            for (ImageFile item : imageFileList) {
                if (item.isChecked == 2) {
                    items.add(item);
                }
            }
            if (items.size() == 0) {
                for (ImageFile item : imageFileList) {
                    if (item.isAddMark()) continue;
                    items.add(item);
                }
            }
            EditShareActivity.navThis(mCtx, items, pdfFile);
        });

        galleryView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (imageFileList == null) {
                    return;
                }
                ImageFile item = imageFileList.get(position);

                // The add tile is recognised by its cameraView being visible, not by its position,
                // and tapping it opens the add flow.
                RelativeLayout cameraView = view.findViewById(R.id.cameraView);
                if (cameraView.getVisibility() == View.VISIBLE) {
                    if (PackageConfigUtils.isPackageMaker()) {
                        FirebaseUtils.logEventScanner("PAGELIST_ADDNEWPAGES_TAP");
                    }
                    openGallery();
                } else {
                    // In select mode (state above 0), a tap switches the page between 1 and 2.
                    // Unchecking any page turns the select-all icon off at once. The icon turns on
                    // again only when no real page is left in state 1. Example: with 3 pages,
                    // checking the last unchecked one makes the loop find no state 1, so the icon
                    // shows "on".
                    if (item.isChecked > 0) {
                        FirebaseUtils.logEventScanner("PAGELISTEDIT_IMAGE_TAP");
                        if (item.isChecked == 2) {
                            item.isChecked = 1;
                            selectView.setImageDrawable(mDrawableOff);
                        } else {
                            item.isChecked = 2;
                        }

                        boolean isCheckedAll = true;
                        for (ImageFile checkItem : imageFileList) {
                            if (checkItem.isAddMark()) continue;
                            if (checkItem.isChecked == 1) {
                                isCheckedAll = false;
                                break;
                            }
                        }
                        if (isCheckedAll) {
                            selectView.setImageDrawable(mDrawableOn);
                        }
                        galleryAdapter.notifyDataSetChanged();
                    } else {
                        FirebaseUtils.logEventScanner("PAGELIST_IMAGE_TAP");
                        // In normal mode a tap opens the multi-page editor at the tapped position,
                        // with the whole list including the placeholder.
                        MulEditPageActivity.navThis(mCtx, "", pdfFile, (ArrayList<ImageFile>) imageFileList, true, position, 2);
                    }
                }
            }
        });
        galleryView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Long-press always turns dragging on. If select mode is already showing it
                // returns false, so the press is not consumed. Otherwise it enters select mode and
                // checks the pressed page.
                galleryView.setDrag(true);
                if (ll_checked_all.getVisibility() == View.VISIBLE) {
                    return false;
                }
                FirebaseUtils.logEventScanner("PAGELISTEDIT_DISPLAY");
                showCheckStatus();
                ImageFile item = imageFileList.get(position);
                item.isChecked = 2;
                galleryAdapter.notifyDataSetChanged();

                return true;
            }
        });

        galleryView.setOnItemChangeListener(new DragGridView.OnItemChangeListener() {
            @Override
            public void onChange(int start, int end) {
                // Moves the dragged item from start to end by bubbling it one slot at a time,
                // which shifts the items in between by one. Example: [A,B,C,D] with start 1 and
                // end 3 becomes [A,C,B,D] and then [A,C,D,B]. The final set puts B at index 3,
                // where the swaps already left it.
                ImageFile temp = imageFileList.get(start);
                if (start < end) {
                    for (int i = start; i < end; i++) {
                        Collections.swap(imageFileList, i, i + 1);
                    }
                } else if (start > end) {
                    for (int i = start; i > end; i--) {
                        Collections.swap(imageFileList, i, i - 1);
                    }
                }
                imageFileList.set(end, temp);
                galleryAdapter.notifyDataSetChanged();
            }
        });

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs more than one entry, meaning at least one real page besides the add tile.
                // Otherwise it shows a tip instead of opening the share screen.
                if (imageFileList == null || imageFileList.size() <= 1) {
                    Toast.makeText(PageListActivity.this, R.string.tip12, Toast.LENGTH_SHORT).show();
                    return;
                }
                EditShareActivity.navThis(mCtx, imageFileList, pdfFile);
            }
        });

        ll_add.setOnClickListener(v -> openGallery());

        ll_edt_pdf.setOnClickListener(v -> {
            FirebaseUtils.logEvent("PAGELIST_EDITPDF_TAP");
            EditShareActivity.navThis(mCtx, imageFileList, pdfFile);
        });

        ll_share.setOnClickListener(v -> {
            FirebaseUtils.logEvent("PAGELIST_EXPORT_TAP");
            ViewUtils.showShareMenu(mCtx, getWindow().getDecorView(), pdfFile, imageFileList, onShareMenuCallback());
        });

        // Created before initData, because initData calls resetValues, which writes into these
        // options.
        mPdfOptions = new ImageToPDFOptions();

        // A caller can open the screen straight into select mode through the showCheckStatus
        // extra.
        if (mIsShowCheckStatus) {
            showCheckStatus();
        }

        initData();
    }

    @Override
    protected void initData() {
        // The placeholder tile is added before the adapter is built, so the first render already
        // ends with the add tile.
        addEmptyPage();

        resetValues();

        galleryAdapter = new GalleryConfirmAdapter(this, imageFileList);
        galleryView.setAdapter(galleryAdapter);


        // Once the list lives in the static field and the adapter, the large serialized extras are
        // removed from this activity's intent. Later getIntent() reads then no longer see them.
        getIntent().removeExtra("arrayImages");
        getIntent().removeExtra("pdfFile");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Request 100 is treated as a return from the all-files-access settings screen. On
            // Android 11 and above, if access is now granted, the import screen opens in "add"
            // mode for this document. Otherwise a tip is shown.
            if (requestCode == 100) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { //Android 11以上的机型
                    if (Environment.isExternalStorageManager()) {
                        Intent intent = new Intent(this, ImportActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("pdfFile", pdfFile);

                        intent.putExtras(bundle);
                        intent.putExtra("from", "add");
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, R.string.tip29, Toast.LENGTH_SHORT).show();
                    }

                }
            } else if (requestCode == ConstValue.RQ_SELECTED_IMAGE) {// add probably multiple images
                ArrayList<ImageFile> arrayList = (ArrayList<ImageFile>) data.getSerializableExtra("arrayImages");

                // New images are inserted at size()-1, just before the add tile, so the
                // placeholder stays last. For example, with 3 pages and the tile (size 4), new
                // items start at index 3.
                imageFileList.addAll(imageFileList.size() - 1, arrayList);

                galleryAdapter.notifyDataSetChanged();
            } else if (requestCode == ConstValue.RQ_SORT) {
                // The sort screen returns the reordered pages without the placeholder. Their
                // states are reset to 0, they replace the list in place (the adapter holds the
                // same object), and the tile is appended again.
                ArrayList<ImageFile> arrayList = (ArrayList<ImageFile>) data.getSerializableExtra("arrayImages");
                for (ImageFile item : arrayList) {
                    item.isChecked = 0;
                }
                imageFileList.clear();
                imageFileList.addAll(arrayList);
                addEmptyPage();
                galleryAdapter.notifyDataSetChanged();
            }
        }

        // Checked for any result code. The first return from sharing shows the rate prompt, and
        // every return increments the share counter.
        if (requestCode == ConstValue.RQ_SHARE) {
            if (SpUtils.getShareCount() == 0) {
                ViewUtils.showRateUs(mCtx,DialogRateUs.SOURCE_FROM_SHARE_4);
            }
            SpUtils.saveShareCount();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE: //startpic
            {
                // After the add-flow permission request, the camera screen opens in "add" mode
                // only when the first requested permission was granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    CameraActivity.navThis(mCtx,"add",pdfFile,null);

                } else {

                    Toast.makeText(this, R.string.tip29, Toast.LENGTH_SHORT).show();
                }
            }
            break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_SAVE_TO_GALLERY:
            {
                saveToGallery();
            }
            break;
        }
    }

    @Override
    public void onBackPressed() {
        // Routes the system back key through the same handler as the toolbar back button. Back
        // therefore leaves select mode first and only exits the screen on a second press.
        backView.performClick();
        logDeviceBack();
    }

    /**
     * Builds the placeholder tile, recognised by imagePath "add". Callers append it last, and it
     * is never stored as a page because savePdfFile and save skip it.
     */
    private void addEmptyPage() {
        ImageFile imageFile = new ImageFile();
        imageFile.imagePath = "add";
        imageFileList.add(imageFile);
    }

    private PopupShareMenu.IOnShareMenuCallback onShareMenuCallback() {
        return new PopupShareMenu.IOnShareMenuCallback() {
            @Override
            public void onShareMenuClicked(PopupShareMenu.SHARE_MENU shareMenu) {
                switch (shareMenu) {
                    // PDF opens the preview and share screen. IMAGE builds one long image from the
                    // pages. MUL_IMAGE shares the real page images as separate files or as one
                    // zip.
                    case SHARE_MENU_PDF:
                        EditShareActivity.navThis(mCtx, imageFileList, pdfFile);
                        break;
                    case SHARE_MENU_IMAGE:
                        PdfLongImageViewerActivity.navThis(mCtx, "pdfToLongImage", pdfFile, imageFileList);
                        break;
                    case SHARE_MENU_MUL_IMAGE:
                        ArrayList<String> arrayPaths = new ArrayList<>();
                        for (ImageFile imageFile : imageFileList) {
                            if (imageFile.isAddMark()) continue;
                            arrayPaths.add(imageFile.imagePath);
                        }
                        // The size includes the add tile. For example, 10 entries mean 9 pages,
                        // which are zipped. With 9 entries, the 8 pages are copied and shared as
                        // separate files.
                        if (imageFileList.size() > 9) {
                            zipFile(arrayPaths);
                        } else {
                            copyAndShareFile(arrayPaths);
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }

    private void zipFile(ArrayList<String> arrayPaths) {
        ProgressDlg progressDlg = new ProgressDlg(mCtx);
        progressDlg.showDialog(new ProgressDlg.EventsInProgressDlg() {
            @Override
            public Object doInBackground(String... params) {
                // The zip is named after the document and written to the zip directory on a
                // background thread. An IOException returns null, which onMainExecute turns into
                // an error toast.
                String zipFilePath = PathUtils.getZipPath() + File.separator + pdfFile.fileName + ".zip";
                try {
                    ZipUtils.zipFiles(arrayPaths, zipFilePath);
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }

                return zipFilePath;
            }

            @Override
            public void onMainExecute(Object result) {
                if (result == null) {
                    Utility.toastMakeError(mCtx, getResources().getString(R.string.oper_err));
                    return;
                }
                showShared(Utility.getSafeString(result));
            }
        });
    }

    private void copyAndShareFile(ArrayList<String> arrayPaths) {
        ProgressDlg progressDlg = new ProgressDlg(mCtx);
        progressDlg.showDialog(new ProgressDlg.EventsInProgressDlg() {
            @Override
            public Object doInBackground(String... params) {
                ArrayList<String> arrayFilePaths = new ArrayList<>();
                // Each page is copied to the crop-image directory under the document name, keeping
                // its own extension, so the shared files have readable names. The first copy keeps
                // the plain name, and later ones add a suffix. Example for "Doc" with three JPEG
                // pages: Doc.jpg, Doc(1).jpg, Doc(2).jpg.
                for (int i = 0; i < arrayPaths.size(); i++) {
                    String filePath = arrayPaths.get(i);
                    String fileName = pdfFile.fileName;
                    if (i > 0) {
                        fileName = fileName + "(" + i + ")";
                    }
                    String filePathTo = PathUtils.getCropImagePath() + File.separator + fileName + "." + FileUtils.getFileExtension(filePath);
                    FileUtils.copy(filePath, filePathTo);
                    arrayFilePaths.add(filePathTo);
                }

                return arrayFilePaths;
            }

            @Override
            public void onMainExecute(Object result) {
                ArrayList<String> filePaths = (ArrayList<String>) result;
                showMulShared(filePaths, pdfFile.fileName);
            }
        });
    }

    private void savePdfFile() {
        // Fewer than 2 entries means only the add tile is present, so there is nothing to save and
        // the stored record stays as it is.
        if (imageFileList == null || imageFileList.size() < 2) {
            return;
        }

        // pageNum leaves out the trailing tile. length is rebuilt from zero as the sum of all page
        // file sizes.
        pdfFile.lastModified = new Date().getTime();
        pdfFile.length = 0L;
        pdfFile.pageNum = imageFileList.size() - 1;

        int i = 0;
        // Each page is flattened before saving. Its viewable path, which may point to a filtered
        // or cropped copy, becomes the base path. All filter, crop and rotation state is cleared,
        // and sort takes the page's position among real pages only. Example: [A, B, add] gives
        // A.sort 0, B.sort 1 and pageNum 2. pdfId is also set on the tile before it is skipped.
        for (ImageFile imageFile : imageFileList) {
            imageFile.pdfId = pdfFile.id;
            if (imageFile.isAddMark()) continue;

            imageFile.filterType = -1;
            imageFile.imagePath = imageFile.getViewImagePath();
            imageFile.imageFilterPath = "";
            imageFile.imageTmpPath = "";
            imageFile.cropRealPoints = null;
            imageFile.rotateDegreeInc = 0;
            imageFile.rotateDegree = 0;
            imageFile.sort = i;

            pdfFile.length = pdfFile.length + FileUtils.getFileLength(imageFile.imagePath);

            DBService.getInstance().saveOrUpdate(imageFile);
            i++;
        }

        // The thumbnail comes from the first entry. Because of the size check above, that entry is
        // a real page unless the tile has moved to the front.
        pdfFile.thumbPath = imageFileList.get(0).getViewImagePath();

        DBService.getInstance().saveOrUpdate(pdfFile);
    }


    Drawable mDrawableOn;
    Drawable mDrawableOff;

    String mszFrom;


    /**
     * Enters select mode: the normal toolbar icons, camera and convert buttons are hidden, the
     * bottom container shrinks to 60 dp, and the select-all icon starts "off". Pages in state 0
     * move to 1, while pages already at 2 stay checked. That is why the long-press handler can
     * mark its page 2 right after calling this.
     */
    final void showCheckStatus() {
        ll_checked_all.setVisibility(View.VISIBLE);
        img_pdf.setVisibility(View.GONE);
        img_more.setVisibility(View.GONE);
        img_share.setVisibility(View.GONE);
        selectView.setImageDrawable(mDrawableOff);
        ll_bottom_selected_container.setVisibility(View.VISIBLE);
        ll_bottom_normal_container.setVisibility(View.GONE);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ll_convert_container.getLayoutParams();
        layoutParams.height = Utility.dip2px(mCtx, 60);
        sl_camera.setVisibility(View.GONE);

        if (rl_convert_pdf != null) {
            rl_convert_pdf.setVisibility(View.GONE);
        }

        for (ImageFile item : imageFileList) {
            if (item.isChecked == 0) {
                item.isChecked = 1;
            }
        }
    }

    private void saveToGallery() {
        // Collects the checked pages into a comma-separated list for the gallery sync helper, then
        // removes the trailing comma. Example: pages a and b build "a,b," and pass "a,b". With no
        // checked page, an error toast is shown instead.
        String szImagePaths = "";
        for (ImageFile imageFile : imageFileList) {
            if (imageFile.isChecked == 2) {
                szImagePaths += imageFile.imagePath;
                szImagePaths += ",";
            }
        }
        if (szImagePaths.length() > 0) {
            szImagePaths = szImagePaths.substring(0, szImagePaths.length() - 1);
            MediaStoreUtils.syncGalley(mCtx,szImagePaths, false);
        } else {
            Utility.toastMakeError(mCtx, getResources().getString(R.string.no_selected_file));
        }
    }

    private void openGallery() {
        FirebaseUtils.logEvent("PAGELIST_ADD_TAP");
        // Above Lollipop, both storage permissions must be granted before the camera opens.
        // Otherwise they are requested, and the result comes back under
        // REQUEST_WRITE_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {

            int permission = ActivityCompat.checkSelfPermission(PageListActivity.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            int permission1 = ActivityCompat.checkSelfPermission(PageListActivity.this,
                    Manifest.permission.READ_EXTERNAL_STORAGE);
            if (permission != PackageManager.PERMISSION_GRANTED || permission1 != PackageManager.PERMISSION_GRANTED) {
                // We don't have permission so prompt the user
                ActivityCompat.requestPermissions(PageListActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE);

            } else {
                if (imageFileList != null) {
                    // Records the real page count, the list size minus the tile. onResume uses it
                    // to scroll back to the last existing page after the add.
                    GlobalSetting.currentCount = imageFileList.size() - 1;
                }
                CameraActivity.navThis(mCtx,"add","add",pdfFile,null);
            }
        } else {
            CameraActivity.navThis(mCtx,"add","add",pdfFile,null);
        }
    }


    private void showCreatePopwindow() {
        // Tapping again while the dialog is showing just closes it, so the call acts as a toggle.
        if (window != null && window.isShowing()) {
            window.dismiss();
            return;
        }

        mFirebaseAnalytics.logEvent("SCANNER_CONFIRM_DISPLAY", null);
        View view = getLayoutInflater().inflate(R.layout.mk_pop_pdf_create,null);
        final EditText fileNameEditText = (EditText)view. findViewById(R.id.fileNameEditText);
        ImageView delView = (ImageView)view. findViewById(R.id.fileNameDelView);
        final ImageView passwordOpenView = (ImageView)view. findViewById(R.id.passwordOpenView);
        final EditText passwordEditText = (EditText)view. findViewById(R.id.passwordEditText);
        final ImageView passwordVisibleView = (ImageView)view. findViewById(R.id.passwordVisibleView);
        final TextView line2View = (TextView)view. findViewById(R.id.line2View);
        TextView cancelView = (TextView)view. findViewById(R.id.cancelView);
        TextView confirmView = (TextView)view. findViewById(R.id.convertView);

        passwordEditText.setVisibility(View.GONE);
        passwordVisibleView.setVisibility(View.GONE);
        line2View.setVisibility(View.GONE);

        // A document with a password opens with the password row visible and filled in. Without a
        // document, the name defaults to the current timestamp in yyyyMMddHHmmss form.
        if(pdfFile != null) {
            fileNameEditText.setText(pdfFile.fileName);
            if(!StringUtil.isEmpty(pdfFile.password)) {
                passwordEditText.setVisibility(View.VISIBLE);
                passwordVisibleView.setVisibility(View.VISIBLE);
                line2View.setVisibility(View.VISIBLE);
                passwordOpenView.setImageResource(R.mipmap.mk_icon_pdf_create_open);
                passwordEditText.setText(pdfFile.password);
            }
        } else {
            SimpleDateFormat sdf =new SimpleDateFormat("yyyyMMddHHmmss");
            fileNameEditText.setText(sdf.format(new Date()));
        }


        delView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fileNameEditText.setText(null);
            }
        });

        passwordOpenView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows or hides the password row and empties the field either way. A confirm with
                // the row hidden therefore carries an empty password.
                if(passwordEditText.getVisibility()==View.GONE) {
                    passwordEditText.setVisibility(View.VISIBLE);
                    passwordVisibleView.setVisibility(View.VISIBLE);
                    line2View.setVisibility(View.VISIBLE);
                    passwordOpenView.setImageResource(R.mipmap.mk_icon_pdf_create_open);
                } else {
                    passwordEditText.setVisibility(View.GONE);
                    passwordVisibleView.setVisibility(View.GONE);
                    line2View.setVisibility(View.GONE);
                    passwordOpenView.setImageResource(R.mipmap.mk_icon_pdf_create_close);
                }

                passwordEditText.setText(null);
            }
        });

        passwordVisibleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Switches the field between a password variation and TYPE_NULL, swapping the eye
                // icon to match.
                if(passwordEditText.getInputType()==InputType.TYPE_TEXT_VARIATION_PASSWORD) {
                    passwordEditText.setInputType(InputType.TYPE_NULL);
                    passwordVisibleView.setImageResource(R.mipmap.mk_icon_pdf_create_gone);
                } else {
                    passwordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    passwordVisibleView.setImageResource(R.mipmap.mk_icon_pdf_create_visibility);
                }
            }
        });

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (window != null && window.isShowing()) {
                    window.dismiss();
                }
            }
        });

        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFirebaseAnalytics.logEvent("SCANNER_CONFIRM_CONVERT2PDF", null);

                // Checks run in order: a non-empty name is required; when no document exists, the
                // name must not match an existing PDF in the app's "pdf" directory; and a visible
                // password row must not be empty. Only then does save run and the dialog close.
                String fileName = fileNameEditText.getText().toString();
                String password = passwordEditText.getText().toString();

                if(StringUtil.isEmpty(fileName)) {
                    Toast.makeText(PageListActivity.this, R.string.tip7, Toast.LENGTH_SHORT).show();
                    return;
                }

                String fullPath = getExternalFilesDir("pdf").getPath() + File.separator + fileName + ".pdf";
                File file = new File(fullPath);

                if (pdfFile == null && file.exists()) {
                    Toast.makeText(PageListActivity.this, R.string.tip16, Toast.LENGTH_SHORT).show();
                    return;
                }

                if(passwordEditText.getVisibility()==View.VISIBLE && StringUtil.isEmpty(password)) {
                    Toast.makeText(PageListActivity.this, R.string.tip8, Toast.LENGTH_SHORT).show();
                    return;
                }

                save(fileName,password);

                if (window != null && window.isShowing()) {
                    window.dismiss();
                }
            }
        });


        passwordEditText.addTextChangedListener(new TextWatcher() {
            private CharSequence temp;//监听前的文本
            private int editStart;//光标开始位置
            private int editEnd;//光标结束位置
            private final int charMaxNum = 8;

            // temp holds the CharSequence passed before the change, and its length is compared
            // with the eight-character limit once editing finishes.
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                temp = s;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                editStart = passwordEditText.getSelectionStart();
                editEnd = passwordEditText.getSelectionEnd();

                // Removes one character before the cursor (editStart - 1 to editEnd), puts the
                // text back, restores the cursor to its former position and shows a limit tip.
                if (temp.length() > charMaxNum) {
                    s.delete(editStart - 1, editEnd);
                    int tempSelection = editStart;
                    passwordEditText.setText(s);
                    passwordEditText.setSelection(tempSelection);
                    Toast.makeText(PageListActivity.this, R.string.tip13, Toast.LENGTH_SHORT).show();
                }
            }
        });



        // The dialog is stretched to the screen width, placed at the bottom and given the popup
        // animation before it is shown.
        window = new Dialog(this,R.style.dialog);
        window.setContentView(view);

        ViewGroup.MarginLayoutParams layoutParams =  (ViewGroup.MarginLayoutParams)view.getLayoutParams();
        layoutParams.width = DensityUtil.getScreenWidth();
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        view.setLayoutParams(layoutParams);

        window.getWindow().setGravity(Gravity.BOTTOM);//可以设置显示的位置
        window.getWindow().setWindowAnimations(R.style.animationPopup);
        window.show();
    }


    private void createPdf() {

        // Builds a timestamp name in the app's "pdf" directory. When no document exists and the
        // name is taken, suffixes are added up to five times. Each suffix is appended to the
        // previous one, so base name T becomes T_0, then T_0_1, and so on.
        SimpleDateFormat sdf =new SimpleDateFormat("yyyyMMddHHmmss");
        String fileName = sdf.format(new Date());
        String homePath = getExternalFilesDir("pdf").getPath();
        String fullPath = homePath + File.separator + fileName + ".pdf";
        File file = new File(fullPath);

        int tryCount = 0;
        while (pdfFile ==null && file.exists() && tryCount < 5) {
            fileName += "_" + tryCount;

            fullPath = homePath + File.separator + fileName + ".pdf";
            file = new File(fullPath);

            tryCount++;
        }

        save(fileName,null);
    }


    private void save(String fileName,String password) {
        // Gathers every real page's viewable path, stopping before the trailing tile. It also
        // counts portrait pages (width smaller than height) and other pages, where square pages
        // count as landscape, for analytics.
        mImagesUri.clear();
        int[] sz = null;
        int vcount = 0;
        int hcount = 0;

        for (int i = 0; i < imageFileList.size()-1; i++) {
            mImagesUri.add(imageFileList.get(i).getViewImagePath());
            int[] sizeTemp = BitmapUtils.getBitmapSize(imageFileList.get(i).getViewImagePath());
            if(sizeTemp[0]<sizeTemp[1]) {
                vcount++;
            } else {
                hcount++;
            }
            System.out.println("第" + (i+1) + "张图 宽=" + sizeTemp[0]+" 高="+sizeTemp[1]);
            // Page size is taken from the images only when the first one is landscape and every
            // later image has exactly the same width and height. Example: three 1600x1200 images
            // keep sz = [1600,1200]. A 1200x1600 second image clears sz, so the A4 default
            // applies. A portrait first image never sets sz.
            if(i==0 && sizeTemp[0]>sizeTemp[1]) {
                sz = sizeTemp;
            } else if(i>0 && sz != null) {
                if(sz[0]!=sizeTemp[0] || sz[1]!=sizeTemp[1]) {
                    sz = null;
                }
            }
        }

        // Buckets the layout for analytics. Exactly one portrait or one landscape page, two or
        // more of one orientation, or anything else, which includes mixed lists and an empty list
        // (logged with page 0).
        if(vcount==1 && hcount==0) {
            mFirebaseAnalytics.logEvent("VERTICAL_ONE", null);
        } else if(vcount==0&&hcount==1) {
            mFirebaseAnalytics.logEvent("HORIZON_ONE", null);
        } else if(vcount>=2&&hcount==0) {
            Bundle bundle = new Bundle();
            bundle.putInt("page",vcount);
            mFirebaseAnalytics.logEvent("VERTICAL_MULTIPLE", bundle);
        } else if(vcount==0&&hcount>=2) {
            Bundle bundle = new Bundle();
            bundle.putInt("page",hcount);
            mFirebaseAnalytics.logEvent("HORIZON_MULTIPLE", bundle);
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("page",vcount + hcount);
            mFirebaseAnalytics.logEvent("BOTH_MULTIPLE", bundle);
        }

        // Makes sure the output directory exists before the options point CreatePdf at it.
        File file = getExternalFilesDir("pdf");
        if(!file.exists()) {
            file.mkdirs();
        }
        mHomePath = file.getPath() + File.separator;

        mPdfOptions.setImagesUri(mImagesUri);
        mPdfOptions.setPageSize("A4");
        mPdfOptions.setImageScaleType("maintain_aspect_ratio");
        mPdfOptions.setPageNumStyle(null);
        mPdfOptions.setMasterPwd(password);
        mPdfOptions.setPageColor(Color.WHITE);
        mPdfOptions.setOutFileName(fileName);
        // Encryption is switched on only for a non-empty password. A null or empty password keeps
        // the passwordProtected=false set by resetValues.
        if(!StringUtil.isEmpty(password)) {
            mPdfOptions.setPassword(password);
            mPdfOptions.setPasswordProtected(true);
        }

        if(sz != null) {
            mPdfOptions.setSize(sz[0],sz[1]);
        }

        try {
            // CreatePdf receives this activity as its OnPDFCreatedInterface, so start and finish
            // are reported through onPDFCreationStarted and onPDFCreated. Errors thrown while
            // building or starting the task, including OutOfMemoryError, show the failure tip.
            CreatePdf createPdf = new CreatePdf(mPdfOptions, mHomePath,pdfFile,this);
            createPdf.execute();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.tip10, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.tip10, Toast.LENGTH_SHORT).show();
        }
    }

    private void resetValues() {
        // Restores the default output options: A4, quality "30", no border, margins or watermark,
        // no encryption and size 0x0. save then only has to set what differs. It runs at setup and
        // after each successful PDF.
        mPdfOptions.setBorderWidth(0);
        mPdfOptions.setQualityString("30");
        mPdfOptions.setPageSize("A4");
        mPdfOptions.setPasswordProtected(false);
        mPdfOptions.setWatermarkAdded(false);
        mImagesUri.clear();
        mPdfOptions.setMargins(0, 0, 0, 0);
        mPdfOptions.setSize(0,0);
    }


    @Override
    public void onPDFCreationStarted() {
        // Shows a loading dialog that the user cannot cancel. onPDFCreated hides it.
        showLoadingDialog(R.string.tip9, false);
    }

    @Override
    public void onPDFCreated(boolean success, String path) {
        hideLoadingDialog();
        // A reported failure and a missing output file are both treated as failure.
        if(!success) {
            Toast.makeText(this, R.string.tip10, Toast.LENGTH_SHORT).show();
            return;
        }

        File file = new File(path);
        if(!file.exists()) {
            Toast.makeText(this, R.string.tip10, Toast.LENGTH_SHORT).show();
            return;
        }

        PdfFile pdf = new PdfFile();
        // The stored name is the output file name with its extension removed, for example
        // "Report.pdf" becomes "Report". Page count and thumbnail come from the paths save
        // collected in mImagesUri.
        pdf.fileName = file.getName().substring(0, file.getName().lastIndexOf("."));
        pdf.filePath = file.getAbsolutePath();
        pdf.lastModified = file.lastModified();
        pdf.length = file.length();
        pdf.thumbPath = mImagesUri!=null&&mImagesUri.size()>0?mImagesUri.get(0):null;
        pdf.pageNum = mImagesUri.size();

        pdf.password = mPdfOptions.getPassword();

        // An existing document keeps its id, and its old image rows are deleted by pdfId before
        // the new record and pages are written.
        if(pdfFile != null) {
            pdf.id = pdfFile.id;
            DBService.getInstance().deleteByRef(ImageFile.class, "pdfId", pdfFile.id);
        }

        if(DBService.getInstance().saveOrUpdate(pdf)) {
            // Images are stored again only if the PDF record saved. Each real page is linked to
            // the record, its id is set back to 0, and its lastModified is copied from the image
            // file.
            for(int i=0;i< imageFileList.size()-1;i++) {
                ImageFile imageFile = imageFileList.get(i);
                File fileTmp = new File(imageFile.getViewImagePath());
                imageFile.pdfId = pdf.id;
                imageFile.id = 0;
                imageFile.lastModified = fileTmp.lastModified();
                DBService.getInstance().saveOrUpdate(imageFile);
            }
        }
        Toast.makeText(this, R.string.tip11, Toast.LENGTH_SHORT).show();

        // Options and collected paths are cleared before the success screen opens, so a later
        // conversion starts from the defaults.
        resetValues();

        Intent intent = new Intent();
        intent.setClass(this, CreateSuccessActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("pdfFile", pdf);
        intent.putExtras(bundle);
        startActivity(intent);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Logs the hardware back key here. Handling still goes through the superclass, which for
        // back ends up in onBackPressed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            FirebaseUtils.logEventScanner("PAGELIST_BACK_PAGELIST_TAP");
        }
        return super.onKeyDown(keyCode, event);
    }
}
