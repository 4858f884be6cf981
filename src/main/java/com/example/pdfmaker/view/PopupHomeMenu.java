/*
 * Shows the home screen's settings menu as a dropdown under a view with the animationFade style,
 * then wires its rows once the inflated view exists: share the app, open feedback, open the
 * privacy page, and show a version label. Each row logs an analytics event and dismisses the popup
 * before acting. Holding the privacy row for five seconds instead opens ControlTestActivity,
 * driven by the mIsLongPressed flag that the touch listener and its delayed task share.
 */
package com.example.pdfmaker.view;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.ControlTestActivity;
import com.example.pdfmaker.activity.WebActivity;
import com.example.pdfmaker.thirdpackage.share2.Share2;
import com.example.pdfmaker.utils.FirebaseUtils;

public class PopupHomeMenu extends BasePopupView
{
    /**
     * True only between a press and a release on the privacy row; the delayed task reads it, so a
     * release before five seconds stops the hidden jump.
     */
    boolean mIsLongPressed = false;

    @Override
    public View getView()
    {
        return LayoutInflater.from(mCtx).inflate(R.layout.popup_home_menu, null);
    }

    public PopupHomeMenu(Context ctx)
    {
        super(ctx);
    }

    @Override
    public void showDialogView(View view)
    {
        setShowAsDropdown(view,0,0);
        setAnimationPopup(R.style.animationFade);
        super.showDialogView(view);
        // Without a view there are no rows to wire, so the method stops here.
        if(mView == null)
            return;
        FirebaseUtils.logEventScanner("POPUP_SET_DISPLAY");
        LinearLayout ll_share_app = mView.findViewById(R.id.ll_share_app);
        ll_share_app.setOnClickListener(view1 ->
        {
            FirebaseUtils.logEventScanner("SET_SHARE_TAP");
            dismiss();

            // share_text holds a fixed product name that is swapped for app_name, and a Play Store
            // link built from the package name is added on its own line.
            String shareText = mCtx.getResources().getString(R.string.share_text).replace("AltaScanner", mCtx.getResources().getString(R.string.app_name));
            Share2.Builder builder = new Share2.Builder(((Activity)mCtx));
            builder.setTitle(mCtx.getResources().getString(R.string.app_name))
                    .setContentType("text/plain")
                    .setTextContent(shareText + "\nhttps://play.google.com/store/apps/details?id=" + mCtx.getPackageName())
                    .build()
                    .shareBySystem();
        });

        // 反馈
        LinearLayout ll_feedback = mView.findViewById(R.id.ll_feedback);
        ll_feedback.setOnClickListener(view1 ->
        {
            FirebaseUtils.logEventScanner("SET_FEEDBACK_TAP");
            dismiss();
            ViewUtils.showFeedback(mCtx);
        });


        // 隐私政策
        LinearLayout ll_privacy_policy = mView.findViewById(R.id.ll_privacy_policy);
        ll_privacy_policy.setOnClickListener(view1 ->
        {
            FirebaseUtils.logEventScanner("SET_PRIVACYPOLICY_TAP");
            dismiss();
            WebActivity.navThis(mCtx, 2);
        });

        // Works alongside the click listener: returning false leaves the event unconsumed, so a
        // short tap still reaches the click listener and opens the privacy page.
        ll_privacy_policy.setOnTouchListener(new View.OnTouchListener()
        {
            private final Handler mHandler = new Handler();

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if(event.getAction() == MotionEvent.ACTION_DOWN) //判断手势按下操作
                {
                    mIsLongPressed = true;

                    // Drops any task left from an earlier press, so only one five-second timer is
                    // ever pending.
                    mHandler.removeCallbacksAndMessages(null);

                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(mIsLongPressed)
                            {
                                dismiss();
                                ControlTestActivity.navThis(mCtx);
                            }
                        }
                    }, 5000);
                }
                else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                {
                    mIsLongPressed = false;
                    // Release or cancel clears both the flag and the pending task, so a shorter
                    // hold does nothing extra.
                    mHandler.removeCallbacksAndMessages(null);
                }
                return false;
            }
        });

        TextView tv_version = mView.findViewById(R.id.tv_version);
        // The number shown is a fixed string after the localized label and is not read from the
        // package.
        tv_version.setText(mCtx.getResources().getString(R.string.version) + " 1.2.5");
    }
}
