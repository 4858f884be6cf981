/*
 * Splash screen that resizes its artwork, logs the launch and, after a delay, opens
 * NewTabMainActivity and finishes. In parallel, onCreate requests a native ad and walks through
 * the TOP, HIGH and DEFAULT unit ids when the request gets no fill. A loaded ad cancels the
 * delayed navigation, shows the ad template and starts a once-a-second countdown on the close
 * button. The Timer thread posts each tick to mHandler on the main thread, and navHome uses the
 * bIsNavHome flag so the home screen is started at most once whichever path reaches it first.
 */
package com.example.pdfmaker.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.example.pdfmaker.R;
import com.example.pdfmaker.nativetemplates.NativeTemplateStyle;
import com.example.pdfmaker.nativetemplates.TemplateView;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.GlobalSetting;
import com.example.pdfmaker.utils.PackageConfigUtils;
import com.example.pdfmaker.utils.SpUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.util.Timer;
import java.util.TimerTask;

public class StartActivity extends BaseActivity {

    ImageView img_bottom,img_top;
    LinearLayout ll_container;
    Button btn_close;
    Timer mTimer = null;
    /**
     * Guard that lets navHome start the home screen and finish only once; onDestroy also sets it
     * so a late callback does nothing.
     */
    boolean bIsNavHome = false;
    Context mCtx;
    AdLoader mAdLoader;
    boolean mHasGetAds = false;
    TemplateView my_template;
    /**
     * Countdown shown on the close button once an ad is displayed; the labels show 4 down to 0,
     * and the sixth tick, seeing -1, navigates home, about 6 seconds after showAds.
     */
    int nMaxTime = 4;
    boolean bIsRegisterRecv = false;
    String szCurrentUnifiedNativedAdUnitId;
    /**
     * Failure count shared by every unit id in one chain of requests, reset on a successful load;
     * requests stop once it passes MAX_RETRY_TIMES, so at most 4 are made.
     */
    int nOriginRetryTimes = 0;
    final int MAX_RETRY_TIMES = 3;

    /**
     * Ad unit ids tried in order TOP, HIGH, DEFAULT when a request gets no fill.
     */
    String NATIVE_ADS_TOP = "YOUR_NATIVE_ADS_TOP_UNIT_ID";
    String NATIVE_ADS_HIGH = "YOUR_NATIVE_ADS_HIGH_UNIT_ID";
    String NATIVE_ADS_DEFAULT = "YOUR_NATIVE_ADS_DEFAULT_UNIT_ID";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Stored before anything else because navHome and the ad callbacks use it as their
        // context.
        mCtx = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mk_activity_start);
        initView();
        // The ad is requested once per creation, while initData runs on every resume.
        loadOriginAdLoad(mCtx, NATIVE_ADS_TOP);
    }

    @Override
    public void onResume() {
        super.onResume();
        initData();
    }


    @Override
    protected void initView() {
        super.initView();
        img_bottom = findViewById(R.id.img_bottom);
        img_top = findViewById(R.id.img_top);
        ll_container = findViewById(R.id.ll_container);
        btn_close = findViewById(R.id.btn_close);
        my_template = findViewById(R.id.my_template);

        // Closing stops the countdown and goes home right away.
        btn_close.setOnClickListener(v->{
            if (mTimer != null) {
                mTimer.cancel();
            }
            navHome();
        });
    }

    @Override
    protected void initData() {
        // Artwork height is a fraction of the screen width, larger for the maker package; a
        // 1080-pixel-wide screen gives about 579 pixels there.
        int imgH = (int) (getResources().getDisplayMetrics().widthPixels * (PackageConfigUtils.isPackageMaker() ? 0.5361111f : 0.4763889f));
        img_bottom.getLayoutParams().height = imgH;
        img_bottom.requestLayout();

        if (PackageConfigUtils.isPackageMaker()) {
            img_top.getLayoutParams().height = imgH;
            img_top.requestLayout();
        }
        FirebaseUtils.logEventScanner("APP_LAUNCH", null);

        int nDelayAppStart = 1000;
        // Repeat launches by non-VIP users wait 7 seconds instead of 1, so an ad that loads within
        // that window cancels this navigation in showAds.
        if (SpUtils.getAppLaunchTime() > 1 && !GlobalSetting.isVip){
            nDelayAppStart = 7000;
        }
        // Each resume posts delayRunnable again; navHome's guard keeps extra runs harmless.
        mHandler.postDelayed(delayRunnable, nDelayAppStart);
    }

    @Override
    protected void onDestroy() {
        bIsNavHome = true;
        if (mTimer != null) {
            mTimer.cancel();
        }
        // Passing null removes every pending callback and message, both delayRunnable and queued
        // countdown ticks.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    BroadcastReceiver mBroadcastRecv = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ACTION_LOAD_NATIVE_SUCCESS".equals(action)){
                mHasGetAds = true;
                mHandler.removeCallbacks(delayRunnable);
            }
        }
    };

    Runnable delayRunnable = new Runnable() {
        @Override
        public void run() {
            navHome();
        }
    };

    private void navHome(){
        if (mTimer != null){
            mTimer.cancel();
        }

        if (!bIsNavHome){
            bIsNavHome = true;
            NewTabMainActivity.navThis(mCtx);
            finish();
        }
    }

    /**
     * Created during field initialization on the main thread, so its messages, sent from the Timer
     * thread, are handled where the button can be updated.
     */
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (nMaxTime < 0) {
                mTimer.cancel();
                navHome();
            } else {
                // Shows the value and then decrements it, so the label for 4 appears first and 0
                // appears last.
                String str = String.format("%s(%d)", getResources().getString(R.string.close), nMaxTime--);
                btn_close.setText(str);
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Cancels the pending navigation so the ad stays on screen until the countdown ends or close
     * is tapped.
     */
    private void showAds(UnifiedNativeAd ad) {
        mHasGetAds = true;
        mHandler.removeCallbacks(delayRunnable);
        ll_container.setVisibility(View.VISIBLE);
        img_bottom.setVisibility(View.INVISIBLE);
        // Hides the top artwork too when the layout provides it.
        if (img_top != null) {
            img_top.setVisibility(View.INVISIBLE);
        }
        if (ad != null) {
            FirebaseUtils.logEvent(this,"ADS_SPLASH_DISPLAY");
            MediaView mediaView = (MediaView) my_template.findViewById(R.id.media_view);
            mediaView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
            NativeTemplateStyle styles = new NativeTemplateStyle.Builder().withMainBackgroundColor(new ColorDrawable(Color.WHITE)).build();
            my_template.setStyles(styles);
            my_template.setNativeAd(ad);
        }
        // Starts the countdown even when ad is null, so the screen still leaves on its own.
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on a background thread, so it only sends an empty message and the
                // handler changes the views.
                mHandler.sendEmptyMessage(0);
            }
        }, 1000,1000);
    }

    // 请求原生广告，失败时重试或降级到下一个广告位
    public void loadOriginAdLoad(Context context, String szNavId) {
        FirebaseUtils.logEvent(context,"ADS_NATIVE_REQ");
        AdLoader.Builder builder = new AdLoader.Builder(context, szNavId);
        mAdLoader = builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                Log.i("MobileAdsService", "load origin ads finished");
                // Remembers which unit id filled and resets the failure count for any later
                // request chain.
                szCurrentUnifiedNativedAdUnitId = szNavId;
                nOriginRetryTimes = 0;
                showAds(unifiedNativeAd);
            }
        }).withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                // Once this exceeds MAX_RETRY_TIMES, no further request is made and the delayed
                // navigation or close button ends the splash.
                nOriginRetryTimes += 1;
                if (nOriginRetryTimes <= MAX_RETRY_TIMES) {
                    Log.i(TAG, "加载原生广告失败，重试:"+nOriginRetryTimes+"errCode:" + i);
                    // Code 3 is the no-fill error of the Google Mobile Ads library; TOP falls back
                    // to HIGH, and any other id, HIGH or DEFAULT, falls back to DEFAULT, so
                    // DEFAULT keeps retrying itself.
                    if (3 == i) {
                        // 获取不到广告，尝试降级
                        if (NATIVE_ADS_TOP.equals(szNavId)) {
                            FirebaseUtils.logEvent(context, "ADS_NATIVE_GET_TOP_FAIL");
                            loadOriginAdLoad(context, NATIVE_ADS_HIGH);
                        } else {
                            FirebaseUtils.logEvent(context, "ADS_NATIVE_GET_HIGH_FAIL");
                            loadOriginAdLoad(context, NATIVE_ADS_DEFAULT);
                        }
                    } else {
                        // 其他异常情况
                        FirebaseUtils.logEvent(context, "ADS_NATIVE_GET_ADS_FAILED");
                        // Errors other than no fill retry the same unit id.
                        loadOriginAdLoad(context, szNavId);
                    }
                }
            }
        }).build();
        // The request is asynchronous; results arrive in the listeners above.
        mAdLoader.loadAd(new AdRequest.Builder().build());
    }

}
