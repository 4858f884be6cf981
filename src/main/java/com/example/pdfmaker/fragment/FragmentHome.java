/*
 * Runs the home tab: a searchable list of stored PDF files, four shortcut tiles that start
 * scanning, merging and import flows, and an AdMob banner for users who are not VIP. initControl
 * wires the list adapter, the tile clicks and the search key, then starts the first banner load.
 * initData, onResume, onSelected and onSearch all lead to thread_query, which reads matching files
 * on a background thread and then, on the main thread, refills mArrayDatas and updates the empty
 * state. mArrayDatas is the one list shared with the adapter, so it is changed in place and never
 * reassigned.
 */
package com.example.pdfmaker.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.ImportActivity;
import com.example.pdfmaker.activity.NewCameraActivity;
import com.example.pdfmaker.activity.NewTabMainActivity;
import com.example.pdfmaker.activity.VipActivity;
import com.example.pdfmaker.activity.tools.PdfMergeActivity;
import com.example.pdfmaker.adapter.PdfListAdapter;
import com.example.pdfmaker.base.ProgressDlg;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.GlobalSetting;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.view.ViewUtils;
import com.example.pdfmaker.vo.PdfFile;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.fragment_home)
public class FragmentHome extends com.example.pdfmaker.base.BaseFragment {
    @ViewInject(R.id.pdfRecyclerView)private RecyclerView pdfRecyclerView;
    @ViewInject(R.id.searchEditText)private EditText searchEditText;
    @ViewInject(R.id.ll_home_no_files)LinearLayout ll_home_no_files;

    @ViewInject(R.id.img_vip)
    ImageView img_vip;
    @ViewInject(R.id.img_setting)
    ImageView img_setting;

    @ViewInject(R.id.img_smart_scan)
    ImageView img_smart_scan;
    @ViewInject(R.id.img_scan_id_card)
    ImageView img_scan_id_card;
    @ViewInject(R.id.img_image_to_pdf)
    ImageView img_image_to_pdf;
    @ViewInject(R.id.img_image_to_text)
    ImageView img_image_to_text;

    private PdfListAdapter pdfListAdapter;
    /**
     * Same instance handed to PdfListAdapter in initControl; thread_query clears and refills it
     * rather than replacing it, so the adapter keeps seeing the current rows.
     */
    private List<PdfFile> mArrayDatas = new ArrayList<>();
    /**
     * Filter passed to the database search; reset to "" on resume and on tab selection, and set
     * from the search box only by onSearch.
     */
    String szKeyword = "";
    /**
     * Counts tab selections so onSelected can skip the display event on the first one.
     */
    int nVisibleCount = 0;
    /**
     * Shared by every banner attempt in this fragment and never reset here, so it caps the total
     * retries rather than the retries per ad unit.
     */
    int nOriginRetryTimes = 0;
    /**
     * The three ad unit ids form a fallback chain used on no-fill errors: TOP, then HIGH, then
     * DEFAULT, which then keeps retrying itself.
     */
    String BANNER_ADS_TOP = "ca-app-pub-0000000000000000/0000000001";
    String BANNER_ADS_HIGH = "ca-app-pub-0000000000000000/0000000002";
    String BANNER_ADS_DEFAULT = "ca-app-pub-0000000000000000/0000000003";
    /**
     * Starts at the TOP unit and is overwritten with the unit that last loaded successfully;
     * initControl passes it to the first banner load.
     */
    String szCurrentUnifiedNativedAdUnitId = BANNER_ADS_TOP;

    AdView adView;
    @ViewInject(R.id.searchAllView)private RelativeLayout searchAllView;
    @ViewInject(R.id.settingView)private ImageView settingView;
    @ViewInject(R.id.createPdfView)private RelativeLayout createPdfView;
    @ViewInject(R.id.my_template) FrameLayout template;
    @ViewInject(R.id.lot_animation) LottieAnimationView lot_animation;
    @ViewInject(R.id.lot_animation_camera) LottieAnimationView lot_animation_camera;
    @ViewInject(R.id.rl_banner)
    RelativeLayout rl_banner;
    @ViewInject(R.id.rl_camera)
    View rl_camera;
    @ViewInject(R.id.tv_tips)
    TextView tv_tips;


    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public View setView(LayoutInflater inflater) {
        // xUtils inflates the layout from @ContentView and fills every @ViewInject field, so the
        // views are only usable after this returns.
        return x.view().inject(this, inflater, null);
    }


    @Override
    public void initControl(View view) {
        // The list height changes with each query, so the RecyclerView is not told that its size
        // is fixed.
        pdfRecyclerView.setHasFixedSize(false);
        pdfRecyclerView.setLayoutManager(new LinearLayoutManager(mCtx));
        pdfListAdapter = new PdfListAdapter(mArrayDatas, mCtx);
        // Gives the adapter a way back to this fragment, for example to call onRefreshPassword
        // after a row's password changes.
        pdfListAdapter.setFragmentHome(FragmentHome.this);
        pdfRecyclerView.setAdapter(pdfListAdapter);

        img_vip.setOnClickListener(v->{
            ViewUtils.showRateUsFeedback(mCtx, 1);
        });
        img_setting.setOnClickListener(v->{
            FirebaseUtils.logEventScanner("HOME_SET_TAP");
            ViewUtils.showHomeMenu(mCtx, img_setting);
        });

        // The camera and import flows run only from the permission callback, so nothing starts if
        // the activity does not grant access; the cast assumes the host is NewTabMainActivity.
        img_smart_scan.setOnClickListener(v->{
            FirebaseUtils.logEvent(mCtx, "HOME_SMARTSCAN_TAP");
            ((NewTabMainActivity) mCtx).onRequestPermission(new NewTabMainActivity.IOnRequestPermissionCallback() {
                @Override
                public void onPermissionSuccess() {
                    NewCameraActivity.navThis(mCtx, "smartScan", "");
                }
            });
        });
        ((View)img_smart_scan.getParent()).setOnClickListener(v->{
            img_smart_scan.performClick();
        });

        img_scan_id_card.setOnClickListener(v->{
            FirebaseUtils.logEvent(mCtx, "HOME_SCANIDCARD_TAP");
            ((NewTabMainActivity) mCtx).onRequestPermissionStore(new NewTabMainActivity.IOnRequestPermissionCallback() {
                @Override
                public void onPermissionSuccess() {
                    PdfMergeActivity.navThis(mCtx);
                }
            });
        });
        ((View)img_scan_id_card.getParent()).setOnClickListener(v->{
            img_scan_id_card.performClick();
        });

        img_image_to_pdf.setOnClickListener(v->{
            FirebaseUtils.logEvent(mCtx, "HOME_IMAGE2PDF_TAP");
            ((NewTabMainActivity) mCtx).onRequestPermission(new NewTabMainActivity.IOnRequestPermissionCallback() {
                @Override
                public void onPermissionSuccess() {
                    ImportActivity.navThis(mCtx, "importPicture", null, null);
                }
            });
        });
        ((View)img_image_to_pdf.getParent()).setOnClickListener(v->{
            img_image_to_pdf.performClick();
        });

        img_image_to_text.setOnClickListener(v->{
            FirebaseUtils.logEvent(mCtx, "HOME_IMAGE2TEXT_TAP");

            // Image to text is reserved for VIP users; everyone else is sent to the purchase
            // screen with "imageToText" as the entry source.
            if (GlobalSetting.isVip) {
                ((NewTabMainActivity) mCtx).onRequestPermission(new NewTabMainActivity.IOnRequestPermissionCallback() {
                    @Override
                    public void onPermissionSuccess() {
                        NewCameraActivity.navThis(mCtx, "imageToText");
                    }
                });
            }else {
                VipActivity.navThis(mCtx, "imageToText");
            }
        });
        ((View)img_image_to_text.getParent()).setOnClickListener(v->{
            img_image_to_text.performClick();
        });




        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is consumed: the keyboard is hidden and the
                // query runs. Any other action returns false and keeps its default handling.
                if(actionId == EditorInfo.IME_ACTION_SEARCH){
                    Utility.hiddenInput(mCtx, searchEditText);

                    onSearch();
                    return true;
                }
                return false;
            }
        });

        // The first banner load uses the last unit that succeeded, which is TOP on a fresh
        // fragment.
        loadOriginAdBanner(mCtx, szCurrentUnifiedNativedAdUnitId);
    }

    @Override
    public void initData(View view) {
        thread_query();
    }

    @Override
    public void onResume() {
        super.onResume();
        setView();

        // Returning to the screen drops any typed filter and reloads the full list, so the list
        // never shows stale search results.
        szKeyword = "";
        searchEditText.setText("");
        searchEditText.clearFocus();
        thread_query();
    }

    @Override
    public void onDestroy() {
        // The AdView is released and set to null so that a later load does not destroy it a second
        // time.
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        super.onDestroy();
    }

    private void setView() {
    }

    @Override
    public void onSelected() {
        // The display event is skipped on the first selection: the count is 0 then and only
        // becomes 1 afterwards, so logging starts from the second selection.
        if (nVisibleCount > 0)
            FirebaseUtils.logEvent("HOME_DISPLAY");
        nVisibleCount++;
        szKeyword = "";
        // The null check lets this run even when the views have not been injected yet.
        if(searchEditText!=null) {
            searchEditText.setText("");
            searchEditText.clearFocus();
        }
        thread_query();
        super.onSelected();
    }

    /**
     * Updates the password of the first row whose id equals the given file's id and redraws only
     * that row; if no id matches, nothing changes.
     */
    public void onRefreshPassword(PdfFile pdfFile){
        for(PdfFile file : mArrayDatas){
            if(file.id.equals(pdfFile.id)){
                file.password = pdfFile.password;
                pdfListAdapter.notifyItemChanged(mArrayDatas.indexOf(file));
                break;
            }
        }
    }

    public void onSearch(){
        // Reads the keyword from the box each time, so an empty box searches with "".
        szKeyword = searchEditText.getText().toString();

        thread_query();
    }

    public void refreshView(){
        // Shows the "no files" placeholder only when the list is empty, and tells the host
        // activity to hide its tips in that case.
        if(mArrayDatas.size()==0){
            ll_home_no_files.setVisibility(View.VISIBLE);
        }else{
            ll_home_no_files.setVisibility(View.GONE);
        }
        if(mCtx instanceof NewTabMainActivity){
            ((NewTabMainActivity)mCtx).hiddenTips(mArrayDatas.size()==0 ? true : false);
        }
    }

    private void thread_query(){
        // Does nothing until the base fragment has created mProgressDlg, so an early call loads no
        // data and shows no dialog.
        if(mProgressDlg==null){
            return;
        }
        mProgressDlg.showDialog(new ProgressDlg.EventsInProgressDlg() {
            @Override
            public Object doInBackground(String... params) {
                // Runs off the main thread with the keyword as it is at this moment; the result is
                // handed to onMainExecute.
                return DBService.getInstance().searchPdfFile(szKeyword, false);
            }

            @Override
            public void onMainExecute(Object obj) {
                // The rows are replaced only when a List comes back; any other result keeps the
                // old rows, but the empty state is still refreshed.
                if (obj instanceof List) {
                    mArrayDatas.clear();
                    List<PdfFile> list = (List<PdfFile>)obj;
                    mArrayDatas.addAll(list);

                    pdfListAdapter.notifyDataSetChanged();
                }
                refreshView();
            }
        }, false);
    }

    /**
     * AdMob Orgin ads
     @param context
     */
    public void loadOriginAdBanner(Context context, String szNavId) {
        // VIP users get no banner: the container is hidden and no request is made.
        if(GlobalSetting.isVip){
            rl_banner.setVisibility(View.GONE);
            return;
        }

        // Each retry builds a new AdView, so the previous one is destroyed first to release it.
        if (adView != null) {
            adView.destroy();
        }
        adView = new AdView(mCtx);
        adView.setAdUnitId(szNavId);
        AdRequest adRequest = new AdRequest.Builder().build();

        // The ad size depends on the screen width in dp, which getAdSize works out.
        AdSize adSize = getAdSize();

        // Set the adaptive ad size on the ad view.
        adView.setAdSize(adSize);

        adView.setBackgroundColor(Color.parseColor("#eef3f8"));
        adView.loadAd(adRequest);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                lot_animation.setVisibility(View.INVISIBLE);

                // Only the loaded AdView is shown in the template, replacing anything added
                // earlier.
                template.removeAllViews();
                template.addView(adView);
                // Stores the unit that filled so the next first load in initControl starts from
                // it.
                szCurrentUnifiedNativedAdUnitId = adView.getAdUnitId();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                // Code to be executed when an ad request fails.
                nOriginRetryTimes++;
                // Retries stop after the fourth failure. For example: TOP fails with no fill
                // (count 1), so HIGH is tried; it fails (2), so DEFAULT is tried; it fails (3), so
                // DEFAULT is tried again; it fails (4), and loading stops.
                if (nOriginRetryTimes > 3) return;

                // No fill moves down the chain, from TOP to HIGH and from HIGH or DEFAULT to
                // DEFAULT; any other error retries the same unit.
                if(3 == adError.getCode()) {// Code 3 Means failed no fill
                    if (BANNER_ADS_TOP.equals(szNavId)) {
                        loadOriginAdBanner(context, BANNER_ADS_HIGH);
                    } else {
                        loadOriginAdBanner(context, BANNER_ADS_DEFAULT);
                    }
                }else{
                    loadOriginAdBanner(context, szNavId);
                }
            }

            @Override
            public void onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
            }

            @Override
            public void onAdClicked() {
                // Code to be executed when the user clicks on an ad.
            }

            @Override
            public void onAdClosed() {
                // Code to be executed when the user is about to return
                // to the app after tapping on an ad.
            }
        });
    }

    /**
     * Requires mCtx to be an Activity, because the display is read from its window manager.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = ((Activity)mCtx).getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Converts pixels to dp and truncates the result; for example, 1080 px at density 2.625
        // gives 411.43, which becomes 411.
        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                mCtx, adWidth);
    }
}
