/*
 * Loads ad unit IDs from a bundled JSON asset, initializes Mobile Ads, and then loads and shows
 * interstitial, app-open and native ads. Each load walks a tier chain: a "no fill" failure (error
 * code 3) moves from the top unit to the high unit and then to the default unit, other errors
 * retry, and a per-type counter caps consecutive failures. The normal and exit native slots each
 * hold at most one ad. getUnifiedNativeAd picks between them using the priority map built in
 * initAds and records the served slot in nShowNativeType, which loadNextNativeAds reads to refill
 * that slot. initAds must run first, because every load path and callback reads
 * mPackageConfigModel.
 */
package com.example.pdfmaker.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.example.pdfmaker.PdfApplication;
import com.example.pdfmaker.vo.PackageConfigModel;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GoogleAdsUtils {
    /**
     * Parsed package_config.json, set only by initAds; it stays null if initAds was not called or
     * threw, and the load methods and their callbacks dereference it.
     */
    public static PackageConfigModel mPackageConfigModel;
    String TAG = "GoogleAdsUtils";
    /**
     * Cap on consecutive failed loads per ad type; a failure that pushes a counter past it stops
     * the chain or, for interstitial and app-open ads, schedules a delayed restart.
     */
    public static final int MAX_RETRY_TIMES = 3;
    /**
     * Used only by loadNativeAdLoadForExit; initAds does not fill these from the config, so they
     * stay empty until assigned.
     */
    public static String NATIVE_ADS_FOR_EXIT = "";
    public static String NATIVE_ADS_HIGH_FOR_EXIT = "";
    public static String NATIVE_ADS_TOP_FOR_EXIT= "";

    /**
     * Values stored in nShowNativeType to tell loadNextNativeAds which native slot was last
     * served.
     */
    final int NATIVE_ADS_NORMAL = 0;
    final int NATIVE_ADS_EXIT = 1;

    /**
     * Static, so every instance shares the slot last returned by getUnifiedNativeAd.
     */
    static int nShowNativeType = 0;

    /**
     * True while an app-open ad is on screen; showOpenAdIfAvailable checks it so a second show is
     * not started.
     */
    private boolean mIsAppOpenAdShowing = false;

    /**
     * Unit ID that produced the current app-open ad, reused to reload after the ad is dismissed.
     */
    String szOpenAdsId = "";
    static GoogleAdsUtils instance;

    private InterstitialAd mInterstitialAd;

    private AdLoader mAdLoader;
    private AdLoader mAdLoaderForExit;
    private AppOpenAd mAppOpenAd;
    AppOpenAd.AppOpenAdLoadCallback loadCallback;
    /**
     * Unit IDs behind the ads held in the two lists; they must be keys of dct_nativeAd_Sort for
     * the comparison in getUnifiedNativeAd.
     */
    private String szCurrentUnifiedNativedAdUnitId = "";
    private String szCurrentUnifiedNativeExitAdUnitId = "";

    /**
     * Each list holds at most one ad, because the load callbacks clear it before adding.
     */
    private ArrayList<UnifiedNativeAd> mArrayUnifiedNativeAds ;
    private ArrayList<UnifiedNativeAd> mArrayUnifiedNativeAdsForExit;
    /**
     * 合并排序后广告id的优先级别
     */
    Map<String, Integer> dct_nativeAd_Sort;

    /****************** Ads For ReLoad **************************/
    static int nRetryTimes = 0;
    /**
     * These counters are static and are reset to zero only when a load succeeds or a delayed
     * restart runs.
     */
    static int nOriginRetryTimes = 0;
    static int mOriginRetryTimesForExit = 0;
    static int nAppOpenRetryTimes = 0;


    /**
     * Creates the shared instance lazily on first call.
     */
    public static GoogleAdsUtils getInstance() {
        if (null == instance) {
            instance = new GoogleAdsUtils();
        }

        return instance;
    }

    /**
     * The constructor is public, so extra instances get their own lists and map but share the
     * static counters and nShowNativeType.
     */
    public GoogleAdsUtils() {
        mArrayUnifiedNativeAds = new ArrayList<>();
        mArrayUnifiedNativeAdsForExit = new ArrayList<>();
        dct_nativeAd_Sort = new HashMap<>();
    }

    /**
     * Parses the config, builds the priority map (a lower value means a higher priority), then
     * initializes Mobile Ads with the config's APPID. Any exception is printed and swallowed,
     * which can leave the config null and the SDK uninitialized. If two config fields hold the
     * same ID, the later put wins; for example, if the exit default equals the normal default,
     * that key ends up with 5, not 4.
     */
    public void initAds(Context context) {
        try (InputStream is = context.getAssets().open("package_config.json")) {
            // The buffer is sized from available() and filled with a single read.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            String szJsonData = new String(buffer);
            JSONObject ap = null;
            ap = new JSONObject(szJsonData);
            mPackageConfigModel = JsonToEntity.jsonToEntity(ap, PackageConfigModel.class);

            // 构建广告显示排序的规则
            dct_nativeAd_Sort.put(mPackageConfigModel.NATIVE_TOP_ADS, 0);
            // Ranks interleave the slots: normal top 0, exit top 1, normal high 2, exit high 3,
            // exit default 4, normal default 5.
            dct_nativeAd_Sort.put(mPackageConfigModel.NATIVE_ADS_TOP_FOR_EXIT, 1);

            dct_nativeAd_Sort.put(mPackageConfigModel.NATIVE_ADS_HIGH, 2);
            dct_nativeAd_Sort.put(mPackageConfigModel.NATIVE_ADS_HIGH_FOR_EXIT, 3);

            dct_nativeAd_Sort.put(mPackageConfigModel.NATIVE_ADS_FOR_EXIT, 4);
            dct_nativeAd_Sort.put(mPackageConfigModel.NATIVE_ADS_DEFAULT, 5);
            // Runs only after parsing, because the app ID comes from the config.
            MobileAds.initialize(context, mPackageConfigModel.APPID);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * VIP users get false even when ads are cached.
     */
    public boolean hasUnifiedNativeAds() {
        // 判断是是否是会员
        if (GlobalSetting.isVip)
            return false;
        // True if either native slot holds an ad.
        return mArrayUnifiedNativeAds.size() > 0 || mArrayUnifiedNativeAdsForExit.size() > 0;
    }

    /**
     * Returns the cached ad from the better slot without removing it, so repeated calls return the
     * same ad until a new load replaces it. It records the chosen slot in nShowNativeType and logs
     * the tier and an AD_PLAY event.
     */
    public UnifiedNativeAd getUnifiedNativeAd(boolean IsExit) {
        UnifiedNativeAd nativeAd = null;
        // With both slots filled, the rank comparison decides. Example: normal high (2) against
        // exit top (1) gives 2 < 1, which is false, so the exit ad is served. Equal ranks also go
        // to the exit slot.
        if ((mArrayUnifiedNativeAds.size() > 0 && mArrayUnifiedNativeAdsForExit.size() > 0)) {
            // 对广告进行排序处理，优先显示优先级高的广告
            if (dct_nativeAd_Sort.get(szCurrentUnifiedNativedAdUnitId).intValue() <
                    dct_nativeAd_Sort.get(szCurrentUnifiedNativeExitAdUnitId).intValue()) {
                // 正常广告优先级更高
                nShowNativeType = NATIVE_ADS_NORMAL;
                nativeAd = mArrayUnifiedNativeAds.get(0);
                firebaseLogAds(true);
            }
            else {
                nShowNativeType = NATIVE_ADS_EXIT;
                nativeAd = mArrayUnifiedNativeAdsForExit.get(0);
                firebaseLogAds(false);
            }
        }
        else if (mArrayUnifiedNativeAds.size() > 0) {
            nShowNativeType = NATIVE_ADS_NORMAL;
            nativeAd = mArrayUnifiedNativeAds.get(0);
            firebaseLogAds(true);

        } else if (mArrayUnifiedNativeAdsForExit.size() > 0){

            nShowNativeType = NATIVE_ADS_EXIT;
            nativeAd = mArrayUnifiedNativeAdsForExit.get(0);
            firebaseLogAds(false);


        }
        else {
            // When nothing is cached, the type falls back to normal, so loadNextNativeAds will
            // refill the normal slot.
            nShowNativeType = NATIVE_ADS_NORMAL;
        }

        // AD_PLAY is logged only when an ad is actually returned.
        if (null != nativeAd) {
            FirebaseUtils.logEvent("AD_PLAY");//广告播放次数 （原生 全屏 激励）
        }

        return nativeAd;
    }

    /**
     * Maps the served unit ID to a tier event. For the normal slot, top is TIER1, high is TIER3
     * and anything else is TIER6. For the exit slot, top is TIER2, high is TIER4 and anything else
     * is TIER5. Each tier number is the priority rank plus one.
     */
    private void firebaseLogAds(boolean bNormal) {

        if (bNormal) {
            if (szCurrentUnifiedNativedAdUnitId.equals(mPackageConfigModel.NATIVE_TOP_ADS)) {
                FirebaseUtils.logEvent(PdfApplication.getContext(), "NATIVEADS_DISPLAY_TIER1");
            } else if (szCurrentUnifiedNativedAdUnitId.equals(mPackageConfigModel.NATIVE_ADS_HIGH)) {
                FirebaseUtils.logEvent(PdfApplication.getContext(), "NATIVEADS_DISPLAY_TIER3");
            } else {
                FirebaseUtils.logEvent(PdfApplication.getContext(), "NATIVEADS_DISPLAY_TIER6");
            }
        }
        else {
            if (szCurrentUnifiedNativeExitAdUnitId.equals(mPackageConfigModel.NATIVE_ADS_TOP_FOR_EXIT)) {
                FirebaseUtils.logEvent(PdfApplication.getContext(), "NATIVEADS_DISPLAY_TIER2");
            } else if (szCurrentUnifiedNativeExitAdUnitId.equals(mPackageConfigModel.NATIVE_ADS_HIGH_FOR_EXIT)) {
                FirebaseUtils.logEvent(PdfApplication.getContext(), "NATIVEADS_DISPLAY_TIER4");
            } else {
                FirebaseUtils.logEvent(PdfApplication.getContext(), "NATIVEADS_DISPLAY_TIER5");
            }
        }
    }

    /**
     * 预加载下一个广告
     */
    public void loadNextNativeAds(Context context, boolean IsExit) {
        // Reloads the slot just served using the same unit ID, so a slot that fell to a lower tier
        // keeps requesting that tier until a load chain moves it.
        if (nShowNativeType == NATIVE_ADS_NORMAL) {
            loadOriginAdLoad(context, szCurrentUnifiedNativedAdUnitId);
        } else {
            loadOriginAdLoadForExit(context, szCurrentUnifiedNativeExitAdUnitId);
        }
    }

    /**
     *
     * 以下为全屏广告处理逻辑
     */
    public void loadInterstitialAds(Context activity, String szAdID) {
        // Each call replaces the held interstitial, so an ad loaded earlier but not yet shown is
        // dropped.
        mInterstitialAd = new InterstitialAd(activity);
        Context context = activity;

        Log.i("DEBUGADS", "loadInterstitialAds adID:" + szAdID);

        FirebaseUtils.logEvent(context, "ADS_FULLSCREEN_REQ");
        mInterstitialAd.setAdUnitId(szAdID);

        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // A successful load resets the shared failure counter.
                nRetryTimes = 0;
                Log.i("DEBUGADS", "onAdLoaded");
                FirebaseUtils.logEvent(context, "ADS_FULLSCREEN_GETOK");
                if (mPackageConfigModel.FULL_TOP_ADS.equals(mInterstitialAd.getAdUnitId())) {
                    FirebaseUtils.logEvent(context, "ADS_FULLSCREEN_GET_TOP_OK");
                }
                else if (mPackageConfigModel.FULL_ADS_HIGH.equals(mInterstitialAd.getAdUnitId())) {
                    FirebaseUtils.logEvent(context, "ADS_FULLSCREEN_GET_HIGH_OK");
                }
                else {
                    FirebaseUtils.logEvent(context, "ADS_FULLSCREEN_GET_DEF_OK");
                }
            }


            // Counts each failure. Trace: top no-fill sets count 1 and tries high; high no-fill
            // sets count 2 and tries default; default no-fill sets count 3 and tries default
            // again, since any non-top ID goes to default. The next failure sets count 4, which
            // exceeds 3, so the chain waits 60 seconds and restarts from top.
            public void onAdFailedToLoad(int errCode) {
                Log.i("DEBUGADS", "onAdFailedToLoad errorCode:"+errCode);
                nRetryTimes += 1;
                if (nRetryTimes > MAX_RETRY_TIMES) {
                    // new Handler() binds to the calling thread's looper.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The counter is cleared before restarting so the new chain gets a
                            // full set of retries.
                            nRetryTimes = 0;
                            //重新加载最顶级的广告
                            loadInterstitialAds(context, mPackageConfigModel.FULL_TOP_ADS);

                        }
                    }, 60000);
                }
                else {
                    // Code 3 means no fill, so the next tier is tried; other errors restart from
                    // the top unit.
                    if (3 == errCode) {
                        if (mPackageConfigModel.FULL_TOP_ADS.equals(mInterstitialAd.getAdUnitId())) {
                            FirebaseUtils.logEvent(context, "ADS_FULLSCREEN_GET_TOP_FAIL");
                            loadInterstitialAds(context, mPackageConfigModel.FULL_ADS_HIGH);
                        }
                        else {
                            FirebaseUtils.logEvent(context, "ADS_FULLSCREEN_GET_HIGH_FAIL");
                            loadInterstitialAds(context, mPackageConfigModel.FULL_ADS_DEFAULT);
                        }
                    }
                    else {
                        // 其他原因失败
                        FirebaseUtils.logEvent(context, "ADS_FULLSCREEN_GET_ADS_FAILED");
                        loadInterstitialAds(context, mPackageConfigModel.FULL_TOP_ADS);
                    }

                }
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                if (mPackageConfigModel.FULL_TOP_ADS.equals(mInterstitialAd.getAdUnitId())) {
                    loadInterstitialAds(context, mPackageConfigModel.FULL_TOP_ADS);
                    FirebaseUtils.logEvent(context, "ADS_FULLSCREEN_GET_NEXT_TOP");
                }
                else if (mPackageConfigModel.FULL_ADS_HIGH.equals(mInterstitialAd.getAdUnitId())) {
                    loadInterstitialAds(context, mPackageConfigModel.FULL_ADS_HIGH);
                    FirebaseUtils.logEvent(context, "ADS_FULLSCREEN_GET_NEXT_HIGH");
                }
                else {
                    FirebaseUtils.logEvent(context, "ADS_FULLSCREEN_GET_NEXT_DEF");
                    loadInterstitialAds(context, mPackageConfigModel.FULL_ADS_DEFAULT);
                }
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                FirebaseUtils.logEvent(context, "ADS_FULLSCREEN_DISPLAY");
            }
        });

    }

    /**
     * Returns true only when an ad was loaded and show() was called; it returns false while the
     * app is in the background or when nothing is loaded.
     */
    public boolean showFullAds() {
        if (PdfApplication.isAppEnterBackground) {
            // 当APP进入后台时， Ads调用show方法会有问题
            return false;
        }
        Log.i("DEBUGADS", "showAds entry");

        if (null != mInterstitialAd) {
            if (mInterstitialAd.isLoaded()) {
                Log.i("DEBUGADS", "showAds real");

                // Immersive mode is turned off before showing.
                mInterstitialAd.setImmersiveMode(false);
                mInterstitialAd.show();
                return true;
            }
        }


        return false;
    }

    /**
     * False until loadInterstitialAds has created an ad and it has finished loading.
     */
    public boolean isInterstitialAdLoaded() {
        if (null != mInterstitialAd) {
            return mInterstitialAd.isLoaded();
        }
        return false;
    }

    /**
     * 以下为原生广告处理逻辑
     */
    public void loadOriginAdLoad(Context context, String szNavId) {
        FirebaseUtils.logEvent(context, "ADS_NATIVE_REQ");
        AdLoader.Builder builder = new AdLoader.Builder(context, szNavId);


        mAdLoader = builder.forUnifiedNativeAd(
                new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd nativeAd) {
                        // 正常显示都是走这里
                        Log.i("MobileAdsService", "load origin ads finished");

                        // The unit ID is recorded before the ad is stored, so getUnifiedNativeAd
                        // ranks the new ad by its own tier.
                        szCurrentUnifiedNativedAdUnitId = szNavId;
                        nOriginRetryTimes = 0;
                        // The clear drops the previous ad, so the slot keeps only the newest.
                        mArrayUnifiedNativeAds.clear();
                        mArrayUnifiedNativeAds.add(nativeAd);

                        if (mPackageConfigModel.NATIVE_TOP_ADS.equals(szNavId)) {
                            FirebaseUtils.logEvent(context, "ADS_NATIVE_HOME_GET_TOP_OK");
                        }
                        else if (mPackageConfigModel.NATIVE_ADS_HIGH.equals(szNavId)) {
                            FirebaseUtils.logEvent(context, "ADS_NATIVE_HOME_GET_HIGH_OK");
                        }
                        else {
                            FirebaseUtils.logEvent(context, "ADS_NATIVE_HOME_GET_DEF_OK");
                        }

                    }
                }).withAdListener(new AdListener() {
            public void onAdFailedToLoad(int errCode) {
                nOriginRetryTimes += 1;
                if (nOriginRetryTimes <=MAX_RETRY_TIMES ) {
                    Log.i(TAG,"加载原生广告失败，重试:"+nOriginRetryTimes + "errCode:"+errCode);

                    // 加载失败, 错误码3 表示没有广告， 此时获取下一个优先级的广告
                    if (3 == errCode) {
                        // A top-unit no-fill falls to high; any other ID falls to default, so a
                        // default no-fill retries default.
                        if (mPackageConfigModel.NATIVE_TOP_ADS.equals(szNavId)) {
                            FirebaseUtils.logEvent(context, "ADS_NATIVE_GET_TOP_FAIL");
                            loadOriginAdLoad(context, mPackageConfigModel.NATIVE_ADS_HIGH);
                        }
                        else {
                            FirebaseUtils.logEvent(context, "ADS_NATIVE_GET_HIGH_FAIL");
                            loadOriginAdLoad(context, mPackageConfigModel.NATIVE_ADS_DEFAULT);
                        }
                    }
                    else {
                        FirebaseUtils.logEvent(context, "ADS_NATIVE_GET_ADS_FAILED");
                        // Errors other than no-fill retry the same unit ID.
                        loadOriginAdLoad(context, szNavId);
                    }
                }

            }
        }).build();

        mAdLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Same flow as loadOriginAdLoad for the exit slot, with its own counter and loader. A
     * successful load logs one event with no tier breakdown.
     */
    public void loadOriginAdLoadForExit(Context context, String szNavId) {
        FirebaseUtils.logEvent(context, "ADS_NATIVEEXIT_REQ");

        AdLoader.Builder builder = new AdLoader.Builder(context, szNavId);


        mAdLoaderForExit = builder.forUnifiedNativeAd(
                new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd nativeAd) {
                        // 正常显示都是走这里
                        Log.i("MobileAdsService", "load origin ads finished");

                        // Records the ID for ranking against the normal slot.
                        szCurrentUnifiedNativeExitAdUnitId = szNavId;
                        FirebaseUtils.logEvent(context, "ADS_NATIVE_EXITAPP_GET_OK");
                        mOriginRetryTimesForExit = 0;
                        mArrayUnifiedNativeAdsForExit.clear();
                        mArrayUnifiedNativeAdsForExit.add(nativeAd);
                    }
                }).withAdListener(new AdListener() {
            public void onAdFailedToLoad(int errCode) {
                mOriginRetryTimesForExit += 1;
                if (mOriginRetryTimesForExit <=MAX_RETRY_TIMES ) {
                    Log.i(TAG,"加载原生广告失败，重试:"+mOriginRetryTimesForExit + "errCode:"+errCode);

                    // 加载失败, 错误码3 表示没有广告， 此时获取下一个优先级的广告
                    if (3 == errCode) {
                        if (mPackageConfigModel.NATIVE_ADS_TOP_FOR_EXIT.equals(szNavId)) {
                            FirebaseUtils.logEvent(context, "ADS_NATIVE_EXITAPP_GET_TOP_FAIL");
                            loadOriginAdLoadForExit(context, mPackageConfigModel.NATIVE_ADS_HIGH_FOR_EXIT);
                        }
                        else {
                            FirebaseUtils.logEvent(context, "ADS_NATIVE_EXITAPP_GET_HIGH_FAIL");
                            // Any ID other than the top exit unit falls to NATIVE_ADS_FOR_EXIT.
                            loadOriginAdLoadForExit(context, mPackageConfigModel.NATIVE_ADS_FOR_EXIT);
                        }
                    }
                    else {
                        loadOriginAdLoadForExit(context, szNavId);
                    }
                }

            }
        }).build();

        mAdLoaderForExit.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Loads an app-open ad for the given unit and logs a request event per tier. The callback
     * reuses the same tier chain: no-fill goes top to high to default and then repeats default,
     * while other errors jump straight to default. Past the cap it waits 60 seconds and restarts
     * from top.
     */
    public void loadOpenAds(Context context, String szNavId) {

        final Context finalContext = context;
        AdRequest request = new AdRequest.Builder().build();

        if (mPackageConfigModel.OPEN_ADS_TOP.equals(szNavId)) {
            FirebaseUtils.logEvent(context, "OPENADS_TOP_REQ");
        }
        else if (mPackageConfigModel.OPEN_ADS_HIGH.equals(szNavId)) {
            FirebaseUtils.logEvent(context, "OPENADS_HIGH_REQ");
        }
        else {
            FirebaseUtils.logEvent(context,"OPENADS_DEF_REQ");
        }

        loadCallback = new AppOpenAd.AppOpenAdLoadCallback() {

            // A successful load resets the counter and keeps the ad and its unit ID for
            // showOpenAdIfAvailable.
            public void onAppOpenAdLoaded(AppOpenAd ad) {
                nAppOpenRetryTimes = 0;
                if (mPackageConfigModel.OPEN_ADS_HIGH.equals(szNavId)) {
                    FirebaseUtils.logEvent(finalContext, "OPENADS_HIGH_GETOK");
                }
                else if (mPackageConfigModel.OPEN_ADS_TOP.equals(szNavId)){
                    FirebaseUtils.logEvent(finalContext, "OPENADS_TOP_GETOK");
                }
                else {
                    FirebaseUtils.logEvent(finalContext, "OPENADS_DEF_GETOK");
                }
                szOpenAdsId = szNavId;
                mAppOpenAd = ad;
            }

            public void onAppOpenAdFailedToLoad(LoadAdError loadAdError) {
                nAppOpenRetryTimes += 1;
                if (nAppOpenRetryTimes <= MAX_RETRY_TIMES) {

                    if (loadAdError.getCode() == 3) {
                        if (mPackageConfigModel.OPEN_ADS_TOP.equals(szNavId)) {
                            FirebaseUtils.logEvent(finalContext,"ADS_OPENADS_GET_TOP_FAIL");
                            loadOpenAds(finalContext, mPackageConfigModel.OPEN_ADS_HIGH);
                        }
                        else if (mPackageConfigModel.OPEN_ADS_HIGH.equals(szNavId)) {
                            FirebaseUtils.logEvent(finalContext, "ADS_OPENADS_GET_HIGH_FAIL");
                            loadOpenAds(finalContext, mPackageConfigModel.OPEN_ADS_DEFAULT);
                        }
                        else {
                            FirebaseUtils.logEvent(finalContext, "ADS_OPENADS_GET_DEF_FAIL");
                            loadOpenAds(finalContext, mPackageConfigModel.OPEN_ADS_DEFAULT);
                        }
                    }
                    else {
                        // 其他原因失败
                        FirebaseUtils.logEvent(finalContext, "ADS_OPENADS_GET_ADS_FAILED");
                        loadOpenAds(finalContext, mPackageConfigModel.OPEN_ADS_DEFAULT);
                    }


                }
                else {
                    // Runs once the fourth consecutive failure exceeds MAX_RETRY_TIMES.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            nAppOpenRetryTimes = 0;
                            //  重新加载最顶级的广告
                            loadOpenAds(finalContext, mPackageConfigModel.OPEN_ADS_TOP);

                        }
                    }, 60000);
                }
            }
        };

        // 加载open广告信息
        try {
            // Requests a portrait ad; exceptions thrown by the call are printed and ignored, and
            // no retry follows them.
            AppOpenAd.load(context, szNavId, request,
                    AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows only when an ad is loaded and none is already showing. Dismissal releases the ad and
     * reloads from the unit that produced it, so the next ad stays on the same tier.
     */
    public void showOpenAdIfAvailable(Activity myApplication) {
        if (mIsAppOpenAdShowing || mAppOpenAd ==null) {
            return;
        }

        FullScreenContentCallback fullScreenContentCallback =
                new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // 广告关闭后释放当前广告并重新加载同一广告位
                        mIsAppOpenAdShowing = false;
                        mAppOpenAd = null;

                        // Reloads using the unit ID that produced the dismissed ad.
                        loadOpenAds(myApplication, szOpenAdsId);

                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // Called when fullscreen content failed to show.
                        super.onAdFailedToShowFullScreenContent(adError);
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Called when fullscreen content is shown.
                        mIsAppOpenAdShowing = true;
                        FirebaseUtils.logEvent(myApplication, "OEPNADS_DISPLAY");
                    }
                };
        mAppOpenAd.show(myApplication, fullScreenContentCallback);
    }


    ////// ------------------------------------ 新版退出界面的广告 --------------------------------
    int mNativeAdExitTimes = 0;
    UnifiedNativeAd mUnifiedNativedAdExit = null;

    /**
     * An empty ID returns at once, so a fallback step that reaches an unset static ID ends the
     * chain.
     */
    public void loadNativeAdLoadForExit(Context context, String szNavId) {

        if (Utility.isNullOrEmpty(szNavId)) {
            return;
        }

        FirebaseUtils.logEvent(context, "ADS_NEW_EXIT_NATIVE_REQ");

        AdLoader.Builder builder = new AdLoader.Builder(context, szNavId);


        mAdLoaderForExit = builder.forUnifiedNativeAd(
                new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd nativeAd) {
                        Log.i("MobileAdsService", "load origin ads finished");
                        FirebaseUtils.logEvent(context, "ADS_NEW_EXIT_NATIVE_GET_OK");

                        mNativeAdExitTimes = 0;
                        // Replaces any earlier exit ad with the newest one.
                        mUnifiedNativedAdExit = nativeAd;
                    }
                }).withAdListener(new AdListener() {
            public void onAdFailedToLoad(int errCode) {
                // The failure event is logged before the cap check, so every failure is counted,
                // including those past the cap.
                FirebaseUtils.logEvent("ADS_NEW_EXIT_NATIVE_GET_FAIL");
                mNativeAdExitTimes += 1;
                if (mNativeAdExitTimes <=MAX_RETRY_TIMES ) {
                    Log.i(TAG,"加载原生广告失败，重试:"+mNativeAdExitTimes + "errCode:"+errCode);

                    // 加载失败, 错误码3 表示没有广告， 此时获取下一个优先级的广告
                    if (3 == errCode) {
                        // Fallback reads the static ID fields, not the config: no-fill on the top
                        // exit unit goes to high, and any other ID goes to NATIVE_ADS_FOR_EXIT.
                        if (NATIVE_ADS_TOP_FOR_EXIT.equals(szNavId)) {
                            loadNativeAdLoadForExit(context, NATIVE_ADS_HIGH_FOR_EXIT);
                        }
                        else {
                            loadNativeAdLoadForExit(context, NATIVE_ADS_FOR_EXIT);
                        }
                    }
                    else {
                        loadNativeAdLoadForExit(context, szNavId);
                    }
                }
            }
        }).build();

        mAdLoaderForExit.loadAd(new AdRequest.Builder().build());
    }

    /**
     * True once loadNativeAdLoadForExit has succeeded at least once.
     */
    public boolean hasExitUnifiedNatived() {
        return null != mUnifiedNativedAdExit;
    }

    /**
     * Returns the cached ad without clearing it; it may be null.
     */
    public UnifiedNativeAd getExitUnifiedNatived() {
        return mUnifiedNativedAdExit;
    }
}
