/*
 * Runs a camera screen that gathers a batch of photos as ImageFile entries in imageFileList and
 * hands them to later editing screens. On every resume, initData reopens camera 0 and rebuilds the
 * preview and focus overlay views. A tap on the preview starts touch focus with a three-second
 * timeout. The shutter button passes the JPEG to PhotoSaveTask, which calls savePhoto inside the
 * progress dialog and then restarts the preview. The list is seeded from the launching intent,
 * grows with each saved photo and shrinks on an ACTION_DELETE_IMAGE broadcast, while the from
 * extra decides whether the thumbnail returns to the caller, opens a crop screen for one image or
 * runs navMultiplyPage for several.
 */
package com.example.pdfmaker.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.blankj.utilcode.util.ImageUtils;
import com.bumptech.glide.Glide;
import com.example.pdfmaker.R;
import com.example.pdfmaker.base.ProgressDlg;
import com.example.pdfmaker.common.LauncherUtil;
import com.example.pdfmaker.utils.BitmapUtils;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.PackageConfigUtils;
import com.example.pdfmaker.utils.PopupVipTips;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.view.camera.CameraPreview;
import com.example.pdfmaker.view.camera.OverCameraView;
import com.example.pdfmaker.vo.ConstValue;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lihang.ShadowLayout;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.xutils.view.annotation.ViewInject;

public class CameraActivity extends BaseActivity {
    @ViewInject(R.id.preAllView)
    private FrameLayout preAllView;

    @ViewInject(R.id.flashImageView)
    private ImageView flashImageView;
    @ViewInject(R.id.photoAllView)
    private RelativeLayout photoAllView;
    @ViewInject(R.id.photoView)
    private RoundedImageView photoView;
    @ViewInject(R.id.importImageView)
    private ImageView importImageView;
    @ViewInject(R.id.closeImageView)
    private ImageView closeImageView;
    @ViewInject(R.id.countView)
    private TextView countView;
    @ViewInject(R.id.rl_take_image)
    private RelativeLayout rl_take_image;
    @ViewInject(R.id.gridImageView)
    private ImageView gridImageView;
    @ViewInject(R.id.gridAllView)
    private RelativeLayout gridAllView;
    @ViewInject(R.id.backView)
    private ImageView backView;
    @ViewInject(R.id.toolbarView)
    private LinearLayout toolbarView;
    @ViewInject(R.id.nextStepView)
    private ShadowLayout nextStepView;
    @ViewInject(R.id.nextStepTextView)
    private TextView nextStepTextView;

    public static final String KEY_IMAGE_PATH = "imagePath";

    /**
     * Launch mode from the intent's from extra; it is compared against addEdit, imageToText and
     * replace to decide where results go, and is passed on to each screen opened from here.
     */
    private String from = null;
    Camera mCamera;
    ProgressDlg mProgDlg;
    PopupVipTips mPopupVipTips;

    /**
     * Current flash mode string, one of on, off or auto, the values Camera.Parameters accepts; it
     * starts at on, so the switchFlash call in the first initData turns the flash off, and each
     * later resume advances it one more step.
     */
    private String flashStatus = "on";

    /**
     * Photos collected so far, never null after initView; savePhoto appends to it, the delete
     * broadcast removes from it, and the single-photo path clears it.
     */
    private ArrayList<ImageFile> imageFileList;
    private
    PdfFile
            pdfFile;

    /**
     * Created with the activity on the main thread, so the focus-timeout runnable posted here runs
     * on the UI thread.
     */
    private Handler mHandler = new Handler();
    /**
     * True from the start of takePhoto until PhotoSaveTask.onMainExecute, blocking a second
     * capture and touch focus while a picture is being saved.
     */
    boolean isTakePhoto;
    private OverCameraView mOverCameraView;
    /**
     * Last posted focus timeout, kept so autoFocusCallback can cancel it.
     */
    private Runnable mRunnable;

    /**
     * Opens the capture flow with an empty from and subFrom and no pdfFile or images.
     */
    public static void navThis(Context ctx){
        navThis(ctx, "", null);
    }

    public static void navThis(Context ctx, String from){
        navThis(ctx, from, null);
    }
    public static void navThis(Context ctx, String from, PdfFile pdfFile){
        navThis(ctx, from, pdfFile, null);
    }

    public static void navThis(Context ctx, String from, PdfFile pdfFile, ArrayList<ImageFile> arrayImages){
        navThis(ctx, from, "", pdfFile, arrayImages);
    }

    /**
     * Picks the target by PackageConfigUtils.isPackageMaker, MakerImportActivity when true and
     * NewCameraActivity otherwise, with identical extras; ctx must be an Activity because of the
     * casts below, and the result returns under ConstValue.RQ_SELECTED_IMAGE.
     */
    public static void navThis(Context ctx, String from, String subFrom, PdfFile pdfFile, ArrayList<ImageFile> arrayImages){
        Intent intent;
        if (PackageConfigUtils.isPackageMaker()) {
            intent = new Intent(ctx, MakerImportActivity.class);
            intent.putExtra("from", from);
            intent.putExtra("pdfFile", pdfFile);
            intent.putExtra("subFrom", subFrom);
            if (arrayImages != null){
                Bundle bundleBean = new Bundle();
                bundleBean.putSerializable("arrayImages", arrayImages);
                intent.putExtras(bundleBean);
            }
        } else {
            intent = new Intent(ctx, NewCameraActivity.class);
            intent.putExtra("from", from);
            intent.putExtra("pdfFile", pdfFile);
            intent.putExtra("subFrom", subFrom);
            if (arrayImages != null){
                Bundle bundleBean = new Bundle();
                bundleBean.putSerializable("arrayImages", arrayImages);
                intent.putExtras(bundleBean);
            }
        }
        ((Activity)ctx).startActivityForResult(intent, ConstValue.RQ_SELECTED_IMAGE);
        ((Activity)ctx).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mk_activity_camara);
        // initView runs before the receiver is registered, so imageFileList already exists when a
        // delete broadcast can arrive; onDestroy unregisters it.
        initView();
        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction("ACTION_DELETE_IMAGE");

        registerReceiver(mBroadcastRecv, intentfilter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The camera is reopened on every resume; initData releases any camera still held before
        // opening a new one.
        initData();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets the next initData pick up a pdfFile delivered with the
        // new intent.
        setIntent(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registerReceiver call in onCreate; the camera is released here as well as
        // before each reopen in initData.
        unregisterReceiver(mBroadcastRecv);
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    protected void initView() {
        FirebaseUtils.logEvent("CAMERA_DISPLAY");
        super.initView();
        mProgDlg = new ProgressDlg(mCtx);
        LauncherUtil.addAcvivity(this);

        // These extras are read once here; only pdfFile is read again later, in initData.
        from = getIntent().getStringExtra("from");
        imageFileList = (ArrayList<ImageFile>) getIntent().getSerializableExtra("arrayImages");
        pdfFile = (PdfFile) getIntent().getSerializableExtra("pdfFile");
        // An absent arrayImages extra yields null, so an empty list is substituted and the rest of
        // the class uses imageFileList without null checks.
        if( imageFileList == null ) {
            imageFileList = new ArrayList<ImageFile>();
        }
        if( imageFileList.size() > 0 ) {
            // Seeds the thumbnail with the first passed image at 120 by 120; refreshView and
            // savePhoto show the newest one instead.
            Glide.with(this).load(new File(imageFileList.get(0).imagePath)).override(120, 120).into(photoView);
            countView.setText(String.valueOf(imageFileList.size()));
            photoAllView.setVisibility(View.VISIBLE);
        }
        preAllView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {// 按下事件
                    if (!isFoucing) {// 避免短时间内重复触发重新聚焦
                        // 获取触摸位置，作为参数，进行触摸聚焦
                        final float x = motionEvent.getX();
                        final float y = motionEvent.getY();
                        isFoucing = true;
                        // With no camera or a capture in progress no focus starts, but the timeout
                        // below is still posted, so isFoucing clears after three seconds.
                        if (mCamera != null && !isTakePhoto) {// 获取摄像头非空再聚焦
                            mOverCameraView.setTouchFoucusRect(mCamera, autoFocusCallback, x, y);
                        }
                        mRunnable = () -> {
                            /**重置isFoucing状态**/
                            Toast.makeText(CameraActivity.this, "自动聚焦超时,请调整合适的位置拍摄！", Toast.LENGTH_SHORT).show();
                            isFoucing = false;
                            // 设置聚焦框隐藏
                            mOverCameraView.disDrawTouchFocusRect();
                        };
                        // Timeout of 3000 ms; autoFocusCallback removes it when focus reports back
                        // first, so the toast shows only when no callback arrives in time,
                        // including when no focus was started.
                        mHandler.postDelayed(mRunnable, 3000);

                    }
                }
                // Returning false leaves the touch unconsumed by this listener.
                return false;
            }
        });

        // 退出
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseUtils.logEvent("CAMERA_EXIT_TAP");
                finish();
            }
        });

        // 拍照
        rl_take_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            closeImageView.setVisibility(View.GONE);
            FirebaseUtils.logEvent("CAMERA_CAMERA_TAP",null);
            takePhoto();
        }
        });

        // 闪光灯切换
        flashImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            FirebaseUtils.logEvent("CAMERA_FLASH_TAP");
            switchFlash();
        }
        });

        // 网格线
        gridImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            FirebaseUtils.logEvent("CAMERA_GRIDLINES_TAP");
            // Toggles the grid overlay between GONE and VISIBLE and swaps the icon to match.
            if( gridAllView.getVisibility() == View.GONE ) {
                gridAllView.setVisibility(View.VISIBLE);
                gridImageView.setImageResource(R.mipmap.ic_grid_on);
            } else {
                gridAllView.setVisibility(View.GONE);
                gridImageView.setImageResource(R.mipmap.ic_grid_off);
            }
        }
        });

        // 点击图片
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            // param carries the current photo count for the analytics events below.
            Bundle param = new Bundle();
            param.putInt("num", imageFileList.size());
            // addEdit returns the whole list to the caller instead of opening an editor.
            if ("addEdit".equals(CameraActivity.this.from)) {
                Intent intent = new Intent();
                intent.putExtra("arrayImages", imageFileList);
                setResult(RESULT_OK, intent);
                finish();
            } else if ("imageToText".equals(CameraActivity.this.from)) {
                navMultiplyPage();
            } else {
                // A single photo goes to Cut2Activity, and one second later the list is emptied
                // and the thumbnail hidden so the next capture starts a new batch; any other count
                // goes through navMultiplyPage.
                if( imageFileList.size() == 1 ) {
                    FirebaseUtils.logEvent("CAMERA_PHOTOSINGLE_TAP", param);

                    Cut2Activity.navThis(mCtx, from, pdfFile, imageFileList);
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            imageFileList.clear();
                            photoAllView.setVisibility(View.INVISIBLE);
                        }
                    }, 1000);
                } else {
                    FirebaseUtils.logEvent("CAMERA_PHOTOBATCH_TAP", param);
                    navMultiplyPage();
                }
            }
        }
        });

        // 下一步
        nextStepTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            // With no photos a toast is shown instead; CutActivity receives the list under the key
            // imageFileList, not the arrayImages key used by the other launches.
            if (imageFileList.size() > 0) {
                Intent intent = new Intent();
                intent.setClass(CameraActivity.this, CutActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("imageFileList", imageFileList);
                intent.putExtras(bundle);
                intent.putExtra("from", from);
                intent.putExtra("pdfFile", pdfFile);
                startActivity(intent);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            } else {
                Toast.makeText(CameraActivity.this, R.string.tip12, Toast.LENGTH_SHORT).show();
            }

        }
        });

        // 导入图片
        ((View)importImageView.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            FirebaseUtils.logEvent("CAMERA_IMAGE_TAP");
            // Above API 21 both storage permissions must already be granted; otherwise they are
            // requested and onRequestPermissionsResult continues the flow.
            if (Build.VERSION.SDK_INT > 21) {
                int permission = ActivityCompat.checkSelfPermission(CameraActivity.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                int permission2 = ActivityCompat.checkSelfPermission(CameraActivity.this,
                        Manifest.permission.READ_EXTERNAL_STORAGE);
                if (permission == PackageManager.PERMISSION_GRANTED && permission2 == PackageManager.PERMISSION_GRANTED) {
                    ImportActivity.navThis(mCtx, from, pdfFile, imageFileList);
                } else {
                    String[] PERMISSIONS_STORAGE = {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE};
                    ActivityCompat.requestPermissions(CameraActivity.this, PERMISSIONS_STORAGE,
                            REQUEST_WRITE_EXTERNAL_STORAGE);
                }
            } else {
                // This branch opens ImportActivity with only from, without pdfFile or the current
                // list.
                Intent intent = new Intent(CameraActivity.this, ImportActivity.class);
                intent.putExtra("from", from);
                startActivity(intent);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        }
        });
    }

    @Override
    protected void initData() {
        // Old preview and overlay views are dropped so repeated resumes do not stack previews.
        if (preAllView.getChildCount() > 0) {
            preAllView.removeAllViews();
        }
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
        // Opening, building the views and applying the flash mode share one try, so a failure at
        // any step is recorded to Crashlytics, shown as a toast and ends the activity.
        try {
            // Opens camera id 0; this throws when the camera cannot be opened, for example while
            // another client holds it.
            mCamera = Camera.open(0);
            CameraPreview mPreview = new CameraPreview(this, mCamera);
            // The overlay is added after the preview so it draws on top; touch focus and the focus
            // rectangle go through it.
            mOverCameraView = new OverCameraView(this);

            preAllView.addView(mPreview);
            preAllView.addView(mOverCameraView);

            // 获取并设置手机支持的闪光灯参数
            switchFlash();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);

            Toast.makeText(CameraActivity.this, R.string.tip22, Toast.LENGTH_SHORT).show();
            finish();
        }
        Intent intent = getIntent();
        if (intent != null) {
            "add".equals(intent.getStringExtra("from"));
        }
        // A pdfFile extra overrides the field once and is then removed from the intent, so later
        // resumes keep the current pdfFile unless onNewIntent supplies a new one.
        PdfFile file = (PdfFile) getIntent().getSerializableExtra("pdfFile");
        if (file != null) {

            this.pdfFile = file;
            intent.removeExtra("pdfFile");
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Releasing the back key finishes the activity and consumes the event.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            finish();
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Handles delete notices sent as ACTION_DELETE_IMAGE broadcasts carrying an imageFile extra.
     */
    BroadcastReceiver mBroadcastRecv = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent i) {
            if ("ACTION_DELETE_IMAGE".equals(i.getAction())) {
                ImageFile imageFile = (ImageFile) i.getSerializableExtra("imageFile");
                // Matches by imagePath and removes only the first match before returning; an
                // unknown path leaves the list unchanged.
                for (int index = 0; index < imageFileList.size(); index++) {
                    if (imageFile.imagePath.equals(imageFileList.get(index).imagePath)) {
                        imageFileList.remove(index);
                        refreshView();
                        return;
                    }
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Activity.RESULT_OK == resultCode) {
            // Request 100 rechecks all-files access on API 30 and later; below that level nothing
            // happens for this code.
            if (requestCode == 100) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    if (Environment.isExternalStorageManager()) {
                        Intent intent = new Intent(CameraActivity.this, ImportActivity.class);
                        intent.putExtra("from", "camera");
                        startActivity(intent);
                        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    } else {
                        Toast.makeText(CameraActivity.this, R.string.tip29, Toast.LENGTH_SHORT).show();
                    }
                }
            } else if (requestCode == ConstValue.RQ_SELECTED_IMAGE) {
                // A result from the screen started by navThis is passed straight to this
                // activity's caller, chaining the selection back up.
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }

    /**
     * Shows the most recently added image. When the list is empty, the thumbnail is hidden.
     */
    private void refreshView() {
        // The count label changes only while images remain; with none left the thumbnail block
        // becomes INVISIBLE and keeps its layout space.
        if (imageFileList.size() > 0) {
            Glide.with(mCtx).load(new File(imageFileList.get(imageFileList.size() - 1).imagePath)).override(120, 120).into(photoView);
            countView.setText((imageFileList.size()) + "");
        } else {
            photoAllView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Prepares every image for the multi-page editor inside the progress dialog, then opens
     * MulEditPageActivity with the same list.
     */
    private void navMultiplyPage() {
        mProgDlg.showDialog(new ProgressDlg.EventsInProgressDlg() {
            @Override
            public Object doInBackground(String... strings) {
                for (ImageFile imageFile : imageFileList) {
                    // Each bitmap is compressed to ConstValue.MAX_BITMAP_SIZE and decoded again
                    // before handleBitmap processes it.
                    byte[] result = ImageUtils.compressByQuality(imageFile.getBitmap(), ConstValue.MAX_BITMAP_SIZE);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(result, 0, result.length);
                    // The temporary check-rect path stays stored in SpUtils only for the duration
                    // of handleBitmap and is cleared right after.
                    SpUtils.saveTempCheckRectPath(imageFile.getViewImagePath());
                    Bitmap bitmap1 = handleBitmap(bitmap, imageFile);
                    SpUtils.clearTempCheckRectPath();
                    String tempDirectoryPath = getExternalFilesDir("temp").getPath() + File.separator + "camera_crop";
                    File file = new File(tempDirectoryPath);
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    // Output names are IMG_ plus the current time down to the millisecond and
                    // .jpg, under temp/camera_crop in the app's external files.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
                    String tempPath = file.getAbsolutePath() + File.separator + "IMG_" + dateFormat.format(new Date()) + ".jpg";

                    BitmapUtils.saveBitmap(bitmap1, tempPath, 100);
                    // Each ImageFile keeps its original imagePath; the processed copy is recorded
                    // separately in szCurrentImagePath.
                    imageFile.szCurrentImagePath = tempPath;
                }
                return null;
            }

            @Override
            public void onMainExecute(Object result) {
                MulEditPageActivity.navThis(mCtx, from, pdfFile, imageFileList);
            }
        });
    }

    /**
     * Guarded by isTakePhoto so repeated shutter taps start only one capture; PhotoSaveTask clears
     * the flag after the preview restarts.
     */
    private void takePhoto() {
        if( isTakePhoto ) return;
        try {
            isTakePhoto = true;
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // The shutter sound plays only when notification volume is above zero, and the player
            // releases itself when playback completes.
            if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
                Uri uri = Uri.parse("file:///system/media/audio/ui/camera_click.ogg");
                MediaPlayer mediaPlayer = MediaPlayer.create(CameraActivity.this, uri);
                mediaPlayer.setOnCompletionListener(MediaPlayer::release);
                mediaPlayer.start();
            }

            // The preview size is read here on the main thread and passed along because savePhoto
            // needs it to orient the bitmap.
            final int width = preAllView.getWidth();
            final int height = preAllView.getHeight();

            // The shutter, raw and postview callbacks are null; only the JPEG callback is given,
            // and it hands the bytes to PhotoSaveTask in the progress dialog.
            mCamera.takePicture(null, null, null, (data, camera) -> mProgDlg.showDialog(new PhotoSaveTask(this, data, width, height)));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(CameraActivity.this, R.string.tip22, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Cycles auto to on, on to off and anything else to auto, updates the icon, then applies the
     * mode; if the camera rejects it, a toast appears but flashStatus and the icon keep the new
     * value.
     */
    private void switchFlash() {
        if ("auto".equals(flashStatus)) {
            flashStatus = "on";
            flashImageView.setImageResource(R.mipmap.ic_flash_on);
        } else if ("on".equals(flashStatus)) {
            flashStatus = "off";
            flashImageView.setImageResource(R.mipmap.ic_flash_off);
        } else {
            flashStatus = "auto";
            flashImageView.setImageResource(R.mipmap.ic_flash_auto);
        }
        try {
            Camera.Parameters mParameters = mCamera.getParameters();
            mParameters.setFlashMode(flashStatus);
            mCamera.setParameters(mParameters);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(CameraActivity.this, R.string.tip23, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reached from PhotoSaveTask.doInBackground; it returns without saving when the external files
     * directory is unavailable.
     */
    final void savePhoto(byte[] data, int w, int h) {
        File pictureFileDir = getExternalFilesDir("temp");
        if (pictureFileDir == null) {
            return;
        }
        String tempDirectoryPath = pictureFileDir.getPath() + File.separator + "camera";
        File file = new File(tempDirectoryPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
        // Names follow the same IMG_ plus millisecond-timestamp pattern, under temp/camera.
        String szPreImagePath = file.getAbsolutePath() + File.separator + "IMG_" + dateFormat.format(new Date()) + ".jpg";
        File pictureFile = new File(szPreImagePath);

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(pictureFile);
            // The raw JPEG is written first; saveBitmap then writes the rotated, compressed image
            // to the same path.
            fos.write(data);

            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            // Orientation uses the preview width and height captured in takePhoto.
            bitmap = com.example.pdfmaker.common.BitmapUtils.setTakePicktrueOrientation(0, bitmap, w, h);

            byte[] resultBytes = ImageUtils.compressByQuality(bitmap, ConstValue.MAX_BITMAP_SIZE);
            Bitmap pictureBitmap = BitmapFactory.decodeByteArray(resultBytes, 0, resultBytes.length);
            com.example.pdfmaker.common.BitmapUtils.saveBitmap(pictureBitmap, szPreImagePath);

            final ImageFile imageFile = new ImageFile();
            imageFile.imagePath = szPreImagePath;
            imageFile.lastModified = pictureFile.lastModified();
            // The list grows before the UI update is posted, so the count shown includes this
            // photo.
            imageFileList.add(imageFile);
            // UI changes are posted to the main thread because this method is reached from
            // PhotoSaveTask.doInBackground.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    photoAllView.setVisibility(View.VISIBLE);
                    // Glide refuses loads for a destroyed activity, so the thumbnail load is
                    // skipped once the screen is gone.
                    if (!isDestroyed()) {
                        Glide.with(mCtx).load(new File(szPreImagePath)).override(120, 120).into(photoView);
                    }
                    countView.setText((imageFileList.size()) + "");
                }
            });
            // replace mode returns just this one image to the caller and closes after the first
            // successful capture.
            if ("replace".equals(from)) {
                Intent intent = new Intent();
                intent.putExtra("imageFile", imageFile);
                setResult(RESULT_OK, intent);
                finish();
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_WRITE_EXTERNAL_STORAGE) {
            // Only the first result, the write permission, is checked; on grant ImportActivity
            // opens with from set to camera.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(CameraActivity.this, ImportActivity.class);
                intent.putExtra("from", "camera");
                startActivity(intent);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            } else {
                Toast.makeText(CameraActivity.this, R.string.tip29, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 手动聚焦的回调
     */
    private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        // Ends a touch focus whether or not it succeeded: clears isFoucing, hides the rectangle
        // and cancels the pending timeout so its toast does not show.
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            /**重置isFoucing状态**/
            isFoucing = false;
            // 设置聚焦框隐藏
            mOverCameraView.disDrawTouchFocusRect();
            mHandler.removeCallbacks(mRunnable);
        }
    };

    /**
     * Set by a touch down and cleared by autoFocusCallback or the three-second timeout; while
     * true, further touches do not start a new focus.
     */
    private boolean isFoucing;
}
