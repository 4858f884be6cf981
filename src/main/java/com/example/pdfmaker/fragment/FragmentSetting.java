/*
 * Runs the settings tab: version text, a VIP upgrade banner, and rows that open the purchase
 * screen, web pages for terms and privacy, feedback, and a system share of the app. setView shows
 * the upgrade banner only for users who are not VIP, and it runs on resume, on tab selection and
 * after VIP is turned off. The share row also has a touch listener, in addition to its click
 * listener, for the timed hold.
 */
package com.example.pdfmaker.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.VipActivity;
import com.example.pdfmaker.activity.WebActivity;
import com.example.pdfmaker.thirdpackage.share2.Share2;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.GlobalSetting;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.view.ViewUtils;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.fragment_setting)
public class FragmentSetting extends com.example.pdfmaker.base.BaseFragment {
    @ViewInject(R.id.tv_version)
    TextView tv_version;
    @ViewInject(R.id.rl_top_vip)RelativeLayout rl_top_vip;
    @ViewInject(R.id.tv_upgrade)TextView tv_upgrade;

    @ViewInject(R.id.ll_share_app)
    LinearLayout ll_share_app;
    @ViewInject(R.id.ll_feedback)
    LinearLayout ll_feedback;
    @ViewInject(R.id.ll_unlimited_doc)
    LinearLayout ll_unlimited_doc;
    @ViewInject(R.id.ll_remove_watermark)
    LinearLayout ll_remove_watermark;
    @ViewInject(R.id.ll_e_signature)
    LinearLayout ll_e_signature;
    @ViewInject(R.id.ll_txt_recognition)
    LinearLayout ll_txt_recognition;
    @ViewInject(R.id.ll_terms_of_use)
    LinearLayout ll_terms_of_use;
    @ViewInject(R.id.ll_privacy_policy)
    LinearLayout ll_privacy_policy;


    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public View setView(LayoutInflater inflater) {
        return x.view().inject(this, inflater, null);
    }


    @Override
    public void initControl(View view) {
        ll_unlimited_doc.setOnClickListener(v->{
        });
        ll_remove_watermark.setOnClickListener(v->{
        });
        ll_e_signature.setOnClickListener(v->{
        });
        ll_txt_recognition.setOnClickListener(v->{
        });
        tv_upgrade.setOnClickListener(v->{
            // Opens the purchase screen with "setting" as the entry source.
            FirebaseUtils.logEvent("SETTING_UPGRADE_TAP");
            VipActivity.navThis(mCtx, "setting");
        });
        ll_privacy_policy.setOnClickListener(v->{
            FirebaseUtils.logEvent("SETTING_PRIVACYPOLICY_TAP");
            // WebActivity receives 2 for the privacy policy and 1 for the terms of use.
            WebActivity.navThis(mCtx, 2);
        });
        ll_terms_of_use.setOnClickListener(v->{
            FirebaseUtils.logEvent("SETTING_TERMSOFUSE_TAP");
            WebActivity.navThis(mCtx, 1);
        });

        ll_feedback.setOnClickListener(v->{
            FirebaseUtils.logEvent("SETTING_FEEDBACK_TAP");
            ViewUtils.showFeedback(mCtx);
        });

        ll_share_app.setOnClickListener(v -> {
            // The row stays disabled while the share sheet is open, so repeated taps cannot launch
            // several shares; onResume turns it back on.
            ll_share_app.setEnabled(false);
            FirebaseUtils.logEvent("SETTING_SHAREAPP_TAP");
            new Share2.Builder((Activity) mCtx)
                    .setTitle(getResources().getString(R.string.app_name))
                    .setContentType("text/plain")
                    .setOnActivityResult(0x104)
                    .setTextContent(getResources().getString(R.string.share_text) + "\nhttps://play.google.com/store/apps/details?id=pdf.scanner.pdfscanner.scannerapp.scantopdf").build().shareBySystem();
        });

        // Holding the share item for 10 seconds turns the VIP test mode off
        ll_share_app.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A press arms a 10-second timer and the flag records that the finger is still
                // down; lifting or cancelling clears the flag, so the timer then does nothing.
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    mIsDown = true;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(mIsDown) {
                                // Only acts when VIP is on: it clears the saved test flag and the
                                // in-memory flag, broadcasts a restore failure so listeners drop
                                // VIP, then shows the upgrade banner again.
                                if(GlobalSetting.isVip){
                                    SpUtils.saveVipTest(false);
                                    GlobalSetting.isVip = false;

                                    Intent vipIntent = new Intent();
                                    vipIntent.setAction("ACTION_SUBSCRIPT_RESTORE_FAIL");
                                    mCtx.sendBroadcast(vipIntent);

                                    Utility.toastMakeSuccess(mCtx, "已关闭vip功能");
                                    setView();
                                }
                            }
                        }
                    },10000);
                }else if(event.getAction() == MotionEvent.ACTION_CANCEL
                        ||event.getAction() == MotionEvent.ACTION_UP){
                    mIsDown = false;
                }

                // Returning false lets the normal click still fire, so a short tap shares the app
                // as usual.
                return false;
            }
        });
    }
    /**
     * Set by the touch listener on press and cleared on release or cancel; read by the delayed
     * check.
     */
    boolean mIsDown=false;
    @Override
    public void initData(View view) {
        // The version label is the localised prefix followed by the app version from Utility.
        tv_version.setText(getResources().getString(R.string.current_version) + Utility.getAppVersion(mCtx));
    }

    @Override
    public void onResume() {
        super.onResume();
        setView();

        // Turns the share row back on after returning from the share sheet.
        ll_share_app.setEnabled(true);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSelected() {
        FirebaseUtils.logEvent("SETTING_DISPLAY");

        super.onSelected();
        // Refreshes the banner after selection, since VIP status may have changed on another
        // screen.
        setView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setView(){
        // The null check covers calls made before the views are injected.
        if(rl_top_vip!=null){
            if(GlobalSetting.isVip){
                rl_top_vip.setVisibility(View.GONE);
            }else{
                rl_top_vip.setVisibility(View.VISIBLE);
            }
        }
    }
}
