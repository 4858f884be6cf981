/*
 * Sets up process-wide state when the app starts: static handles to the application and its
 * context, the VIP flag, Firebase, ads, the file downloader and billing. onCreate stores the
 * statics, then runs init, then sets up the downloader and billing in that order. On the first
 * launch (stored launch count zero), init reports device, locale and country details to analytics
 * and classifies the country, preferring the SIM country, then the network country, then the
 * locale country. A lifecycle callback counts started activities to tell when the app comes back
 * from the background, asks the ads helper to show an open ad then, and keeps the most recently
 * resumed activity in a static field.
 */
package com.example.pdfmaker;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.example.pdfmaker.common.StringUtil;
import com.example.pdfmaker.pay.BillingSubscribe;
import com.example.pdfmaker.pay.SubscribeJsonUtils;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.GlobalSetting;
import com.example.pdfmaker.utils.GoogleAdsUtils;
import com.example.pdfmaker.utils.PackageConfigUtils;
import com.example.pdfmaker.utils.RichCountryUtils;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.vo.ImageFile;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.liulishuo.filedownloader.FileDownloader;

import java.util.ArrayList;
import java.util.Locale;

import org.xutils.x;

public class PdfApplication extends Application {
    static Context mCtx; // Global Application context
    static PdfApplication mPdfApp;
    public static BillingSubscribe mBillingSubscribe;

    public static Activity mActivityCurrent;
    /**
     * Number of activities started but not yet stopped; when it reaches zero the app counts as
     * backgrounded.
     */
    int nActivityCount = 0;
    /**
     * Starts false, so the first activity start after the process launches never asks for an open
     * ad.
     */
    public static boolean isAppEnterBackground;
    public static ArrayList<ImageFile> mImageList;
    public static ArrayList<ImageFile> mSelectImageList;

    /**
     * Returns null until onCreate has run, because mPdfApp is only assigned there.
     */
    public static PdfApplication sharedInstance() {
        return mPdfApp;
    }

    public static Context getContext() {
        return mCtx;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // The statics are set before init because init and the billing setup call getContext(),
        // which would otherwise return null.
        mPdfApp = this;
        mCtx = this;

        init();
        FileDownloader.setup(this);


        mBillingSubscribe = BillingSubscribe.sharedInstance(PdfApplication.getContext());
        mBillingSubscribe.initBillingManager(true);
    }

    private void init() {

        x.Ext.init(PdfApplication.this);


        // VIP is on if either a stored subscription success or the test flag is set; otherwise it
        // is explicitly reset to false.
        boolean subscribeSuccess = SubscribeJsonUtils.isSubscribeSuccess(PdfApplication.this);
        boolean vipTest = SpUtils.getVipTest();
        if (subscribeSuccess || vipTest) {
            GlobalSetting.isVip = true;
        } else {
            GlobalSetting.isVip = false;
        }

        //initialize Firebase here
        FirebaseApp.initializeApp(PdfApplication.this);

        //------FIRST OPEN------//

        //初始化谷歌广告
        GoogleAdsUtils.getInstance().initAds(PdfApplication.this);
        Locale locale = Locale.getDefault();


        // Which ads are preloaded depends on the package check; a package that is neither gets no
        // preload here.
        if (PackageConfigUtils.isPackageMaker()) {
            // 预加载首页插页广告
            GoogleAdsUtils.getInstance().loadInterstitialAds(PdfApplication.this, GoogleAdsUtils.mPackageConfigModel.FULL_TOP_ADS);
            GoogleAdsUtils.getInstance().loadOriginAdLoad(PdfApplication.this, GoogleAdsUtils.mPackageConfigModel.NATIVE_TOP_ADS);
            // 预加载退出APP对话框广告
            GoogleAdsUtils.getInstance().loadOriginAdLoadForExit(PdfApplication.this, GoogleAdsUtils.mPackageConfigModel.NATIVE_ADS_TOP_FOR_EXIT);
        } else if (PackageConfigUtils.isPackageScanner()) {
            GoogleAdsUtils.getInstance().loadNativeAdLoadForExit(PdfApplication.this, GoogleAdsUtils.NATIVE_ADS_TOP_FOR_EXIT);
        }


        // Read before saveFirstInstallVersion runs, so on a fresh install this local value is
        // still empty and will differ from the current version.
        String  firstInstallVersion = SpUtils.getFirstInstallVersion();
        //记录当前APP版本号
        String currentAppVersion = Utility.getAppVersion(PdfApplication.this);

        //记录第一次安装或更新该app时的版本号
        if (Utility.isNullOrEmpty(firstInstallVersion)) {
            SpUtils.saveFirstInstallVersion();
        }
        //判断是否为升级版本安装更新
        if (!firstInstallVersion.equals(currentAppVersion) && !SpUtils.getSaveCurrentVersion()) {
            //提交属性
            FirebaseAnalytics.getInstance(getContext()).setUserProperty("Firstinstall_app_version",  SpUtils.getFirstInstallVersion());
            // The first-install property re-reads SpUtils rather than using the local variable, so
            // on a fresh install it reports what saveFirstInstallVersion just stored.
            FirebaseAnalytics.getInstance(getContext()).setUserProperty("Current_app_version", currentAppVersion);
            //记录下已自动还原第一次安装的版本号，以后不需要
            SpUtils.saveCurrentVersion();
        }


        //首次启动
        if (SpUtils.getAppLaunchTime() == 0) {
            //首次安装后启动
            Bundle bundle = new Bundle();
            //操作系统
            bundle.putString("operating_system", "android");
            //系统版本
            bundle.putString("system_verson", Build.VERSION.RELEASE);
            //手机语言
            bundle.putString("native_language", locale.getLanguage());
            //手机窗口大小
            bundle.putString("screen_size", getResources().getDisplayMetrics().widthPixels + "*" + getResources().getDisplayMetrics().heightPixels);


            //国家
            String countryFlag = getResources().getConfiguration().locale.getCountry();
            // countryFlag starts as the locale country and may be replaced below.
            bundle.putString("country", countryFlag);
            TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String simCountry = manager.getNetworkCountryIso();
            bundle.putString("country1", simCountry);
            //上报国家地区ID
            String SIMCountry = manager.getSimCountryIso();
            bundle.putString("country2", SIMCountry);


            // Logged before countryFlag is overridden, so "country" always holds the locale
            // country.
            FirebaseUtils.logEventScanner("NEW_FIRST_OPEN", bundle);

            GlobalSetting.isFirstShowFullAds = true;
            // 优先SIM COUNTRY
            if (!StringUtil.isEmpty(SIMCountry)) {
                // Example: SIM "" and network "de" with locale "US" gives "de"; only when both ISO
                // values are empty does the locale country remain.
                countryFlag = SIMCountry;
            } else if (!StringUtil.isEmpty(simCountry)) {
                countryFlag = simCountry;
            }

            //获取国家ID成功
            FirebaseUtils.logEvent("REGION_COUNTRYID_GET_OK");
            //是否属于富国
            RichCountryUtils.getInstance().initRichStatus(mPdfApp, countryFlag);
            Bundle bundle1 = new Bundle();
            bundle1.putString("countryid", countryFlag);
            // The branch depends on the status that initRichStatus set just above.
            if (RichCountryUtils.getInstance().isRichCountry()) {
                FirebaseUtils.logEvent("REGION_RICHCOUNTRY_TRUE", bundle1);
            } else {
                FirebaseUtils.logEvent("REGION_RICHCOUNTRY_FALSE", bundle1);
            }

        }
        // 记录APP启动次数
        SpUtils.setAppLaunchTimeAdded();

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Checked before the count is incremented, because the flag is only true after the
                // count dropped to zero.
                if (isAppEnterBackground) {
                    GoogleAdsUtils.getInstance().showOpenAdIfAvailable(activity);
                }
                nActivityCount++;
                isAppEnterBackground = false;
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Holds the last resumed activity; cleared when that activity is destroyed.
                mActivityCurrent = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

                // Switching from A to B starts B before A stops, so the count goes 1, 2, 1 and
                // never hits zero; only leaving every activity sets the flag.
                nActivityCount--;
                if (nActivityCount == 0) {
                    isAppEnterBackground = true;
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Compares identity so that destroying an activity other than the current one
                // leaves the reference untouched.
                if (mActivityCurrent == activity) {
                    mActivityCurrent = null;
                }
            }
        });

    }



}
