/*
 * Home screen that lists stored PDF records and starts scanning, importing and menus. Each resume
 * clears the adapter and runs a database search on a worker thread. A main-looper handler applies
 * only the newest result, switches the empty-state view and then retries the native ad, which is
 * shown only while the list has entries. A receiver registered in onCreate and removed in
 * onDestroy updates passwords in the shared list, recreates the screen or refreshes the ad. The
 * camera opens only after camera and storage permissions have been checked at runtime.
 */
package com.example.pdfmaker.activity;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.hzw.doodle.DoodleParams;

import com.airbnb.lottie.LottieAnimationView;
import com.example.pdfmaker.PdfApplication;
import com.example.pdfmaker.R;
import com.example.pdfmaker.adapter.PdfListAdapter;
import com.example.pdfmaker.common.LauncherUtil;
import com.example.pdfmaker.nativetemplates.NativeTemplateStyle;
import com.example.pdfmaker.nativetemplates.TemplateView;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.service.FileService;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.GoogleAdsUtils;
import com.example.pdfmaker.utils.PackageConfigUtils;
import com.example.pdfmaker.utils.PathUtils;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.view.DialogExit;
import com.example.pdfmaker.view.ViewUtils;
import com.example.pdfmaker.vo.PdfFile;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.xutils.common.util.DensityUtil;
import org.xutils.view.annotation.ViewInject;

public class MainActivity extends BaseActivity  {

    @ViewInject(R.id.ll_bottom_container)
    LinearLayout ll_bottom_container;
    /**
     * Static flag set to true in onCreate; nothing in this class sets it back to false.
     */
    public static boolean bIsEnterMain = false;

    @ViewInject(R.id.settingView)
    private ImageView settingView;

    @ViewInject(R.id.searchAllView)
    private RelativeLayout searchAllView;

    @ViewInject(R.id.searchEditText)
    private EditText searchEditText;

    @ViewInject(R.id.pdfRecyclerView)
    private RecyclerView pdfRecyclerView;

    /**
     * 首页无文件时显示
     */
    @ViewInject(R.id.ll_home_no_files)
    LinearLayout ll_home_no_files;

    @ViewInject(R.id.tipTextView)
    private TextView tipTextView;

    @ViewInject(R.id.fl_add_container)
    FrameLayout fl_add_container;

    @ViewInject(R.id.rl_camera)
    private View rl_camera;

    @ViewInject(R.id.rl_camera_1)
    View rl_camera_1;

    @ViewInject(R.id.lot_animation)
    LottieAnimationView lot_animation;


    /**
     * Holds the list from the latest accepted query. The adapter holds the same reference, so
     * changes to its elements show up there too. It is null until the first result arrives.
     */
    private List<PdfFile> pdfFileList;

    private PdfListAdapter pdfListAdapter;

    /**
     * Keeps the callback from the last onRequestPermission call; the REQUEST_CAMERA result branch
     * opens the camera directly rather than through it.
     */
    NewTabMainActivity.IOnRequestPermissionCallback mOnRequestPermissionCallback;
    DialogExit mDialogExit;


    /**
     * Starts NewTabMainActivity, not this class, from the given context.
     */
    public static void navThis(Context context) {
        Intent intent = new Intent(context, NewTabMainActivity.class);
        context.startActivity(intent);
    }

    @ViewInject(R.id.img_setting)
    ImageView img_setting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mk_activity_main);
        bIsEnterMain = true;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_SUBSCRIBE_SUCCESS");
        intentFilter.addAction("ACTION_UPDATE_PDF_PASSWORD");
        intentFilter.addAction("ACTION_RECREATE");
        intentFilter.addAction("ACTION_LOAD_NATIVE_SUCCESS");
        // Registered as not exported, so only broadcasts from inside the app reach mBroadcastRecv;
        // it is unregistered in onDestroy.
        ContextCompat.registerReceiver(mCtx, mBroadcastRecv, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        initView();
        // First-run guide. The maker package raises the bottom bar 16dp to make room for the
        // circle animation, and the scanner package plays the camera animation instead. The camera
        // click handler clears the flag.
        if(SpUtils.getIsFirstMainCameraGuider()) {
            if(PackageConfigUtils.isPackageMaker()) {
                ((RelativeLayout.LayoutParams)ll_bottom_container.getLayoutParams()).bottomMargin = Utility.dip2px(mCtx, 16);
                lot_animation.setAnimation("lottie/guider_circle.json");
            } else if(PackageConfigUtils.isPackageScanner()) {
                lot_animation.setAnimation("lottie/guider_camera.json");
            }
            lot_animation.setVisibility(View.VISIBLE);
            lot_animation.playAnimation();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning from a scan or an import queries the list again.
        initData();
        // On the first resume pdfFileList is still null, so this returns early; the handler
        // retries once the list arrives.
        showNativeAds();
        FirebaseUtils.logEventScanner("HOME_DISPLAY");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mCtx.unregisterReceiver(mBroadcastRecv);
    }


    /**
     * 初始化控件
     */
    @Override
    protected void initView() {
        super.initView();
        pdfRecyclerView.setHasFixedSize(false);

        pdfRecyclerView.setLayoutManager(new LinearLayoutManager(this));


        // pdfFileList is still null here; initData and the handler fill the adapter later.
        pdfListAdapter = new PdfListAdapter(pdfFileList, this);
        pdfRecyclerView.setAdapter(pdfListAdapter);


        // This icon opens the local popup menu, while img_setting below opens the shared home
        // menu.
        settingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenuPopwindow();
            }
        });

        rl_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses the first-run guide for good and, in the maker package, drops the 16dp
                // lift added in onCreate.
                lot_animation.setVisibility(View.INVISIBLE);
                SpUtils.setIsFirstMainCameraGuider(false);
                if(PackageConfigUtils.isPackageMaker()) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ll_bottom_container.getLayoutParams();
                    if(layoutParams.bottomMargin != 0) {
                        layoutParams.bottomMargin = 0;
                    }
                    FirebaseUtils.logEventScanner("HOME_ADD_TAP");
                } else {
                    FirebaseUtils.logEventScanner("HOME_CAMERA_TAP");
                }

                tipTextView.setVisibility(View.GONE);
                // Stores "1" under "isTip" so that initView keeps the scanner tip hidden on later
                // launches.
                setSharedPreferences("isTip", "1");
                // The camera opens at once when all three permissions are already granted;
                // otherwise onRequestPermissionsResult handles REQUEST_CAMERA.
                onRequestPermission(new NewTabMainActivity.IOnRequestPermissionCallback() {
                    @Override
                    public void onPermissionSuccess() {
                        CameraActivity.navThis(mCtx, "doc");
                    }
                });
            }
        });

        if (rl_camera_1 != null) {
            // The second camera button replays the main camera click, so logging, guide dismissal
            // and the permission flow stay in one place.
            rl_camera_1.setOnClickListener(v -> rl_camera.performClick());
        }


        searchEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    FirebaseUtils.logEvent("HOME_SEARCHBOX_TAP");
                }
                // Returning false leaves the touch to the EditText so focus and cursor still work;
                // this listener only logs the tap.
                return false;
            }
        });

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Both DONE and NEXT hide the keyboard and search with the typed text. Returning
                // true consumes the action.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_NEXT) {
                    InputMethodManager imm =
                            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                    String keyword = searchEditText.getText().toString();
                    getPdfList(keyword);
                    return true;
                }
                return false;
            }
        });

        // The second settings icon logs the tap and opens the home menu anchored to itself,
        // separate from settingView's popup.
        img_setting.setOnClickListener(v -> {
            FirebaseUtils.logEventScanner("HOME_SET_TAP");
            ViewUtils.showHomeMenu(mCtx, img_setting);
        });

        // Tip visibility is set only for the scanner package; other packages keep the layout's
        // default.
        if(PackageConfigUtils.isPackageScanner()) {
            if (!"1".equals(getSharedPreferences("isTip"))) {
                tipTextView.setVisibility(View.VISIBLE);
            } else {
                tipTextView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 获得列表
     */
    @Override
    protected void initData() {
        FirebaseUtils.logEvent("HOME_DISPLAY");
        // Keeps the keyboard closed when the screen resumes, even though the search box is
        // present.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        LauncherUtil.finishAcvivity();
        // Empties the list at once so stale rows are not shown while the new query runs on its
        // thread.
        pdfListAdapter.pdfFileList = null;
        pdfListAdapter.notifyDataSetChanged();
        PageListActivity.imageFileList = null;
        // A null keyword asks the database for the full list.
        getPdfList(null);
    }

    public void onRequestPermission(NewTabMainActivity.IOnRequestPermissionCallback callback) {
        mOnRequestPermissionCallback = callback;
        // 权限检查
        int hasWriteExternalStoragePermission = ActivityCompat.checkSelfPermission(mCtx, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int hasReadPstoragePermission = ActivityCompat.checkSelfPermission(mCtx, Manifest.permission.READ_EXTERNAL_STORAGE);
        int hasCameraPermission = ActivityCompat.checkSelfPermission(mCtx, Manifest.permission.CAMERA);

        // If any one of the three permissions is missing, all three are requested in the order
        // camera, write, read, so grantResults[0] in the result is the camera permission.
        if (hasWriteExternalStoragePermission == PackageManager.PERMISSION_GRANTED
                && hasReadPstoragePermission == PackageManager.PERMISSION_GRANTED
                && hasCameraPermission == PackageManager.PERMISSION_GRANTED) {//存储和相机权限均已授予
            callback.onPermissionSuccess();
        } else { //没有权限
            //申请权限
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CAMERA);
        }
    }

    /**
     * Sequence number of the newest list query. It is read and incremented only on the main
     * thread, because its callers are UI callbacks, onResume and the handler.
     */
    private int mPdfListRequest = 0;

    /**
     * Runs the database query off the main thread. The result travels in message 0, and the
     * handler assigns the field only for the latest request. A null keyword is passed on resume
     * and after a scan.
     */
    private void getPdfList(final String keyword) {
        // Example: a search takes request 1, then a resume takes request 2. If request 1's result
        // arrives last, its arg1 of 1 differs from 2 and the handler drops it.
        final int request = ++mPdfListRequest;
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<PdfFile> result = DBService.getInstance().searchPdfFile(keyword);
                // The request number travels in arg1 and the list in obj.
                handler.obtainMessage(0, request, 0, result).sendToTarget();
            }
        }).start();
    }

    /**
     * 在Handler中更新UI
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // The result comes from an older query, so it is ignored; the newer query will
                    // update the UI.
                    if (msg.arg1 != mPdfListRequest) {
                        break;
                    }
                    pdfFileList = (List<PdfFile>) msg.obj;
                    pdfListAdapter.pdfFileList = pdfFileList;
                    if(pdfFileList.size() == 0){
                        ll_home_no_files.setVisibility(View.VISIBLE);
                    }else{
                        ll_home_no_files.setVisibility(View.GONE);
                    }
                    pdfListAdapter.notifyDataSetChanged();
                    // Retries the ad now that the list may have entries, since showNativeAds will
                    // not show it for a null or empty list.
                    if (template != null && template.getVisibility() != View.VISIBLE) {
                        showNativeAds();
                    }
                    break;
                case 1:
                    // Starts the scan behind a loading dialog; the worker thread ends by sending
                    // message 2.
                    initExtendPdfFile();
                    break;
                case 2:
                    hideLoadingDialog();
                    // After the scan the full list is queried again so newly found PDFs appear.
                    getPdfList(null);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 展示顶部菜单
     */
    private void showMenuPopwindow() {
        // Works as a toggle: a second tap on the settings icon closes the open popup instead of
        // building another.
        if (topMenuWindow != null && isTopMenuShowing) {  //判断当前是否有pop展示
            topMenuWindow.dismiss();
            return;
        }
        View menuView = getLayoutInflater().inflate(R.layout.mk_pop_pdf_list_top_menu, null);
        RelativeLayout shareView = (RelativeLayout) menuView.findViewById(R.id.shareView);
        RelativeLayout rateView = (RelativeLayout) menuView.findViewById(R.id.rateView);
        RelativeLayout feedbackView = (RelativeLayout) menuView.findViewById(R.id.feedbackView);
        RelativeLayout versionView = (RelativeLayout) menuView.findViewById(R.id.versionView);      //版本号
        shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each menu action closes the popup first so it does not stay over the screen
                // being launched.
                if (topMenuWindow != null && isTopMenuShowing) {  //判断当前是否有pop展示
                    topMenuWindow.dismiss();
                }

                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, "下载PDFMaker地址");
                shareIntent.setType("text/plain");
                startActivity(shareIntent);
            }
        });
        rateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (topMenuWindow != null && isTopMenuShowing) {  //判断当前是否有pop展示
                    topMenuWindow.dismiss();
                }
                // 跳转到Google Play页面
                final String appPackageName = getPackageName();
                try {
                    // Tries the store app's URI first; if no app can handle it, falls back to the
                    // web page for the same package name.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }

            }
        });
        feedbackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (topMenuWindow != null && isTopMenuShowing) {  //判断当前是否有pop展示
                    topMenuWindow.dismiss();
                }
                try {
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse("mailto:support@mail.example"));
                    intent.putExtra(Intent.EXTRA_SUBJECT, "PDFMaker问题反馈");
                    intent.putExtra(Intent.EXTRA_TEXT, "请输入反馈内容");
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(MainActivity.this, R.string.tip1, Toast.LENGTH_SHORT).show();
                }
            }
        });
        TextView versionCodeTextView = (TextView) menuView.findViewById(R.id.versionCodeTextView);
        // Appending "" makes the argument a String; an int on its own would pick setText's
        // resource-id overload.
        versionCodeTextView.setText(LauncherUtil.getVersionCode(this) + "");

        topMenuWindow = new PopupWindow(menuView, DensityUtil.dip2px(176), ViewGroup.LayoutParams.WRAP_CONTENT);
        // The background drawable together with outside touch lets a tap outside the popup dismiss
        // it; setting it focusable lets back close it.
        topMenuWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        topMenuWindow.setFocusable(true);
        topMenuWindow.setOutsideTouchable(true);
        topMenuWindow.update();

        topMenuWindow.showAsDropDown(settingView);
        // The listener clears isTopMenuShowing however the popup closes, which keeps the toggle in
        // step.
        topMenuWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                isTopMenuShowing = false;
            }
        });

        isTopMenuShowing = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request 100 returns from the all-files access settings screen. On Android 11 and
            // later the import screen opens only if access was granted; on older versions nothing
            // happens here.
            case 100:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    if (Environment.isExternalStorageManager()) {
                        Intent intent = new Intent(this, ImportActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    } else {
                        Toast.makeText(this, R.string.tip29, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 对Android 6.0+ 动态权限的处理
        switch (requestCode) {
            // The import screen opens when the first result is granted; an empty array means the
            // request was cancelled.
            case REQUEST_WRITE_EXTERNAL_STORAGE:
                //如果请求失败，这个数组就是空的
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(this, ImportActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                } else {
                    Toast.makeText(this, R.string.tip29, Toast.LENGTH_SHORT).show();
                }
                break;
            case REQUEST_CAMERA:
                // Given the request order in onRequestPermission, grantResults[0] is the camera
                // result; the storage results are not checked here.
                if(grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED){
                    CameraActivity.navThis(mCtx, "doc");
                }
                else {
                    Toast.makeText(this, R.string.tip21, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }


    /// pop 顶部
    private PopupWindow topMenuWindow = null;
    /**
     * Tracks whether topMenuWindow is on screen; it is set after showAsDropDown and cleared by the
     * dismiss listener.
     */
    private boolean isTopMenuShowing = false;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // An open exit dialog is dismissed, but the key is not consumed, so the default back
            // handling below still runs.
            if (mDialogExit != null && mDialogExit.isShowing()) {
                mDialogExit.dismiss();
            } else {
                // The exit dialog is shown only when a native ad is loaded, and the key is
                // consumed so the activity stays open.
                if (GoogleAdsUtils.getInstance().hasUnifiedNativeAds()) {
                    mDialogExit = new DialogExit(this);
                    mDialogExit.showDialogView(getWindow().getDecorView());
                    return true;
                }
            }
            // Handler() binds to the current thread's looper, which is the main one here, and the
            // flag is reset one second later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    PdfApplication.sharedInstance().isAppEnterBackground = false;
                }
            }, 1000);
        }
        return super.onKeyDown(keyCode, event);
    }


    BroadcastReceiver mBroadcastRecv = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ACTION_SUBSCRIBE_SUCCESS")) {
                // 订阅成功时首页无需处理
            } else if (intent.getAction().equals("ACTION_UPDATE_PDF_PASSWORD")) {
                // Matches entries by id and copies only the password onto the first match. The
                // object is shared with the adapter, but no redraw is requested.
                PdfFile savePdfFile = (PdfFile) intent.getSerializableExtra("pdfFile");
                for(PdfFile pdfFile:pdfFileList){
                    if(pdfFile.id.equals(savePdfFile.id)){
                        pdfFile.password = savePdfFile.password;
                        break;
                    }
                }
            } else if ("ACTION_RECREATE".equals(intent.getAction())) {
                // Rebuilds the activity, which runs onDestroy to unregister the receiver and then
                // onCreate to register it again.
                recreate();
            }else if("ACTION_LOAD_NATIVE_SUCCESS".equals(intent.getAction())){
                // Sent when a native ad finishes loading, so the slot fills without waiting for
                // the next resume.
                showNativeAds();
            }
        }
    };

    private void initExtendPdfFile() {
        // The loading dialog is shown before the thread starts, and message 2 hides it.
        showLoadingDialog(R.string.loading, false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FileService fileService = new FileService();
                    fileService.scannerAllPdfs(getApplicationContext());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Sent even when the scan throws, so the dialog always closes and the list is
                // refreshed.
                handler.sendEmptyMessage(2);
            }
        }).start();
    }

    private void copyOCRData() {
        String dirPath = PathUtils.getOrcRootPath() + File.separator + "tesserart/tessdata";
        copyFileFromAssets(this, "ocr/eng.traineddata", dirPath, "eng.traineddata");
        copyFileFromAssets(this, "ocr/spa.traineddata", dirPath, "spa.traineddata");
        copyFileFromAssets(this, "ocr/por.traineddata", dirPath, "por.traineddata");
    }

    public static void  copyFileFromAssets(Context context, String assetsFilePath, String targetDir, String fileName) {
        File targetFile = new File(targetDir + File.separator + fileName);
        // An existing file is never overwritten, so the copy happens only once per target path.
        if (targetFile.exists()) {
            return;
        }

        File targetDirFile = new File(targetDir);
        if(!targetDirFile.exists()){
            targetDirFile.mkdirs();
        }

        try (FileOutputStream outputStream = new FileOutputStream(targetDir + File.separator + fileName);
             InputStream inputStream = context.getAssets().open(assetsFilePath)) {
            // Copies in 1 KB chunks until read returns -1 at the end of the stream.
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
            Log.e("test", "copyFileFromAssetsuccess:" + targetFile.getAbsolutePath());
        } catch (IOException e) {
            // Deletes a partly written file so the exists check above does not skip it on the next
            // call.
            targetFile.delete();
            e.printStackTrace();
            Log.e("test", "copyFileFromAssetserro0:" + e.getMessage());
        }
    }

    @ViewInject(R.id.my_template)
    TemplateView template;

    @ViewInject(R.id.view_line)
    View view_line;

    public void showNativeAds() {
        // template is null when the layout has no ad view.
        if(template == null){
            return;
        }
        // No ad is shown for an empty or not-yet-loaded list; the handler calls back in once the
        // list arrives.
        if(pdfFileList == null || pdfFileList.size() == 0){
            return;
        }
        UnifiedNativeAd nativeAd = GoogleAdsUtils.getInstance().getUnifiedNativeAd(true);
        if (nativeAd != null) {
            template.setVisibility(View.VISIBLE);
            view_line.setVisibility(View.VISIBLE);
            NativeTemplateStyle styles = new NativeTemplateStyle.Builder().withMainBackgroundColor(new ColorDrawable(Color.WHITE)).build();
            template.setStyles(styles);
            template.setNativeAd(nativeAd);
            // While an ad shows, the maker package removes the 18dp gap under the add button. The
            // list gets 68dp of bottom padding so its last rows can scroll clear of the ad.
            if(PackageConfigUtils.isPackageMaker()) {
                ((LinearLayout.LayoutParams) fl_add_container.getLayoutParams()).bottomMargin = 0;
            }
            pdfRecyclerView.setPadding(Utility.dip2px(mCtx, 16), 0, Utility.dip2px(mCtx, 16), Utility.dip2px(mCtx, 68));
            // Loads the next ad after this one is bound, ready for the next call.
            GoogleAdsUtils.getInstance().loadNextNativeAds(mCtx, true);
        } else {
            // With no ad, hides the slot and its divider, restores the 18dp gap and sets the
            // bottom padding to zero.
            template.setVisibility(View.GONE);
            view_line.setVisibility(View.GONE);
            if(PackageConfigUtils.isPackageMaker()) {
                ((LinearLayout.LayoutParams) fl_add_container.getLayoutParams()).bottomMargin = Utility.dip2px(mCtx, 18);
            }
            pdfRecyclerView.setPadding(Utility.dip2px(mCtx, 16), 0, Utility.dip2px(mCtx, 16), 0);
        }
    }
    private void test() {
        DoodleParams params = new DoodleParams();
        String savePath = mCtx.getExternalFilesDir("temp").getAbsolutePath();
        params.mImagePath = savePath + "/test.png";
        int mVisibleHeight = (int) (1.0f * mCtx.getResources().getDisplayMetrics().heightPixels);
        int mVisibleWidth = mCtx.getResources().getDisplayMetrics().widthPixels;
        int[] intBuf = new int[mVisibleWidth * mVisibleHeight];
        for(int i = 0; i < intBuf.length; i ++) {
            intBuf[i] = 0xFFFFFFFF;
        }
        ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        int largeMemoryClass =  activityManager.getLargeMemoryClass();
        int memoryClass =  activityManager.getMemoryClass();
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);

        Log.d(TAG,"largeMemoryClass = " +largeMemoryClass);
        Log.d(TAG,"memoryClass = " +memoryClass);
    }
}
