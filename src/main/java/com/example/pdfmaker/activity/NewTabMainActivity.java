/*
 * Runs the app's main tabbed screen. A row of bottom tabs swaps fragments inside fl_container. A
 * camera button asks for camera and storage permissions and then opens CameraActivity. onResume
 * handles files that were shared to or opened with the app by jumping to the tools tab; otherwise
 * it may show an interstitial ad on a later return to the home tab. A local broadcast receiver
 * starts OCR language-data downloads, which report combined progress through more broadcasts.
 * mFragmentLast (the visible fragment) and mOnRequestPermissionCallback (the pending permission
 * action) tie these paths together, and setSelectIndex needs the fragment array that initFragment
 * builds.
 */
package com.example.pdfmaker.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.airbnb.lottie.LottieAnimationView;
import com.blankj.utilcode.util.FileUtils;
import com.example.pdfmaker.PdfApplication;
import com.example.pdfmaker.R;
import com.example.pdfmaker.base.BaseFragment;
import com.example.pdfmaker.base.BaseFragmentActivity;
import com.example.pdfmaker.base.ProgressDlg;
import com.example.pdfmaker.fragment.FragmentDoc;
import com.example.pdfmaker.fragment.FragmentDocNew;
import com.example.pdfmaker.fragment.FragmentHome;
import com.example.pdfmaker.fragment.FragmentSetting;
import com.example.pdfmaker.fragment.FragmentTools;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.GlobalSetting;
import com.example.pdfmaker.utils.GoogleAdsUtils;
import com.example.pdfmaker.utils.PackageConfigUtils;
import com.example.pdfmaker.utils.PathUtils;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.utils.StatusBarUtil;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.view.DialogExit;
import com.example.pdfmaker.viewmodel.DataViewModel;
import com.example.pdfmaker.vo.ConstValue;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.OcrDataModel;
import com.example.pdfmaker.vo.PdfFile;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_new_tab_main)
public class NewTabMainActivity extends BaseFragmentActivity {

    /**
     * Starts this screen with a plain intent that carries no extras or flags.
     */
    public static void navThis(Context ctx) {
        Intent itn = new Intent(ctx, NewTabMainActivity.class);
        ctx.startActivity(itn);
    }

    /**
     * Holds whichever tab fragment showFragment has added and shown; the first-run guide changes
     * its top margin.
     */
    @ViewInject(R.id.fl_container)
    FrameLayout fl_container;
    /**
     * Each child is one tab: a LinearLayout whose first child is an inner LinearLayout holding an
     * ImageView at position 0 and a TextView at position 1, as the casts in the tab methods
     * require.
     */
    @ViewInject(R.id.ll_bottom_container)
    LinearLayout ll_bottom_container;

    /**
     * Left empty; setup happens in initControl and initData.
     */
    @Override
    public void onBaseCreate() {

    }

    @ViewInject(R.id.sl_camera)
    View sl_camera;
    /**
     * view_alpha, view_circle and tv_tips make up the first-run overlay that createFirstGuider
     * animates in and a tap on view_alpha dismisses.
     */
    @ViewInject(R.id.view_alpha)
    View view_alpha;
    @ViewInject(R.id.view_circle)
    View view_circle;
    @ViewInject(R.id.tv_tips)
    TextView tv_tips;
    @ViewInject(R.id.lot_animation_camera)
    LottieAnimationView lot_animation_camera;

    @Override
    public void initControl() {
        //监听广播
        IntentFilter intentFilter = new IntentFilter();
        // All three actions are registered with RECEIVER_NOT_EXPORTED, so other apps cannot
        // deliver them; onDestroy unregisters this same receiver.
        intentFilter.addAction("ACTION_SUBSCRIBE_SUCCESS");
        intentFilter.addAction("ACTION_UPDATE_PDF_PASSWORD");
        intentFilter.addAction("ACTION_DOWNLOAD_OCR");
        ContextCompat.registerReceiver(mCtx, mBroadcastRecv, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Tapping the camera ends every first-run hint at once: the tip text, the Lottie guide and
        // the overlay tips.
        sl_camera.setOnClickListener(view -> {

            FirebaseUtils.logEvent("HOME_CAMERA_TAP");
            FirebaseUtils.logEventScanner("HOME_SELETEIMAGE_TAP");

            tipTextView.setVisibility(View.GONE);
            // Clearing this preference stops initControl from playing the Lottie camera guide on
            // later launches.
            SpUtils.setIsFirstMainCameraGuider(false);
            mIsTipsVisible = false;

            lot_animation_camera.setVisibility(View.GONE);
            if (tv_tips != null) {
                tv_tips.setVisibility(View.GONE);
            }

            // If all permissions are already granted, the callback runs at once; otherwise it runs
            // later from onRequestPermissionsResult under REQUEST_CAMERA.
            onRequestPermission(new IOnRequestPermissionCallback() {
                @Override
                public void onPermissionSuccess() {
                    CameraActivity.navThis(mCtx, "doc");
                }
            });

        });
        // Undoes what createFirstGuider set up: it brings back the bottom bar, zeroes the
        // container's top margin, leaves full-screen mode and switches to dark status-bar icons.
        view_alpha.setOnClickListener(view -> {
            view_alpha.setVisibility(View.GONE);
            view_circle.setVisibility(View.GONE);
            tv_tips.setVisibility(View.GONE);

            ll_bottom_container.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) fl_container.getLayoutParams();
            layoutParams.topMargin = Utility.dip2px(mCtx, 0);

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        });

        // The fragments must exist before tab clicks can index mArrayFragments, so initFragment
        // runs before the listeners are wired.
        initFragment();
        initBottomEvent();

        // Plays only while the first-camera-guide preference is still true, which lasts until the
        // first camera tap.
        if (SpUtils.getIsFirstMainCameraGuider()) {
            lot_animation_camera.setAnimation("lottie/guider_camera.json");
            lot_animation_camera.setVisibility(View.VISIBLE);
            lot_animation_camera.playAnimation();
        }

    }

    /**
     * Indexed by tab position in the order home, doc, tools, setting; resetSelectedItem reads
     * drawableNormal and the select paths read drawablePressed.
     */
    Drawable drawableNormal[] = null;
    Drawable drawablePressed[] = null;

    /**
     * Holds only the home and tools fragments, and a tab's index picks its fragment here, so index
     * 0 shows home and index 1 shows tools.
     */
    Fragment mArrayFragments[] = null;
    /**
     * The fragment shown now; showFragment hides it before showing the next one, and onResume and
     * onActivityResult use it to pick analytics events and to forward results.
     */
    Fragment mFragmentLast = null;
    FragmentHome mFragmentHome;
    FragmentTools mFragmentTools;
    FragmentSetting mFragmentSetting;

    /**
     * Maps each download's target file path to its expected MD5; completed() looks it up by target
     * path to check the finished file.
     */
    HashMap<String, String> dctFilePath_Md5 = new HashMap<>();

    /**
     * Both maps are keyed by URL. The first keeps the total size each file first reported, and the
     * second keeps the latest bytes received; progress() sums each map for the overall figures.
     */
    Map<String, Integer> dctFilePath_Size = new HashMap<>();
    Map<String, Integer> dctFilePathDownloaded_Size = new HashMap<>();

    /**
     * nNeedTotalDownloadCount is the length of the list the server returned. nHasDownloadCount
     * counts files that were skipped as already present plus files that completed; when the two
     * are equal, the finished broadcast is sent.
     */
    int nHasDownloadCount = 0;
    int nNeedTotalDownloadCount = 0;

    @Override
    public void initData() {

        // Loaded once here so that every later select or reset swaps drawables instead of decoding
        // resources again.
        drawableNormal = new Drawable[]{
                getDrawableByRsid(R.mipmap.ic_tab_home_n),
                getDrawableByRsid(R.mipmap.ic_tab_doc_n),
                getDrawableByRsid(R.mipmap.ic_tab_tools_n),
                getDrawableByRsid(R.mipmap.ic_tab_setting_n)
        };
        drawablePressed = new Drawable[]{
                getDrawableByRsid(R.mipmap.ic_tab_home_p),
                getDrawableByRsid(R.mipmap.ic_tab_doc_p),
                getDrawableByRsid(R.mipmap.ic_tab_tools_p),
                getDrawableByRsid(R.mipmap.ic_tab_setting_p)
        };

        // Marks the first tab as pressed and shows its fragment, which is the home fragment.
        setSelectIndex(0);

    }

    @Override
    protected void onResume() {
        // Each return to this screen clears the global camera-tap flag before anything else runs.
        GlobalSetting.isCameraTap = false;
        // Logs a display event for whichever tab fragment is visible when the screen comes back.
        if(mFragmentLast instanceof FragmentHome){
            FirebaseUtils.logEventScanner("HOME_DISPLAY");
        }else if(mFragmentLast instanceof FragmentDoc){
            FirebaseUtils.logEvent(mCtx, "DOCS_DISPLAY");
        }else if(mFragmentLast instanceof FragmentTools){
            FirebaseUtils.logEventScanner("TOOLS_DISPLAY");
        }else if(mFragmentLast instanceof FragmentSetting){
            FirebaseUtils.logEvent("SETTING_DISPLAY");
        }

        // Reset to false on every resume; no other code shown here reads it.
        bNav = false;
        super.onResume();

        //check share/open file
        Intent itn = getIntent();
        // A share (EXTRA_STREAM) or an open-with (data URI) delivered through launch or
        // onNewIntent is handled on the resume that follows.
        if (itn.hasExtra(Intent.EXTRA_STREAM) || itn.getData() != null) {

            ArrayList<Uri> arrUri = new ArrayList<Uri>();

            if (itn.hasExtra(Intent.EXTRA_STREAM)) {
                // EXTRA_STREAM can be a single Uri or a list of Uris, so both forms are collected
                // into arrUri.
                Object objUri = itn.getExtras().get(Intent.EXTRA_STREAM);
                if (objUri instanceof ArrayList<?>) {
                    arrUri = (ArrayList<Uri>) objUri;
                } else if (objUri instanceof Uri) {
                    arrUri.add((Uri) objUri);
                }
                // Only the first URI's extension is checked; it is lower-cased with Locale.ROOT so
                // an upper-case extension still equals "pdf". With no data URI the entry counts as
                // a share; with one, it counts as a PDF view only when the extension is pdf.
                if (arrUri.size() > 0) {
                    String ext = Utility.getFileExtends(arrUri.get(0).getPath(), false).toLowerCase(Locale.ROOT);
                    if(itn.getData() == null){
                        FirebaseUtils.logEventScanner("APP_ENTRY_SHARE_PDFTOOLS");
                    }else if("pdf".equals(ext)){
                        FirebaseUtils.logEventScanner("APP_ENTRY_VIEWPDF_PDFTOOLS");
                    }
                }
            } else {
                if (itn.getData() != null) {
                    arrUri.add(itn.getData());
                    String ext = Utility.getFileExtends(itn.getData().getPath(), false).toLowerCase(Locale.ROOT);
                    if("pdf".equals(ext)){
                        FirebaseUtils.logEventScanner("APP_ENTRY_VIEWPDF_PDFTOOLS");
                    }
                }
            }

            //clear extral_stream
            itn.removeExtra(Intent.EXTRA_STREAM);
            itn.setData(null);

            // Clears every tab, then looks for the tools fragment's position and falls back to 0
            // if it is absent; with the current array this selects index 1.
            resetSelectedItem();
            //固定页面，找不到工具页时选第一个
            int nSelect = 0;
            for (int index = 0; index < mArrayFragments.length; index++) {
                if (mArrayFragments[index] instanceof FragmentTools) {
                    nSelect = index;
                    break;
                }
            }
            setSelectIndex(nSelect);

        } else if (GlobalSetting.appLaunch > 0 && mFragmentLast == mFragmentHome) {
            if (GoogleAdsUtils.getInstance().isInterstitialAdLoaded()) {
                mProgressDlg.showDialog();
                GlobalSetting.appLaunch = -1;
                // The progress dialog covers a one-second pause before the full-screen ad is
                // shown.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mProgressDlg.closeProgressDlg();
                        GoogleAdsUtils.getInstance().showFullAds();
                    }
                }, 1000);
            }
        }
        // Counts every resume, including those that handled a file intent.
        GlobalSetting.appLaunch++;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onResume reads getIntent(), so storing the new intent here lets the resume that follows
        // handle a share sent while this activity is already running.
        setIntent(intent);
    }

    BroadcastReceiver mBroadcastRecv = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A subscription success and an explicit OCR request both start the OCR data download.
            // A password update is passed to the home fragment once it exists.
            if (intent.getAction().equals("ACTION_SUBSCRIBE_SUCCESS")) {
                thread_downloadOcr();
            } else if (intent.getAction().equals("ACTION_UPDATE_PDF_PASSWORD")) {
                PdfFile pdfFile = (PdfFile) intent.getSerializableExtra("pdfFile");
                if (mFragmentHome != null) {
                    mFragmentHome.onRefreshPassword(pdfFile);
                }
            } else if (intent.getAction().equals("ACTION_DOWNLOAD_OCR")) {
                //下载OCR
                thread_downloadOcr();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in initControl.
        mCtx.unregisterReceiver(mBroadcastRecv);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The visible fragment sees the result before super; this includes the all-files-access
        // settings result from requestStorePermission.
        if (mFragmentLast != null) {
            mFragmentLast.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Carries the action to run once the requested permissions are granted.
     */
    public interface IOnRequestPermissionCallback {
        void onPermissionSuccess();
    }

    /**
     * Only one pending action is kept; each onRequestPermission or onRequestPermissionStore call
     * replaces it.
     */
    IOnRequestPermissionCallback mOnRequestPermissionCallback;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only grantResults[0] is checked: that is CAMERA for REQUEST_CAMERA, because it comes
        // first in the request array, and WRITE_EXTERNAL_STORAGE for REQUEST_WR_STORAGE. On denial
        // a toast is shown and the stored callback is not run.
        switch (requestCode) {
            case BaseActivity.REQUEST_CAMERA:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (mOnRequestPermissionCallback != null) {
                        mOnRequestPermissionCallback.onPermissionSuccess();
                    }
                } else {
                    Toast.makeText(mCtx, R.string.tip21, Toast.LENGTH_SHORT).show();
                }
                break;
            case BaseActivity.REQUEST_WR_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (mOnRequestPermissionCallback != null) {
                        mOnRequestPermissionCallback.onPermissionSuccess();
                    }
                } else {
                    Toast.makeText(mCtx, R.string.storage_denied, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * 创建第一次动画
     */
    private void createFirstGuider() {
        // Hides the bottom bar and pushes the container down 25dp. The window then gets a
        // transparent status bar and a layout that extends beneath it, so the overlay can cover
        // the whole screen.
        ll_bottom_container.setVisibility(View.GONE);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) fl_container.getLayoutParams();
        layoutParams.topMargin = Utility.dip2px(mCtx, 25);
        fl_container.requestLayout();

        //设置全屏
        Window window = getWindow();
        //取消透明状态栏
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        //支持活动布局能够延伸至状态栏(全屏)
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        //设置状态栏颜色
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);

        // After a 300 ms delay, view_alpha fades from transparent to opaque over 700 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ObjectAnimator animator = ObjectAnimator.ofFloat(view_alpha, "alpha", 0f, 1f);
                animator.setDuration(700);
                animator.start(); // start animation
            }
        }, 300);

        // The circle shrinks from the screen width to 180dp over 800 ms. For example, at 1080 px
        // wide and density 3, it goes from 1080 px to 540 px.
        int endValue = Utility.dip2px(mCtx, 180);
        int startValue = mCtx.getResources().getDisplayMetrics().heightPixels;
        startValue = mCtx.getResources().getDisplayMetrics().widthPixels;

        view_circle.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) view_circle.getLayoutParams();
        // The circle's first size is half of the container's layout-param height, applied before
        // the animator's first frame replaces it.
        layoutParams1.width = (int) (1.f * layoutParams.height * 0.5f);
        layoutParams1.height = layoutParams1.width;

        ValueAnimator valueAnimator = ValueAnimator.ofInt(startValue, endValue);
        valueAnimator.setDuration(800);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame sets width and height to the same animated value, so the circle stays
                // square as it shrinks.
                int temp = Utility.getSafeInt32(animation.getAnimatedValue());
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view_circle.getLayoutParams();
                layoutParams.width = temp;
                layoutParams.height = temp;
                view_circle.requestLayout();
            }
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The tip text appears only after the shrink finishes.
                tv_tips.setVisibility(View.VISIBLE);
            }
        });
        valueAnimator.start();
    }

    /**
     * 申请授权，主要为了 相机  读写
     */
    public void onRequestPermission(IOnRequestPermissionCallback callback) {
        // The callback is stored before the check so that onRequestPermissionsResult can find it
        // if a dialog is needed.
        mOnRequestPermissionCallback = callback;

        int hasStoragePermission = ActivityCompat.checkSelfPermission(mCtx, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readStoragePermission = ActivityCompat.checkSelfPermission(mCtx, Manifest.permission.READ_EXTERNAL_STORAGE);
        int hasCameraPermission = ActivityCompat.checkSelfPermission(mCtx, Manifest.permission.CAMERA);

        // All three permissions must already be granted for the callback to run at once; if any
        // one is missing, all three are requested together under REQUEST_CAMERA.
        if (hasStoragePermission == PackageManager.PERMISSION_GRANTED &&
                readStoragePermission == PackageManager.PERMISSION_GRANTED &&
                hasCameraPermission == PackageManager.PERMISSION_GRANTED) {
            callback.onPermissionSuccess();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    }, BaseActivity.REQUEST_CAMERA);
        }
    }

    /**
     * Storage-only version of onRequestPermission: it runs the callback at once when both storage
     * permissions are held, and otherwise requests them under REQUEST_WR_STORAGE.
     */
    public void onRequestPermissionStore(IOnRequestPermissionCallback callback) {
        mOnRequestPermissionCallback = callback;
        int hasStoragePermission = ActivityCompat.checkSelfPermission(mCtx, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readStoragePermission = ActivityCompat.checkSelfPermission(mCtx, Manifest.permission.READ_EXTERNAL_STORAGE);

        if (hasStoragePermission == PackageManager.PERMISSION_GRANTED &&
                readStoragePermission == PackageManager.PERMISSION_GRANTED) {
            callback.onPermissionSuccess();
        } else {
            //申请
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    }, BaseActivity.REQUEST_WR_STORAGE);
        }
    }

    /**
     * Opens the system page for this package's all-files access. The result comes back through
     * onActivityResult with RQ_REQUEST_APP_ALL_FILE, and the tab is not switched here.
     */
    private void requestStorePermission() {
        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, ConstValue.RQ_REQUEST_APP_ALL_FILE);
    }


    @ViewInject(R.id.tipTextView)
    private TextView tipTextView;
    boolean mIsTipsVisible = false;

    /**
     * Despite its name, it shows the tip when isFirst is true and hides it otherwise; either way
     * it stores "1" under the isTip key.
     */
    public void hiddenTips(boolean isFirst) {
        tipTextView.setVisibility(isFirst ? View.VISIBLE : View.GONE);
        mIsTipsVisible = isFirst;
        setSharedPreferences("isTip", "1");
    }

    /**
     * Kept so the back key can tell whether the exit dialog is already open.
     */
    DialogExit mDialogExit;

    /**
     * Needs mFragmentHome, which initFragment creates.
     */
    public void refreshHomeFragment() {
        mFragmentHome.refreshView();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // In the scanner package, back closes an open exit dialog. With no dialog open, it
            // shows a new one only if an exit native ad is ready, and consumes the key. After a
            // dismiss, execution continues to navHome below.
            if (PackageConfigUtils.isPackageScanner()) {
                if (mDialogExit != null && mDialogExit.isShowing()) {
                    mDialogExit.dismiss();
                } else {
                    if (GoogleAdsUtils.getInstance().hasExitUnifiedNatived()) {
                        mDialogExit = new DialogExit(this);
                        mDialogExit.showDialogView(getWindow().getDecorView());
                        return true;
                    }
                }
            }

            // One second after leaving, the application's isAppEnterBackground flag is set back to
            // false.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    PdfApplication.sharedInstance().isAppEnterBackground = false;
                }
            }, 1000);
            // Back sends the user to the launcher instead of finishing, so this activity and its
            // fragments stay alive.
            navHome();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void navHome() {
        try {
            // Launches the home-screen intent; if that throws, the activity finishes instead.
            Intent itnMain = new Intent(Intent.ACTION_MAIN);
            itnMain.addCategory(Intent.CATEGORY_HOME);
            itnMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(itnMain);
        } catch (Exception e) {
            finish();
        }
    }

    boolean bNav = false;

    /**
     * Only home and tools go into the tab array. No fragment is added to the manager here;
     * showFragment adds each one the first time it is displayed.
     */
    private void initFragment() {
        mFragmentHome = new FragmentHome();
        mFragmentTools = new FragmentTools();
        mFragmentSetting = new FragmentSetting();
        mArrayFragments = new Fragment[]{mFragmentHome, mFragmentTools};

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction addTransaction = fm.beginTransaction();

    }

    /**
     * Tags each visible tab's inner layout with a running index, and hidden tabs do not use up a
     * number. For example, if the tabs are visible, hidden, visible, they get tags 0 and 1.
     */
    private void initBottomEvent() {
        int index = 0;
        for (int i = 0; i < ll_bottom_container.getChildCount(); i++) {
            LinearLayout llTab = (LinearLayout) ll_bottom_container.getChildAt(i);
            if (llTab.getVisibility() != View.VISIBLE) {
                continue;
            }
            if (llTab.getChildCount() > 0) {
                LinearLayout ll = (LinearLayout) llTab.getChildAt(0);

                ll.setTag(index++);
                ll.setOnClickListener(ll_item_onClicked());
            }
        }
    }

    /**
     * The tag gives the index into mArrayFragments. A FragmentDocNew tab needs storage first: on
     * API 30 and above it needs all-files access, and without it the settings page opens and the
     * tab does not change; below API 30 it needs the runtime storage permissions.
     */
    private View.OnClickListener ll_item_onClicked() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LinearLayout ll = (LinearLayout) view;
                int nIndex = Utility.getSafeInt32(view.getTag());
                Fragment fragment = mArrayFragments[nIndex];
                if (fragment instanceof FragmentDocNew) {
                    if (Build.VERSION.SDK_INT >= 30) {
                        if (!Environment.isExternalStorageManager()) {
                            requestStorePermission();
                        } else {
                            //正常点击
                            tabItemClicked(ll, nIndex, fragment);
                        }
                    } else {
                        onRequestPermissionStore(new IOnRequestPermissionCallback() {
                            @Override
                            public void onPermissionSuccess() {
                                //正常点击
                                tabItemClicked(ll, nIndex, fragment);
                            }
                        });
                    }
                } else {
                    //正常点击
                    tabItemClicked(ll, nIndex, fragment);
                }
            }
        };
    }

    /**
     * Clears all tabs, highlights the clicked one with its pressed drawable and selected state,
     * shows the fragment, then logs a tap event by fragment type.
     */
    private void tabItemClicked(LinearLayout ll, int nIndex, Fragment fragment) {
        resetSelectedItem();
        ImageView image = (ImageView) ll.getChildAt(0);
        image.setImageDrawable(drawablePressed[nIndex]);
        TextView textView = (TextView) ll.getChildAt(1);
        textView.setSelected(true);
        image.setSelected(true);
        showFragment(fragment);
        if (fragment instanceof FragmentHome) {
            FirebaseUtils.logEventScanner("HOME_HOME_TAP");
        } else if (fragment instanceof FragmentDocNew) {
            FirebaseUtils.logEventScanner("HOME_DOCS_TAP");
        } else if (fragment instanceof FragmentTools) {
            FirebaseUtils.logEventScanner("HOME_TOOLS_TAP");
        } else if (fragment instanceof FragmentSetting) {
            FirebaseUtils.logEvent("HOME_SETTINGTAB_TAP");
        }

        // A visible tip is hidden when the user moves to any tab other than home.
        if (mIsTipsVisible && !(fragment instanceof FragmentHome)) {
            tipTextView.setVisibility(View.GONE);
        }
    }

    /**
     * 还原选中的选项
     */
    private void resetSelectedItem() {
        // Uses each child's position, counting hidden tabs too, to pick its normal drawable.
        for (int i = 0; i < ll_bottom_container.getChildCount(); i++) {
            LinearLayout llTab = (LinearLayout) ll_bottom_container.getChildAt(i);
            if (llTab.getChildCount() > 0) {
                LinearLayout ll = (LinearLayout) llTab.getChildAt(0);
                ImageView image = (ImageView) ll.getChildAt(0);
                image.setImageDrawable(drawableNormal[i]);
                TextView textView = (TextView) ll.getChildAt(1);
                textView.setSelected(false);
                image.setSelected(false);
            }
        }
    }

    /**
     * 指定选中
     */
    private void setSelectIndex(int nIndex) {
        // Guards only against the child count; the same index must also be valid for
        // drawablePressed and mArrayFragments.
        if (nIndex >= ll_bottom_container.getChildCount()) {
            return;
        }
        LinearLayout llTab = (LinearLayout) ll_bottom_container.getChildAt(nIndex);
        if (llTab.getChildCount() > 0) {
            LinearLayout ll = (LinearLayout) llTab.getChildAt(0);
            ImageView image = (ImageView) ll.getChildAt(0);
            image.setImageDrawable(drawablePressed[nIndex]);
            TextView textView = (TextView) ll.getChildAt(1);
            textView.setSelected(true);
            image.setSelected(true);
            showFragment(mArrayFragments[nIndex]);
        }
    }

    /**
     * 展示fragment
     */
    private void showFragment(Fragment fragment) {
        // The setting fragment gets the background-colour status bar and every other fragment gets
        // white.
        if (fragment instanceof FragmentSetting) {
            StatusBarUtil.setColor((Activity) mCtx, getResources().getColor(R.color.color_background), 1);
        } else {
            StatusBarUtil.setColor((Activity) mCtx, getResources().getColor(R.color.white), 1);
        }
        FragmentTransaction targetTransaction = getSupportFragmentManager().beginTransaction();
        // Hiding the previous fragment rather than replacing it keeps each fragment's views and
        // state between tab switches.
        if (mFragmentLast != null) {
            targetTransaction.hide(mFragmentLast);
        }
        // A fragment is added to fl_container once and only shown on later visits.
        if (fragment.isAdded()) {
            targetTransaction.show(fragment);
        } else {
            targetTransaction.add(R.id.fl_container, fragment).show(fragment);
        }
        // commitAllowingStateLoss avoids an exception if state has already been saved. The commit
        // runs asynchronously, so mFragmentLast and onSelected update before the transaction
        // executes.
        targetTransaction.commitAllowingStateLoss();
        mFragmentLast = fragment;
        ((BaseFragment) fragment).onSelected();
    }


    private void thread_downloadOcr() {
        // Runs only for VIP users, and stops early when the eng, por and spa trained-data files
        // are all marked as present.
        if (GlobalSetting.isVip) {
            boolean isEng = SpUtils.getOcrData("eng.traineddata");
            boolean isPor = SpUtils.getOcrData("por.traineddata");
            boolean isSpa = SpUtils.getOcrData("spa.traineddata");
            if (isEng && isPor && isSpa) {
                return;
            }
            // The server request runs in the dialog's background step. On the main thread, a List
            // result resets both counters and starts one download per entry; any other result
            // starts nothing.
            mProgressDlg.showDialog(new ProgressDlg.EventsInProgressDlg() {
                @Override
                public Object doInBackground(String... params) {
                    return DataViewModel.sharedInstance().downloadOcr();
                }

                @Override
                public void onMainExecute(Object result) {
                    if (result instanceof List<?>) {
                        List<OcrDataModel> dto = (List<OcrDataModel>) result;
                        nNeedTotalDownloadCount = dto.size();
                        nHasDownloadCount = 0;
                        for (OcrDataModel ocr : dto) {
                            downloadOcrData(ocr.path, ocr.md5);
                        }
                    }
                }
            }, false);
        }
    }

    /**
     * 下载OCR数据
     */
    private void downloadOcrData(String url, String md5) {

        //先判断本地是否已经有了
        if (SpUtils.getOcrData(FileUtils.getFileName(url))) {
            // A file that is already present counts as done, so the finished broadcast still fires
            // once the remaining downloads complete. For example, with 3 files and eng present,
            // the counter is at 1, and two completions bring it to 3.
            nHasDownloadCount++;
            return;
        }

        // Files go under the OCR root in tesserart/tessdata, and the directory is created if it is
        // missing.
        String szPath = PathUtils.getOrcRootPath() + File.separator + "tesserart" + File.separator + "tessdata";
        File fileRoot = new File(szPath);
        if (!fileRoot.exists()) {
            fileRoot.mkdirs();
        }
        szPath += File.separator + FileUtils.getFileName(url);

        // Keyed by the full target path because completed() only has task.getTargetFilePath() to
        // look the hash up with.
        dctFilePath_Md5.put(szPath, md5);

        // Set true for the whole batch; it is cleared by the last completion or by any error.
        GlobalSetting.isStartDownloading = true;

        FileDownloader.getImpl().create(url)
                .setPath(szPath)
                .setListener(new FileDownloadListener() {
                    @Override
                    protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    }

                    @Override
                    protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        // A file's total is recorded the first time it reports progress, and the
                        // broadcast carries sums over all files so far. For example, A has 4 of 10
                        // MB and B has 5 of 20 MB, so soFarBytes is 9 MB and totalBytes is 30 MB.
                        // Files that have not reported yet are left out of the total.
                        if (!dctFilePath_Size.containsKey(task.getUrl())) {
                            dctFilePath_Size.put(task.getUrl(), totalBytes);
                        }
                        dctFilePathDownloaded_Size.put(task.getUrl(), soFarBytes);

                        long _soFarBytes = 0;
                        for (Integer item : dctFilePathDownloaded_Size.values()) {
                            _soFarBytes += item;
                        }
                        long _totalBytes = 0;
                        for (Integer item : dctFilePath_Size.values()) {
                            _totalBytes += item;
                        }

                        Intent intent = new Intent();
                        intent.setAction("ACTION_UPDATE_PROGRESS");
                        intent.putExtra("soFarBytes", _soFarBytes);
                        intent.putExtra("totalBytes", _totalBytes);
                        mCtx.sendBroadcast(intent);
                    }

                    @Override
                    protected void completed(BaseDownloadTask task) {
                        // Only a file whose MD5 matches the expected hash is recorded through
                        // saveOcrDataSuccess.
                        if (FileUtils.getFileMD5ToString(task.getTargetFilePath()).equals(
                                dctFilePath_Md5.get(task.getTargetFilePath()))) {
                            SpUtils.saveOcrDataSuccess(FileUtils.getFileName(task.getTargetFilePath()));
                        }

                        // The count rises whether or not the hash matched.
                        nHasDownloadCount++;
                        if (nHasDownloadCount == nNeedTotalDownloadCount) {
                            GlobalSetting.isStartDownloading = false;
                            Intent itn = new Intent();
                            itn.setAction("ACTION_DOWNLOAD_FINISHED");
                            mCtx.sendBroadcast(itn);
                        }
                    }

                    @Override
                    protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    }

                    @Override
                    protected void error(BaseDownloadTask task, Throwable e) {
                        // An error clears the downloading flag but does not count toward the
                        // total.
                        GlobalSetting.isStartDownloading = false;
                    }

                    @Override
                    protected void warn(BaseDownloadTask task) {
                    }
                }).start();


    }

    // 上传临时保存的检测区域数据
    private void uploadData() {
        // If a saved check-rect path exists, it is uploaded as a feedback image on a background
        // thread, and the stored path is cleared afterwards.
        String szPath = SpUtils.getTempCheckRectPath();
        if (!Utility.isNullOrEmpty(szPath)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    DataViewModel.sharedInstance().feedback("", "", DataViewModel.FEEDBACK_UPLOAD_IMAGE, szPath);
                    SpUtils.clearTempCheckRectPath();
                }
            }).start();
        }
    }

    /**
     * 测试
     */
    private void copyTest(String name) {
        try {
            // Copies the asset test/name into the image temp directory in 1 MB chunks; the loop
            // ends when read returns 0 or -1.
            InputStream in = getAssets().open("test/" + name);
            byte[] bb = new byte[1024 * 1024];
            int nLen = 0;
            File file = new File(PathUtils.getImageTempPath() + File.separator + name);
            OutputStream os = new FileOutputStream(file);
            do {
                nLen = in.read(bb, 0, bb.length);
                if (nLen > 0) {
                    os.write(bb, 0, nLen);
                }
            } while (nLen > 0);
            os.close();
            in.close();

            // Wraps the copied file as a single ImageFile and opens PageListActivity with it.
            ArrayList<ImageFile> image = new ArrayList<>();
            final ImageFile imageFile = new ImageFile();
            imageFile.imagePath = file.getAbsolutePath();
            imageFile.lastModified = file.lastModified();
            image.add(imageFile);

            PageListActivity.navThis(mCtx, "", null, image);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void test() {
        // Logs the default time-zone ID in lower case.
        Locale lo = Locale.getDefault();
        String local = Utility.getSafeString(TimeZone.getDefault().getID()).toLowerCase();
        Log.d("x", local);

    }

}
