/*
 * Runs a document-scanning camera screen. It opens the back camera on each resume, stacks a live
 * preview and a focus overlay inside preAllView, and releases the camera on pause. Each shutter
 * press saves the JPEG in a background dialog task, appends an ImageFile to imageFileList, and
 * animates a shrinking copy into the thumbnail counter. The mode held in `from` is set by the
 * launch intent or the mode pager, and it decides where a thumbnail tap leads: back to the caller,
 * to a single-crop screen, or into navMultiplyPage. navMultiplyPage compresses, edge-processes and
 * re-saves every image before opening the multi-page editor. The flags isTakePhoto and isFocusing,
 * together with the sensor helper's focus lock, are shared by capture, tap focus and motion focus.
 */
package com.example.pdfmaker.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.airbnb.lottie.LottieAnimationView;
import com.blankj.utilcode.util.ImageUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.example.pdfmaker.R;
import com.example.pdfmaker.base.ProgressDlg;
import com.example.pdfmaker.common.LauncherUtil;
import com.example.pdfmaker.fragment.FragmentEmpty;
import com.example.pdfmaker.utils.BitmapUtils;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.GlobalSetting;
import com.example.pdfmaker.utils.PathUtils;
import com.example.pdfmaker.utils.PopupVipTips;
import com.example.pdfmaker.utils.SensorEvent;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.view.ExportProgressDialog;
import com.example.pdfmaker.view.camera.CameraPreview;
import com.example.pdfmaker.view.camera.OverCameraView;
import com.example.pdfmaker.vo.ConstValue;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;
import com.lihang.ShadowLayout;
import com.makeramen.roundedimageview.RoundedImageView;
import com.telnono.zibin.luban.Luban;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView;

import org.xutils.view.annotation.ViewInject;

/**
 * Screen state lives in instance fields that UI callbacks, camera callbacks and background dialog
 * tasks all share. imageFileList in particular is appended to by the background save task and read
 * on the main thread.
 */
public class NewCameraActivity extends BaseActivity {

    @ViewInject(R.id.backView)
    private ImageView backView;

    @ViewInject(R.id.preAllView)
    private FrameLayout preAllView;

    @ViewInject(R.id.closeImageView)
    private ImageView closeImageView;

    @ViewInject(R.id.flashImageView)
    private ImageView flashImageView;

    @ViewInject(R.id.gridImageView)
    private ImageView gridImageView;

    @ViewInject(R.id.gridAllView)
    private RelativeLayout gridAllView;

    @ViewInject(R.id.photoView)
    private RoundedImageView photoView;

    @ViewInject(R.id.countView)
    private TextView countView;

    @ViewInject(R.id.photoAllView)
    private RelativeLayout photoAllView;

    @ViewInject(R.id.nextStepView)
    private ShadowLayout nextStepView;

    @ViewInject(R.id.nextStepTextView)
    private TextView nextStepTextView;

    @ViewInject(R.id.toolbarView)
    private LinearLayout toolbarView;

    @ViewInject(R.id.importImageView)
    private ImageView importImageView;

    @ViewInject(R.id.rl_take_image)
    private RelativeLayout rl_take_image;

    /**
     * Opened in setCameraPreview on every resume and set back to null in onPause. Camera calls
     * elsewhere either check it for null or sit inside try/catch.
     */
    private Camera mCamera;

    @ViewInject(R.id.iv_preview_image)
    private ImageView iv_preview_image;

    /**
     * Mode string that routes the thumbnail tap, the single-or-A4 handling in navMultiplyPage, and
     * the "replace" early return in savePhoto. initView defaults it to "docs", and onPageSelected
     * rewrites it when a tab is chosen.
     */
    private String from = null;

    ProgressDlg mProgDlg;
    /**
     * Images in capture order, possibly seeded from the launch intent. initView shows the first
     * entry as the thumbnail, while refreshView and the end of the preview animation show the
     * last.
     */
    private ArrayList<ImageFile> imageFileList;
    private PdfFile pdfFile;
    /**
     * Holds "auto", "on" or "off", which is passed straight to Camera.Parameters.setFlashMode. It
     * is reloaded from SpUtils each time the camera opens and saved back only when switchFlash
     * applies successfully.
     */
    private String flashStatus = "auto";
    /**
     * Set when a focus request starts, and cleared either by autoFocusCallback or by the 3-second
     * fallback runnable posted in setFocus. The touch handlers ignore ACTION_DOWN while it is
     * true.
     */
    private boolean isFocusing;
    private OverCameraView mOverCameraView;

    PopupVipTips mPopupVipTips;
    SensorEvent sensorEvent;
    @ViewInject(R.id.lot_animation)
    LottieAnimationView lot_animation;
    @ViewInject(R.id.img_guider)
    ImageView img_guider;
    @ViewInject(R.id.img_guider_preview)
    ImageView img_guider_preview;
    /**
     * Main-looper handler used for the initial centre focus and the focus fallback. mRunnable
     * keeps the most recent fallback so autoFocusCallback can cancel it.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mRunnable;
    @ViewInject(R.id.vp_scroll)
    ViewPager vp_scroll;
    /**
     * Three tab titles built in initView. Indexes 0, 1 and 2 map to "imageToText", "doc" and
     * "scanIdCard" in onPageSelected.
     */
    String[] mArrayPagers = null;
    EmptyAdapter mAdapterEmpty;
    CommonNavigator mCommonNavigator;
    @ViewInject(R.id.magic_indicator)
    MagicIndicator magic_indicator;
    @ViewInject(R.id.ll_single_side)
    LinearLayout ll_single_side;
    @ViewInject(R.id.ll_double_side)
    LinearLayout ll_double_side;
    @ViewInject(R.id.ll_passport)
    LinearLayout ll_passport;

    @ViewInject(R.id.rl_center_a4)
    RelativeLayout rl_center_a4;
    @ViewInject(R.id.view_l_h_a4)
    View view_l_h_a4;
    @ViewInject(R.id.view_r_h_a4)
    View view_r_h_a4;

    @ViewInject(R.id.rl_center_passport)
    RelativeLayout rl_center_passport;
    @ViewInject(R.id.view_l_h_pp)
    View view_l_h_pp;
    @ViewInject(R.id.view_r_h_pp)
    View view_r_h_pp;

    @ViewInject(R.id.ll_guider)
    LinearLayout ll_guider;
    @ViewInject(R.id.tv_skip)
    TextView tv_skip;
    @ViewInject(R.id.tv_next)
    TextView tv_next;

    @ViewInject(R.id.ll_id_card_container)
    LinearLayout ll_id_card_container;

    @ViewInject(R.id.ll_rect_a4)
    View ll_rect_a4;
    @ViewInject(R.id.ll_rect_passport)
    View ll_rect_passport;

    @ViewInject(R.id.tv_double_page_tip)
    TextView tv_double_page_tip;
    /**
     * Counts shots in double-sided ID mode. It is reset to 1 when that mode is picked and after
     * navMultiplyPage finishes. The first successful shot raises it to 2 and switches the tip to
     * the back side; the second raises it to 3 and starts navMultiplyPage.
     */
    int nCameraCount=1;
    /**
     * Empty outside the ID tab, otherwise "idCard_Single", "idCard_Double" or "idCard_Passport".
     * It is cleared on every page change. navMultiplyPage reads it to choose between padding each
     * image onto its own page and merging all images into one.
     */
    String mszIdCardCaptureMode="";

    /**
     * Each overload fills in defaults and hands on to the six-argument form. The two-string form
     * passes null for both the PDF file and the image list.
     */
    public static void navThis(Context ctx) {
        navThis(ctx, "","");
    }

    public static void navThis(Context ctx, String from) {
        navThis(ctx, from,"");
    }

    public static void navThis(Context ctx, String from, PdfFile pdfFile) {
        navThis(ctx, from, pdfFile, null);
    }

    public static void navThis(Context ctx, String from,String szPager) {
        navThis(ctx, from,null,null,szPager);
    }

    /**
     * When no pager name is given, the camera opens with "docs" as its cameraMode extra.
     */
    public static void navThis(Context ctx, String from, PdfFile pdfFile, ArrayList<ImageFile> imageFileList) {
        navThis(ctx,from,pdfFile,imageFileList,"docs");
    }

    /**
     * The cast to Activity is unconditional, so ctx must be an Activity. The result comes back
     * under RQ_SELECTED_IMAGE, which this class's own onActivityResult also forwards upward when
     * it launches a child this way.
     */
    public static void navThis(Context ctx, String from, PdfFile pdfFile, ArrayList<ImageFile> imageFileList,String szPager) {
        Intent intent = new Intent(ctx, NewCameraActivity.class);
        intent.putExtra("from", from);
        intent.putExtra("pdfFile", pdfFile);
        intent.putExtra("cameraMode", szPager);
        // The list is attached only when non-null; otherwise initView creates an empty list for
        // the new screen.
        if (imageFileList != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("arrayImages", imageFileList);
            intent.putExtras(bundle);
        }
        ((Activity) ctx).startActivityForResult(intent, ConstValue.RQ_SELECTED_IMAGE);
        ((Activity) ctx).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_camera);

        // initView must run first because it reads the extras, sets `from` and fills the views
        // that the later steps use. initData comes last because its ID-card check depends on
        // `from`.
        initView();
        //初始化 聚焦、重置
        sensorEvent = SensorEvent.getInstance();
        // Motion-triggered focus. When the sensor helper reports a focus event and focus isn't
        // locked, focus is aimed at the horizontal centre, 100 dp above the vertical centre. For a
        // 1080x2340 screen at density 3 that gives x=540 and y=1170-300=870.
        sensorEvent.setCameraFocusListener(new SensorEvent.CameraFocusListener() {
            @Override
            public void onFocus() {
                if (mCamera != null) {
                    DisplayMetrics metrics = getResources().getDisplayMetrics();
                    if (metrics != null) {
                        int nWidth = metrics.widthPixels;
                        int nHeight = metrics.heightPixels;
                        if(sensorEvent!=null&& !sensorEvent.isFocusLocked()) {
                            // nWidth/2 is integer division before the widening to float, so an odd
                            // width such as 1081 gives 540.
                            float x = nWidth/2;
                            float y = (float) (nHeight/2) - SizeUtils.dp2px(100f);
                            isFocusing = true;
                            setFocus(x, y);
                        }
                    }
                }
            }
        });
        // The first-run guide animation plays only while the SpUtils flag is set. The first
        // shutter press clears the flag and hides the animation.
        if(SpUtils.getIsFirstCameraGuider()){
            lot_animation.setAnimation("lottie/guider_camera.json");
            lot_animation.playAnimation();
        }
        tv_skip.setOnClickListener(v->{
            FirebaseUtils.logEvent("NEWGUIDE_CAMERA_SKIP_TAP");
            ll_guider.setAnimation(AnimationUtils.loadAnimation(mCtx,R.anim.out_from_top));
            ll_guider.setVisibility(View.INVISIBLE);
        });
        // After "next", the guide preview image stays visible and the import button's container is
        // hidden. While img_guider_preview is visible, the shutter runs navGuilderTest instead of
        // taking a picture.
        tv_next.setOnClickListener(v->{
            ll_guider.setAnimation(AnimationUtils.loadAnimation(mCtx,R.anim.out_from_top));
            ll_guider.setVisibility(View.INVISIBLE);
            img_guider_preview.setVisibility(View.VISIBLE);
            ((View)importImageView.getParent()).setVisibility(View.INVISIBLE);
            FirebaseUtils.logEvent("NEWGUIDE_CAMERA_NEXT_TAP");
        });
        // Other screens broadcast ACTION_DELETE_IMAGE with the removed ImageFile, so this list and
        // its thumbnail stay in step with deletions made elsewhere.
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("ACTION_DELETE_IMAGE");
        registerReceiver(mBroadcastRecv, mFilter);

        initData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Opening the camera here pairs with the release in onPause, so the camera is held only
        // while the screen is in the foreground.
        setCameraPreview();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The preview views are removed while the camera is still open. onResume opens the camera
        // again and rebuilds them.
        preAllView.removeAllViews();
        try{
            if (mCamera != null) {
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        // A capture whose callback is dropped by the release must not block the next shot.
        isTakePhoto = false;
        // Undoes any lock left by an unfinished focus or capture, so motion focus works again
        // after returning.
        if(sensorEvent!=null)
            sensorEvent.unlockFocus();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the stored intent is replaced. initView isn't rerun, so `from`, the list and the
        // mode bar keep their current values; only later getIntent() reads see the new extras.
        setIntent(intent);
    }

    BroadcastReceiver mBroadcastRecv = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Entries are matched by imagePath, and only the first match is removed. refreshView
            // redraws only while entries remain.
            if("ACTION_DELETE_IMAGE".equals(intent.getAction())){
                //删除图片
                ImageFile deletedFile = (ImageFile) intent.getSerializableExtra("imageFile");
                for(int i=0; i<imageFileList.size();++i){
                    if(deletedFile.imagePath.equals(imageFileList.get(i).imagePath)){
                        imageFileList.remove(i);
                        refreshView();
                        break;
                    }
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(mBroadcastRecv);

        try{
            if (mCamera != null) {
                mCamera.release();

                mCamera.stopPreview();
                mCamera.setPreviewCallback(null);
                mCamera.setPreviewCallbackWithBuffer(null);
                mCamera = null;
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected void initView() {
        // Built before anything else because both the pager adapter and the indicator size
        // themselves from this array.
        mArrayPagers = new String[]{getString(R.string.to_text_word),getString(R.string.docs),getString(R.string.id_card)};
        FirebaseUtils.logEventScanner("CAMERA_DISPLAY");
        super.initView();

        mProgDlg = new ProgressDlg(mCtx);
        LauncherUtil.addAcvivity(this);
        from = getIntent().getStringExtra("from");
        imageFileList = (ArrayList<ImageFile>)getIntent().getSerializableExtra("arrayImages");
        pdfFile = (PdfFile)getIntent().getSerializableExtra("pdfFile");

        // An empty or missing `from` becomes "docs", which makes the delayed pager block select
        // tab 1.
        if(Utility.isNullOrEmpty(from))
           from = "docs";

        if(imageFileList==null){
            imageFileList = new ArrayList<ImageFile>();
        }
        // The cameraMode extra "idCard" shows the ID mode bar at once; the delayed block then
        // selects single-side mode.
        if("idCard".equals(getIntent().getStringExtra("cameraMode"))){
            ll_id_card_container.setVisibility(View.VISIBLE);
        }
        // A passed-in list shows its first image as a 32x48 dp thumbnail, together with the count.
        if(imageFileList.size() > 0){
            Glide.with(this)
                    .load(new File(imageFileList.get(0).imagePath))
                    .override(Utility.dip2px(mCtx,32),Utility.dip2px(mCtx,48))
                    .into(photoView);
            countView.setText(String.valueOf(imageFileList.size()));
            photoAllView.setVisibility(View.VISIBLE);
        }

        setFocusTouchListener();

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseUtils.logEvent("CAMERA_EXIT_TAP");
                finish();
            }
        });

        rl_take_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // During the guide, the shutter feeds a prepared test image to the crop screen
                // instead of using the camera.
                if(img_guider_preview.getVisibility()==View.VISIBLE){
                    navGuilderTest();
                    return;
                }
                if(imageFileList.size()>=ImportActivity.MAX_SELECTED_COUNT  ) {
                    // The tip4 string contains the literal "49", which is replaced with the actual
                    // limit. The check is inclusive, so no capture goes ahead once the list
                    // holds MAX_SELECTED_COUNT.
                    String szTitle = getResources().getString(R.string.tip4).replace("49",""+ImportActivity.MAX_SELECTED_COUNT);

                    Toast.makeText(NewCameraActivity.this, szTitle, Toast.LENGTH_SHORT).show();
                }
                else {
                    // Past the limit check, the close icon is hidden and the capture starts. The
                    // guide flag and animation are cleared only for a real shot.
                    closeImageView.setVisibility(View.GONE);
                    FirebaseUtils.logEvent("CAMERA_CAMERA_TAP", null);
                    takePhoto();
                    SpUtils.setIsFirstCameraGuider(false);
                    lot_animation.setVisibility(View.INVISIBLE);
                }
            }
        });

        flashImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseUtils.logEvent("CAMERA_FLASH_TAP");
                switchFlash();
            }
        });

        gridImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseUtils.logEvent("CAMERA_GRIDLINES_TAP");
                // Toggles the grid overlay between GONE and VISIBLE and swaps the icon to match.
                if(gridAllView.getVisibility() == View.GONE){
                    gridAllView.setVisibility(View.VISIBLE);
                    gridImageView.setImageResource(R.mipmap.ic_grid_on);
                }else{
                    gridAllView.setVisibility(View.GONE);
                    gridImageView.setImageResource(R.mipmap.ic_grid_off);
                }
            }
        });

        photoAllView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes by `from`. "addEdit" returns the list to the caller. "imageToText"
                // batch-processes only for VIP users and otherwise opens the VIP screen.
                // "scanIdCard" batch-processes directly. Any other mode sends exactly one image to
                // the single crop screen and two or more to the batch.
                Bundle params = new Bundle();
                params.putInt("num",imageFileList.size());
                if("addEdit".equals(from)){
                    Intent intent = new Intent();
                    intent.putExtra("arrayImages", imageFileList);
                    setResult(RESULT_OK, intent);
                    finish();
                }else if("imageToText".equals(from)){
                    if(GlobalSetting.isVip){
                        navMultiplyPage();
                    }else{
                        VipActivity.navThis(mCtx,"imageToText");
                    }
                }
                else if("scanIdCard".equals(from)){
                    navMultiplyPage();
                }
                else if(imageFileList.size() == 1) {
                    FirebaseUtils.logEvent("CAMERA_PHOTOSINGLE_TAP", params);
                    Cut2Activity.navThis(mCtx, from, pdfFile, imageFileList);
                    // The thumbnail is hidden a second later, after the crop screen has started
                    // opening.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            photoAllView.setVisibility(View.INVISIBLE);
                        }
                    },1000);

                }else{
                    FirebaseUtils.logEvent("CAMERA_PHOTOBATCH_TAP",params);
                    navMultiplyPage();
                }
            }
        });

        nextStepTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With at least one image, CutActivity receives the list, the mode and the PDF
                // file. An empty list shows tip12 instead.
                if (imageFileList.size() > 0) {
                    Intent intent = new Intent();
                    intent.setClass(mCtx, CutActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("arrayImages",imageFileList);
                    intent.putExtras(bundle);
                    intent.putExtra("from",from);
                    intent.putExtra("pdfFile",pdfFile);
                    startActivity(intent);
                    overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
                }
                else{
                    Toast.makeText(mCtx,R.string.tip12,Toast.LENGTH_SHORT).show();
                }
            }
        });

        ((View)importImageView.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseUtils.logEvent("CAMERA_IMAGE_TAP");
                importImage();
            }
        });

        vp_scroll.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Every ID overlay, the double-side tip, the thumbnail and the next button are
                // reset before the new tab is applied. imageFileList keeps its entries even though
                // the thumbnail is hidden.
                ll_id_card_container.setVisibility(View.GONE);
                ll_rect_a4.setVisibility(View.GONE);
                ll_rect_passport.setVisibility(View.GONE);
                mszIdCardCaptureMode="";
                tv_double_page_tip.setVisibility(View.INVISIBLE);
                photoAllView.setVisibility(View.INVISIBLE);
                nextStepView.setVisibility(View.GONE);
                if(position == 0){
                    from = "imageToText";
                }else if(position == 1){
                    from = "doc";
                }else if(position ==2){
                    ll_id_card_container.setVisibility(View.VISIBLE);
                    // performClick runs the single-side handler below, so the A4-ratio frame and
                    // the blue border are set as if the user had tapped it.
                    ll_single_side.performClick();
                    from = "scanIdCard";
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Each of the three ID options sets mszIdCardCaptureMode, shows either the A4-ratio frame
        // or the passport frame, and moves the blue border onto its own first child while clearing
        // the border from the other two.
        ll_single_side.setOnClickListener(v->{
            mszIdCardCaptureMode = "idCard_Single";
            tv_double_page_tip.setVisibility(View.INVISIBLE);
            ll_rect_a4.setVisibility(View.VISIBLE);
            ll_rect_passport.setVisibility(View.GONE);
            ll_single_side.getChildAt(0).setBackground(getResources().getDrawable(R.drawable.shape_border_blue_1));
            ll_passport.getChildAt(0).setBackground(null);
            ll_double_side.getChildAt(0).setBackground(null);
        });
        // Double-sided mode restarts the shot count at 1 and shows the front-page tip. The tip
        // text advances in takePhoto as shots succeed.
        ll_double_side.setOnClickListener(v->{
            mszIdCardCaptureMode = "idCard_Double";
            tv_double_page_tip.setVisibility(View.VISIBLE);
            ll_rect_a4.setVisibility(View.VISIBLE);
            ll_rect_passport.setVisibility(View.GONE);
            ll_double_side.getChildAt(0).setBackground(getResources().getDrawable(R.drawable.shape_border_blue_1));
            ll_passport.getChildAt(0).setBackground(null);
            ll_single_side.getChildAt(0).setBackground(null);
            tv_double_page_tip.setText(getResources().getString(R.string.front_page));
            nCameraCount =1;
        });
        ll_passport.setOnClickListener(v->{
            mszIdCardCaptureMode = "idCard_Passport";
            tv_double_page_tip.setVisibility(View.INVISIBLE);
            ll_rect_a4.setVisibility(View.GONE);
            ll_rect_passport.setVisibility(View.VISIBLE);
            ll_single_side.getChildAt(0).setBackground(null);
            ll_double_side.getChildAt(0).setBackground(null);
            ll_passport.getChildAt(0).setBackground(getResources().getDrawable(R.drawable.shape_border_blue_1));
        });
        // The adapter and indicator are installed 100 ms after initView. Choosing a tab other than
        // the current one runs onPageSelected, which rewrites `from` (tab 1 sets it to "doc") and
        // resets the ID overlays. The pager and indicator are already hidden by the end of
        // initView; for the listed modes this block also hides the indicator's parent.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mAdapterEmpty = new EmptyAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
                vp_scroll.setAdapter(mAdapterEmpty);
                initIndicatorNav();
                ViewPagerHelper.bind(magic_indicator,vp_scroll);
                if("toTextWord".equals(from)){
                    vp_scroll.setCurrentItem(0);
                }else if("docs".equals(from)){
                    vp_scroll.setCurrentItem(1);
                }else if("idCard".equals(getIntent().getStringExtra("cameraMode"))){
                    vp_scroll.setCurrentItem(0);

                    ll_single_side.performClick();
                }
                if("importPicture".equals(from)||"imageToText".equals(from)||"smartScan".equals(from)){
                    vp_scroll.setVisibility(View.GONE);
                    ((View)magic_indicator.getParent()).setVisibility(View.GONE);
                    magic_indicator.setVisibility(View.GONE);
                }
            }
        },100);

        // Sizes the A4 frame at once and the passport frame after layout; see initArea.
        initArea();
        vp_scroll.setVisibility(View.GONE);
        magic_indicator.setVisibility(View.GONE);
    }


    @Override
    protected void initData() {
        Intent intent = getIntent();
        if(intent!=null){
            // ID scanning always starts from an empty list, discarding any images passed in, so
            // the merge step in navMultiplyPage only sees shots taken here.
            if("scanIdCard".equals(from)){
                imageFileList.clear();
                photoAllView.setVisibility(View.INVISIBLE);
                nextStepView.setVisibility(View.GONE);
            }
        }
        // The extra is removed after copying, so a later read of the same intent won't pick up the
        // file again.
        PdfFile tempPDF = (PdfFile) getIntent().getSerializableExtra("pdfFile");
        if(tempPDF!=null){
            pdfFile=tempPDF;
            intent.removeExtra("pdfFile");
        }
    }

    private void navGuilderTest(){
        // The entry points at guider_test.jpg in the image temp folder, with all three paths set
        // to it; nothing is written to that file here.
        String szTestPath = PathUtils.getImageTempPath() + File.separator + "guider_test.jpg";
        ImageFile imageFile = new ImageFile();
        imageFile.imagePath = szTestPath;
        imageFile.szCurrentImagePath = szTestPath;
        imageFile.szOriginA4Path = szTestPath;
        imageFileList.add(imageFile);
        Cut2Activity.navThis(mCtx, from, pdfFile, imageFileList);
    }
    private void setCameraPreview() {
        try{
            // On failure the screen shows tip22 and finishes. The flash mode is restored from
            // SpUtils only when the open succeeds.
            mCamera = Camera.open(0);  // 打开0为后置摄像头，1为前置摄像头
            flashStatus = SpUtils.getCameraFlashMode();
            setFlashStatus();
        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(this, R.string.tip22, Toast.LENGTH_SHORT).show();
            finish();
        }
        if(sensorEvent!=null)
            sensorEvent.restFocus();

        // Views left from an earlier resume are cleared so only one preview and one overlay exist.
        if(preAllView.getChildCount() > 0){
            preAllView.removeAllViews();
        }

        // The overlay is added after the preview, so it is drawn on top and receives the focus
        // rectangle.
        CameraPreview mPreview = new CameraPreview(this, this.mCamera);
        mOverCameraView = new OverCameraView(this);

        preAllView.addView(mPreview);
        preAllView.addView(mOverCameraView);

        // 300 ms after opening, focus is requested once at the screen centre. The null checks
        // cover a pause that releases the camera within that delay.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mOverCameraView!= null && mCamera != null) {
                    mOverCameraView.setTouchFoucusRect(mCamera, autoFocusCallback,
                            mCtx.getResources().getDisplayMetrics().widthPixels * 0.5f,
                            mCtx.getResources().getDisplayMetrics().heightPixels * 0.5f);
                }
            }
        }, 300);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_OK){

            // Request code 100 opens the import screen only on API 30 and above, and only when
            // Environment.isExternalStorageManager reports all-files access; otherwise it shows
            // tip29.
            if(requestCode == 100){
                if(Build.VERSION.SDK_INT>=30){
                    if(Environment.isExternalStorageManager()){
                        Intent intent = new Intent(mCtx, ImportActivity.class);
                        intent.putExtra("from", "camera");
                        startActivity(intent);
                        overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
                    }
                    else {
                        Toast.makeText(mCtx, R.string.tip29,Toast.LENGTH_SHORT).show();
                    }
                }

            }
            else if(requestCode == ConstValue.RQ_SELECTED_IMAGE){
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }

    private void initArea(){
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rl_center_a4.getLayoutParams();
        // The A4 frame is 80% of the screen width, with height 0.7070707 times that. A 1080 px
        // screen gives 864 x 610 (864*0.7070707 = 610.9, truncated). The two side bars take the
        // same height.
        float fWidth = (float) mCtx.getResources().getDisplayMetrics().widthPixels * 0.8f;
        layoutParams.width = (int) fWidth;
        layoutParams.height = (int) (fWidth * 0.7070707f);
        view_l_h_a4.getLayoutParams().height = layoutParams.height;
        view_r_h_a4.getLayoutParams().height = layoutParams.height;
        // Posted so preAllView has been measured. The passport frame starts at width*1.408 and is
        // capped at preAllView's height minus 140 dp. With width 864, a 1500 px preview and
        // density 3: 864*1.408 = 1216 exceeds 1500-420 = 1080, so height becomes 1080 and width
        // becomes 250*1080/352 = 767.
        preAllView.post(new Runnable() {
            @Override
            public void run() {
                float fH_Space = (float) preAllView.getHeight() - Utility.dip2px(mCtx,140);
                float fWidth = (float) mCtx.getResources().getDisplayMetrics().widthPixels * 0.8f;
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rl_center_passport.getLayoutParams();
                float fHeight = (fWidth * 1.408f);
                if(fHeight>fH_Space){
                    // 高度不够时按 250:352 的比例缩小
                    fHeight = fH_Space;
                    fWidth = 250f * (fH_Space/352f);
                }
                layoutParams.width = (int) fWidth;
                layoutParams.height = (int) fHeight;
                view_l_h_pp.getLayoutParams().height = layoutParams.height;
                view_r_h_pp.getLayoutParams().height = layoutParams.height;
            }
        });
    }

    private void initIndicatorNav(){
        mCommonNavigator = new CommonNavigator(mCtx);
        // Items are a fixed 80 dp wide instead of stretching. Normal and selected colours are both
        // white, so only the line indicator marks the current tab.
        mCommonNavigator.setAdjustMode(false);
        mCommonNavigator.setItemWidth(Utility.dip2px(mCtx,80));
        mCommonNavigator.setAdapter( new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return mArrayPagers.length;
            }

            @Override
            public IPagerTitleView getTitleView(Context context, int index) {
                ColorTransitionPagerTitleView simplePagerTitleView = new ColorTransitionPagerTitleView(context);
                simplePagerTitleView.setNormalColor(getResources().getColor(R.color.white));
                simplePagerTitleView.setSelectedColor(getResources().getColor(R.color.white));
                simplePagerTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP,10);
                // The index is stored in the tag and read back on click to select the matching
                // page.
                simplePagerTitleView.setTag(index);
                simplePagerTitleView.setText(mArrayPagers[index]);
                simplePagerTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        vp_scroll.setCurrentItem(Utility.getSafeInt32(view.getTag()));
                    }
                });;
                return simplePagerTitleView;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator indicator = new LinePagerIndicator(context);
                indicator.setMode(LinePagerIndicator.MODE_WRAP_CONTENT);
                indicator.setTopMargin(Utility.dip2px(mCtx, 32));
                // Passing false with a count equal to the tab count gives every tab the same theme
                // colour for the line.
                indicator.setColors(false,mArrayPagers.length, getResources().getColor(R.color.theme_btn_color));

                return indicator;
            }
        });
        magic_indicator.setNavigator(mCommonNavigator);
    }
    /**
     * Shows the newest image and the total count. An empty list leaves the previous thumbnail and
     * count as they were.
     */
    private void refreshView(){
        if(imageFileList.size() > 0){
            Glide.with(mCtx)
                    .load(new File(imageFileList.get(imageFileList.size()-1).imagePath))
                    .override(Utility.dip2px(mCtx,32),Utility.dip2px(mCtx,48))
                    .into(photoView);
            countView.setText(imageFileList.size()+"");
        }
    }

    /**
     * Per-image progress dialog shown alongside mProgDlg. It is dismissed in onMainExecute only if
     * the activity is alive and the dialog is still showing.
     */
    ExportProgressDialog mExportProgressDlg;
    /**
     * For each image, in the background, it posts progress to the UI, sets filterType 5, and
     * compresses with Luban (on IOException the old path is kept). It then recompresses to at most
     * MAX_BITMAP_SIZE, decodes, runs handleBitmap, and saves a new JPEG under temp/camera_crop.
     * szCurrentImagePath and szOriginA4Path point to that file, while imagePath points to the
     * Luban output.
     */
    final void navMultiplyPage(){
        mExportProgressDlg = new ExportProgressDialog(mCtx);
        mExportProgressDlg.show();
        mProgDlg.showDialog(new ProgressDlg.EventsInProgressDlg() {
            @Override
            public Object doInBackground(String... params) {
                //开始在后台执行导出
                ArrayList<Bitmap>arrayTemp=new ArrayList<>();
                int nCurrent = 0;
                for(ImageFile imageFile:imageFileList){
                    final int nCurrentImage=nCurrent;
                    ++nCurrent;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mExportProgressDlg.setProgress(nCurrentImage, imageFileList.size());
                        }
                    });
                    imageFile.filterType = 5;
                    try {
                        imageFile.imagePath = Luban.with(mCtx).get(imageFile.imagePath).getAbsolutePath();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    byte[] datas = ImageUtils.compressByQuality(imageFile.getBitmap(), ConstValue.MAX_BITMAP_SIZE);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(datas, 0, datas.length);

                    Log.d(TAG, "开始检测边缘....");
                    // The temporary check path is stored for the duration of handleBitmap and
                    // cleared right after it.
                    SpUtils.saveTempCheckRectPath(imageFile.getViewImagePath());
                    Bitmap finalBitmap = handleBitmap(bitmap, imageFile);
                    SpUtils.clearTempCheckRectPath();
                    Log.d(TAG, "检测边缘成功....");
                    // arrayTemp keeps each processed bitmap before any A4 padding; only the
                    // double-sided merge below uses it.
                    arrayTemp.add(finalBitmap);
                    // In ID mode the single-side and passport options (and an empty mode) place
                    // each image on its own A4 page. Double-sided shots stay unpadded so both
                    // sides can be merged afterwards.
                    if("scanIdCard".equals(from)&&!mszIdCardCaptureMode.equals("idCard_Double")){
                        finalBitmap = createA4Page(finalBitmap);
                    }
                    String szPath = getExternalFilesDir("temp").getPath() + File.separator + "camera_crop";
                    File PhotoFolder = new File(szPath);
                    if (!PhotoFolder.exists()) {    //如果不存在
                        PhotoFolder.mkdirs();
                    }
                    // Names carry millisecond resolution, for example IMG_20240101_120000123.jpg.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
                    String filePath = PhotoFolder.getAbsolutePath() + File.separator
                            + "IMG_" + simpleDateFormat.format(new Date()) + ".jpg";
                    BitmapUtils.saveBitmap(finalBitmap, filePath,100);
                    imageFile.szCurrentImagePath=filePath;
                    imageFile.szOriginA4Path=filePath;
                }
                //idCard_Double 考贝为一张图片
                if(mszIdCardCaptureMode.equals("idCard_Double")){
                    // Double-sided mode replaces the whole list with one ImageFile for the merged
                    // page. The original entries are kept in its obj field, and the merged bitmap
                    // is recycled once saved.
                    Bitmap finalBitmap = createDoubleA4page(arrayTemp);
                    String szPath = getExternalFilesDir("temp").getPath() + File.separator + "camera_crop";
                    File PhotoFolder = new File(szPath);
                    if (!PhotoFolder.exists()) {    //如果不存在
                        PhotoFolder.mkdirs();
                    }
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
                    String filePath = PhotoFolder.getAbsolutePath() + File.separator
                            + "IMG_" + simpleDateFormat.format(new Date()) + ".jpg";
                    BitmapUtils.saveBitmap(finalBitmap, filePath,100);
                    ImageFile tempImageFile = new ImageFile();
                    tempImageFile.imagePath = filePath;
                    tempImageFile.szCurrentImagePath=filePath;
                    tempImageFile.szOriginA4Path=filePath;
                    ArrayList<ImageFile>arrayTempFiles = new ArrayList<>();
                    for(ImageFile imageFile:imageFileList){
                        arrayTempFiles.add(imageFile);
                    }
                    tempImageFile.obj=arrayTempFiles;
                    imageFileList.clear();
                    imageFileList.add(tempImageFile);

                    finalBitmap.recycle();
                }
                return null;
            }

            @Override
            public void onMainExecute(Object o) {
                if(mExportProgressDlg!=null&&!NewCameraActivity.this.isDestroyed()&&mExportProgressDlg.isShowing())
                    mExportProgressDlg.dismiss();

                // The editor receives the list as processed above, which after a double-sided
                // merge holds a single entry.
                MulEditPageActivity.navThis(mCtx,from,pdfFile,imageFileList);
                // The shot count resets at once, but the front-page tip text returns only after
                // 1.5 s.
                nCameraCount=1;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tv_double_page_tip.setText(getResources().getString(R.string.front_page));
                    }
                },1500);
            }

        },false);
    }
    /**
     * Blocks overlapping captures. It is set before takePicture and cleared after the save
     * finishes, or in onPause when a pending callback is dropped.
     */
    boolean isTakePhoto;
    /**
     * Written by savePhoto on the background thread and read in onMainExecute once that task has
     * finished.
     */
    private boolean mSavePhotoFailed;
    private void takePhoto() {
        if(isTakePhoto)
            return;
        try{
            isTakePhoto = true;
            AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // The shutter sound plays only when the notification volume isn't zero. The player
            // releases itself on completion.
            if (mAudioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
                MediaPlayer mPlayer = MediaPlayer.create(this, Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
                if (mPlayer != null) {
                    mPlayer.setOnCompletionListener(mp -> mp.release());
                    mPlayer.start();
                }
            }
            // The preview size is read on the main thread here because savePhoto runs later on a
            // background thread.
            final int width = preAllView.getWidth();
            final int height = preAllView.getHeight();
            // The focus lock keeps motion-triggered focus from firing during the capture.
            // onMainExecute unlocks it.
            if(sensorEvent!=null)
                sensorEvent.lockFocus();

            // Only the JPEG callback is supplied; shutter, raw and postview are null.
            mCamera.takePicture(null, null, null, (data, camera) -> {
                mProgDlg.showDialog(new ProgressDlg.EventsInProgressDlg() {
                    @Override
                    public Object doInBackground(String... params) {
                        mSavePhotoFailed = false;
                        savePhoto(data, width, height);
                        return null;
                    }
                    @Override
                    public void onMainExecute(Object o){
                        if(sensorEvent!=null)
                            sensorEvent.unlockFocus();
                        if(mSavePhotoFailed){
                            Toast.makeText(mCtx, R.string.tip20, Toast.LENGTH_SHORT).show();
                        }
                        else if("idCard_Double".equals(mszIdCardCaptureMode)){
                            nCameraCount++;
                            if(nCameraCount==2){
                                tv_double_page_tip.setText(getResources().getString(R.string.back_page));
                            }
                            else {
                                navMultiplyPage();
                            }
                        }
                        // The camera stops its preview after takePicture, so it is restarted here
                        // whether or not the save succeeded.
                        startPreview();
                        isTakePhoto = false;
                    }
                });
            });
        }catch (Exception e){
            Log.i("xxxxxxxxxx",e.toString());
            e.printStackTrace();
            Toast.makeText(this,R.string.tip22,Toast.LENGTH_SHORT).show();
            finish();
        }
    }
    @Override
    protected void onStart() {
        super.onStart();
        // Forwards the lifecycle so the sensor helper listens only while the screen is visible.
        if(sensorEvent!=null)
            sensorEvent.onStart();
    }
    @Override
    protected void onStop() {
        super.onStop();
        if(sensorEvent!=null)
            sensorEvent.onStop();
    }
    /**
     * Exceptions are swallowed because a released or busy camera can throw here.
     */
    public void startPreview() {
        try{
            if(mCamera!=null)
                mCamera.startPreview();
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }
    public void stopPreview() {
        try{
            if(mCamera!=null)
                mCamera.stopPreview();
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }
    private void setFlashStatus(){
        // Only the three known values change the icon, but whatever value is held is still passed
        // to the camera. A failure to apply it shows tip23. This runs on each open and after every
        // autofocus.
        if("auto".equals(flashStatus)){
            flashImageView.setImageResource(R.mipmap.ic_flash_auto);
        }else if("on".equals(flashStatus)){
            flashImageView.setImageResource(R.mipmap.ic_flash_on);
        }else if("off".equals(flashStatus)){
            flashImageView.setImageResource(R.mipmap.ic_flash_off);
        }
        try {
            Camera.Parameters p = mCamera.getParameters();
            p.setFlashMode(flashStatus);
            mCamera.setParameters(p);
        }catch (Exception e){
            e.printStackTrace();;
            Toast.makeText(this, R.string.tip23,Toast.LENGTH_SHORT).show();
        }
    }

    private void switchFlash(){
        // Cycles auto → on → off → auto, and any other value goes to auto. The choice is persisted
        // only after the camera accepts it.
        if("auto".equals(flashStatus)){
            flashStatus = "on";
            flashImageView.setImageResource(R.mipmap.ic_flash_on);
        }else if("on".equals(flashStatus)){
            flashStatus = "off";
            flashImageView.setImageResource(R.mipmap.ic_flash_off);
        }else{
            flashStatus = "auto";
            flashImageView.setImageResource(R.mipmap.ic_flash_auto);
        }
        try {
            Camera.Parameters p = mCamera.getParameters();
            p.setFlashMode(flashStatus);
            mCamera.setParameters(p);
            SpUtils.setCameraFlashMode(flashStatus);
        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(this,R.string.tip23,Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs on the dialog's background thread. Files go to the app's temp/camera folder, or under
     * the external storage root when getExternalFilesDir returns null.
     */
    final void savePhoto(byte[] data, int width, int height) {
        File PhotoFolder = getExternalFilesDir("temp");
        if (PhotoFolder == null) {
            PhotoFolder = Environment.getExternalStorageDirectory();
        }
        String szPath = PhotoFolder.getPath() + File.separator + "camera";
        PhotoFolder = new File(szPath);
        if (!PhotoFolder.exists()) {    //如果不存在
            PhotoFolder.mkdirs();
        }
        // Names have millisecond resolution, so captures in different milliseconds get their own
        // paths.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
        String filePath = PhotoFolder.getAbsolutePath() + File.separator
                + "IMG_" + simpleDateFormat.format(new Date()) + ".jpg";
        File photoFile = new File(filePath);

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(photoFile);
            // 得到的图片为横向图片，下面对图片进行旋转后再使用
            fos.write(data);
            Bitmap cacheBit = com.example.pdfmaker.common.BitmapUtils.setTakePicktrueOrientation(0,
                    BitmapFactory.decodeByteArray(data, 0, data.length), width, height);
            com.example.pdfmaker.common.BitmapUtils.saveBitmap(cacheBit, filePath);

            ImageFile imageFile = new ImageFile();
            imageFile.imagePath = filePath;
            imageFile.lastModified = photoFile.lastModified();
            imageFile.imageTmpPath = filePath;

            // Appended from the background thread; the UI reads the list later, from the animation
            // end callback.
            imageFileList.add(imageFile);

            // Replace mode hands back only the new ImageFile and finishes without showing the
            // preview animation.
            if("replace".equals(from)){
                Intent intent = new Intent();
                intent.putExtra("imageFile", imageFile);
                setResult(RESULT_OK, intent);
                finish();
                return;
            }
            
            // The fly-to-thumbnail preview is posted to the UI thread and skipped if the screen is
            // already destroyed.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(!isDestroyed()) {
                        loadPreviewImage(filePath);
                    }
                }
            });
        } catch (OutOfMemoryError e) {
            mSavePhotoFailed = true;
            e.printStackTrace();
        } catch (Exception e) {
            mSavePhotoFailed = true;
            e.printStackTrace();
        } finally {
            // The stream is closed even when decoding or saving fails.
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
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // After permission is granted, ImportActivity opens with "camera" as `from`. Denial shows
        // tip29.
        if(requestCode == REQUEST_WRITE_EXTERNAL_STORAGE){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(mCtx, ImportActivity.class);
                intent.putExtra("from", "camera");
                startActivity(intent);
                overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
            }
            else{
                Toast.makeText(mCtx, R.string.tip29,Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Ends a focus cycle: it clears isFocusing and the drawn rectangle, reapplies the flash mode,
     * unlocks motion focus, and cancels the 3-second fallback.
     */
    private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            isFocusing = false;
            mOverCameraView.setFocusing(false);
            mOverCameraView.disDrawTouchFocusRect();
            setFlashStatus();
            if(sensorEvent!=null){
                sensorEvent.unlockFocus();
            }
            mHandler.removeCallbacks(mRunnable);
        }
    };

    private void setFocusTouchListener() {
        vp_scroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Only ACTION_DOWN starts focusing, and only when no focus is in progress.
                // Returning false lets the touch reach other handlers.
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN && !isFocusing){
                    isFocusing = true;
                    float x = motionEvent.getX();
                    float y = motionEvent.getY();
                    setFocus(x,y);
                }
                return false;
            }
        });
        // Same handling as the pager's listener, applied to the preview container.
        preAllView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN && !isFocusing){
                    isFocusing = true;
                    float x = motionEvent.getX();
                    float y = motionEvent.getY();
                    setFocus(x,y);
                }
                return false;
            }
        });
    }

    private void setFocus(float x,float y){
        // 对焦
        if(sensorEvent!=null)
            sensorEvent.lockFocus();

        // No focus is requested during a capture, but the fallback is still armed so isFocusing
        // clears after 3 s.
        if (mCamera != null && !isTakePhoto) {
            mOverCameraView.setTouchFoucusRect(mCamera, autoFocusCallback, x, y);
        }
        // The fallback covers an autofocus that never calls back. It clears the same overlay state
        // as autoFocusCallback but leaves the sensor lock alone.
        mRunnable = () -> {
            isFocusing = false;
            mOverCameraView.setFocusing(false);
            mOverCameraView.disDrawTouchFocusRect();
        };
        mHandler.postDelayed(mRunnable,3000);
    }
    @Override
    public void onBackPressed() {
        Bundle bundle = new Bundle();
        bundle.putString("pageName", "camera");
        FirebaseUtils.logEvent("DEVICE_BACK_TAP",bundle);
        finish();
    }


    private void loadPreviewImage(String szPath){
        iv_preview_image.setVisibility(View.VISIBLE);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        if(metrics!=null) {
            int nWidth = metrics.widthPixels;
            int nHeight = metrics.heightPixels;
            ViewGroup.LayoutParams layoutParams = iv_preview_image.getLayoutParams();
            // The preview covers the full screen width and the screen height minus 156 dp.
            layoutParams.width = nWidth;
            layoutParams.height = nHeight - SizeUtils.dp2px(156);
            iv_preview_image.setLayoutParams(layoutParams);
        }
        Glide.with(mCtx).load(new File(szPath)).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                // The shrink animation starts only once Glide has the image. A failed load returns
                // false, so Glide handles the failure and no animation runs.
                previewImageMoveAnim();
                return false;
            }
        }).into(iv_preview_image);
    }

    private void previewImageMoveAnim(){
        // Over 700 ms the preview moves 104 dp right and 368 dp down while scaling to 10%. At the
        // end it is hidden, and the thumbnail and count show the newest entry.
        float nWidth = SizeUtils.dp2px(104);
        float nHeight = SizeUtils.dp2px(368);
        PropertyValuesHolder valuesHolder_translationX = PropertyValuesHolder.ofFloat("translationX",0f,nWidth);
        PropertyValuesHolder valuesHolder_translationY = PropertyValuesHolder.ofFloat("translationY",0f,nHeight);

        PropertyValuesHolder valuesHolder_scaleX = PropertyValuesHolder.ofFloat("scaleX",1.0f,0.1f);
        PropertyValuesHolder valuesHolder_scaleY = PropertyValuesHolder.ofFloat("scaleY",1.0f,0.1f);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(iv_preview_image,valuesHolder_translationX,valuesHolder_translationY,
                valuesHolder_scaleX,valuesHolder_scaleY);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                iv_preview_image.setVisibility(View.GONE);
                int nSize = imageFileList.size();
                if(nSize>0){
                    photoAllView.setVisibility(View.VISIBLE);
                    ImageFile imageFile = imageFileList.get(nSize-1);
                    if(!isDestroyed()){
                        Glide.with(mCtx)
                                .load(new File(imageFile.imagePath))
                                .override(Utility.dip2px(mCtx,32),Utility.dip2px(mCtx,48))
                                .into(photoView);
                        countView.setText(nSize+"");
                    }
                }
            }
        });
        animator.setDuration(700);
        animator.start();
    }

    private void importImage(){
        // Above API 21 both storage permissions are checked, and a request's answer arrives in
        // onRequestPermissionsResult. When both are held, ImportActivity receives the mode, PDF
        // file and list.
        if(Build.VERSION.SDK_INT > 21){
            int permission = ActivityCompat.checkSelfPermission(mCtx,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            int readPermission = ActivityCompat.checkSelfPermission(mCtx,
                    Manifest.permission.READ_EXTERNAL_STORAGE);

            if (permission != PackageManager.PERMISSION_GRANTED || readPermission != PackageManager.PERMISSION_GRANTED) {
                //申请写的权限;
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                }, REQUEST_WRITE_EXTERNAL_STORAGE);
            } else {
                ImportActivity.navThis(mCtx, from, pdfFile,imageFileList);
            }
        } else {
            //api时 不用申请权限;
            Intent intent = new Intent(mCtx, ImportActivity.class);
            intent.putExtra("from", from);
            startActivity(intent);
            overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
        }
    }
    /**
     * Every page is a fresh FragmentEmpty. The pager exists only to drive tab selection, and its
     * page count follows mArrayPagers.
     */
    class EmptyAdapter extends FragmentPagerAdapter {

        public EmptyAdapter(@NonNull FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return new FragmentEmpty();
        }

        @Override
        public int getCount() {
            return mArrayPagers.length;
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return mArrayPagers[position];
        }
    }
    /**
     * Copies assets/test/<name> into the image temp folder in 1 MB chunks and appends it to the
     * list. The loop ends when read returns -1 at end of stream; an IOException leaves the list
     * unchanged.
     */
    private void copyTest(String szAssetsName){
        try {
            //copy images to tmp path
            InputStream in = getAssets().open("test/"+szAssetsName);
            byte[] buff = new byte[1024*1024];
            int read = 0;
            String szPath = PathUtils.getImageTempPath() + File.separator + szAssetsName;
            File tempFile = new File(szPath);
            OutputStream out = new FileOutputStream(tempFile);
            do{
                read = in.read(buff, 0, buff.length);
                if(read > 0)
                    out.write(buff, 0, read);
            }while(read > 0);

            out.close();
            in.close();
            ImageFile imageFile = new ImageFile();
            imageFile.imagePath = tempFile.getAbsolutePath();
            imageFile.lastModified = tempFile.lastModified();
            imageFileList.add(imageFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
