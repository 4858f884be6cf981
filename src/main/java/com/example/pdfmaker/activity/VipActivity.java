/*
 * Subscription screen offering three plans. Tapping a plan row highlights it, records its product
 * id in szProductId and sets the button and description text, and the subscribe button logs a
 * price label and starts the billing purchase for that id. The launch source from navThis is
 * attached to the display and purchase-success analytics events. Success arrives as an
 * ACTION_SUBSCRIBE_SUCCESS broadcast, handled by a receiver registered in initControl and
 * unregistered in onDestroy, which marks the user as VIP and shows a success dialog. A six-second
 * press on the terms-of-use text sends that same broadcast after saving a test VIP flag.
 */
package com.example.pdfmaker.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.pdfmaker.PdfApplication;
import com.example.pdfmaker.R;
import com.example.pdfmaker.base.BaseFragmentActivity;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.GlobalSetting;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.view.ViewUtils;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_subscription)
public class VipActivity extends BaseFragmentActivity {
    @ViewInject(R.id.ll_yearly)
    LinearLayout ll_yearly;
    @ViewInject(R.id.ll_montyly)
    LinearLayout ll_montyly;
    @ViewInject(R.id.ll_lifetime)
    LinearLayout ll_lifetime;
    @ViewInject(R.id.tv_subscribe)
    TextView tv_subscribe;

    @ViewInject(R.id.tv_terms_of_use)
    TextView tv_terms_of_use;
    @ViewInject(R.id.tv_privacy_policy)
    TextView tv_privacy_policy;

    @ViewInject(R.id.tv_subscribe_desc)
    TextView tv_subscribe_desc;
    @ViewInject(R.id.tv_subscribe_desc_0)
    TextView tv_subscribe_desc_0;

    @ViewInject(R.id.img_header)
    ImageView img_header;
    @ViewInject(R.id.img_close)
    ImageView img_close;

    /**
     * Product id sent to billing; starts as the yearly trial and is overwritten by each plan row's
     * click handler.
     */
    String szProductId = "1year_trial";
    /**
     * Where the screen was opened from, as passed to navThis; attached to the VIP_DISPLAY and
     * VIP_BUYOK events.
     */
    String mszSource = "";
    /**
     * True while the terms text is held down; the delayed check in the touch listener reads it six
     * seconds after the press.
     */
    boolean mIsLongDown = false;

    public static void navThis(Context context, String szSource) {
        Intent intent = new Intent(context, VipActivity.class);
        intent.putExtra("source", szSource);
        context.startActivity(intent);
    }

    @Override
    public void onBaseCreate() {
        mszSource = mIntent.getStringExtra("source");
    }

    @Override
    public void initData() {

    }

    /**
     * Runs on the success broadcast from any sender, including the test long-press below; sets the
     * global VIP flag before showing the success dialog and toast.
     */
    BroadcastReceiver mBroadcastRecv = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ACTION_SUBSCRIBE_SUCCESS".equals(action)) {
                // 订阅成功，记录日志
                Bundle bundle = new Bundle();
                bundle.putString("source", mszSource);
                FirebaseUtils.logEvent("VIP_BUYOK", bundle);

                // 已经订阅成功，显示成功页面
                GlobalSetting.isVip = true;
                ViewUtils.showSubscribeSuccess(mCtx);
                Utility.toastMakeSuccess(mCtx, mCtx.getResources().getString(R.string.vip_subscript_success));
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void initControl() {
        Bundle bundle = new Bundle();
        bundle.putString("source", mszSource);
        FirebaseUtils.logEvent("VIP_DISPLAY", bundle);

        tv_terms_of_use.getPaint().setAntiAlias(true);
        tv_terms_of_use.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tv_privacy_policy.getPaint().setAntiAlias(true);
        tv_privacy_policy.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        img_close.setOnClickListener((view -> {
            FirebaseUtils.logEvent("VIP_EXIT_TAP");
            finish();
        }));

        ll_montyly.setOnClickListener((view)->{
            FirebaseUtils.logEvent("VIP_MONTH_TAP");
            // Each plan handler clears all three highlights first so only the tapped row looks
            // selected.
            resetChecked();
            ll_montyly.setBackground(getDrawable(R.drawable.shape_subscribe_pressed));
            szProductId = "1month";
            tv_subscribe.setText(R.string.continue_0);
            tv_subscribe_desc.setText(R.string.subscribe_tips_desc_0);
            tv_subscribe_desc_0.setText("");
        });
        ll_yearly.setOnClickListener((view)->{
            FirebaseUtils.logEvent("VIP_YEARTRIAL_TAP");
            resetChecked();
            ll_yearly.setBackground(getDrawable(R.drawable.shape_subscribe_pressed));
            szProductId = "1year_trial";
            tv_subscribe.setText(R.string.three_day_free_trial);
            // Only the yearly handler makes the description visible; the other two change its text
            // but leave its visibility as it was.
            tv_subscribe_desc.setVisibility(View.VISIBLE);
            tv_subscribe_desc.setText(R.string.subscribe_tips_desc);
            tv_subscribe_desc_0.setText(R.string.subscribe_tips_desc_0);
        });
        ll_lifetime.setOnClickListener((view)->{
            FirebaseUtils.logEvent("VIP_YEAR_TAP");
            resetChecked();
            ll_lifetime.setBackground(getDrawable(R.drawable.shape_subscribe_pressed));
            // The lifetime row selects product id 1year.
            szProductId = "1year";
            tv_subscribe.setText(R.string.continue_0);
            tv_subscribe_desc.setText(R.string.subscribe_tips_desc_0);
            tv_subscribe_desc_0.setText("");
        });

        tv_subscribe.setOnClickListener((view)->{
            String szPrice = "";
            // Maps the product id to the price label logged with VIP_BUY_TAP; an id outside the
            // three plans logs an empty label.
            if ("1month".equals(szProductId)) {
                szPrice = "month_9.99";
            } else if ("1year_trial".equals(szProductId)) {
                szPrice = "yearwtrial_39.99";
            } else if ("1year".equals(szProductId)) {
                szPrice = "year_49.99";
            }

            Bundle bundle_1 = new Bundle();
            bundle_1.putString("PlanPrice", szPrice);
            FirebaseUtils.logEvent("VIP_BUY_TAP", bundle_1);

            // The purchase outcome does not come back here; this screen only reacts to success
            // through the ACTION_SUBSCRIBE_SUCCESS receiver.
            buy();

        });

        tv_terms_of_use.setOnClickListener((view)->{
            // Types 1 and 2 select the terms-of-use and privacy pages in WebActivity.
            WebActivity.navThis(mCtx, 1);
        });
        tv_privacy_policy.setOnClickListener((view)->{
            WebActivity.navThis(mCtx, 2);
        });

        // 长按使用条款 6 秒解锁测试 VIP
        tv_terms_of_use.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mIsLongDown = true;
                // A press posts a check six seconds later; if no ACTION_UP has cleared the flag by
                // then, the test VIP is unlocked.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mIsLongDown = true;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mIsLongDown) {
                                SpUtils.saveVipTest(true);
                                Utility.toastMakeSuccess(mCtx, "测试VIP解锁");

                                // 已经订阅成功，显示成功页面
                                Intent intent = new Intent();
                                intent.setAction("ACTION_SUBSCRIBE_SUCCESS");
                                // Goes through the same success path as a real purchase, so the
                                // receiver registered below handles it.
                                mCtx.sendBroadcast(intent);
                            }
                        }
                    }, 1000 * 6);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    mIsLongDown = false;
                }
                // Returning false leaves the touch unconsumed, so the normal click that opens the
                // terms page still fires.
                return false;
            }
        });

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_SUBSCRIBE_SUCCESS");
        // Registered here and unregistered in onDestroy; unregistering a receiver that was never
        // registered throws, so this must run before onDestroy.
        mCtx.registerReceiver(mBroadcastRecv, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mBroadcastRecv);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onBackClick(View view) {
        super.onBackClick(view);
        // Logs the same exit event as the close icon.
        FirebaseUtils.logEvent("VIP_EXIT_TAP");
    }

    private void buy() {
        // The cast requires mCtx to be an Activity; the billing object is a static field on
        // PdfApplication.
        PdfApplication.mBillingSubscribe.buy((Activity) mCtx, szProductId);
    }

    private void resetChecked() {
        // Puts all three rows back on the unselected background before one is highlighted again.
        ll_montyly.setBackground(getDrawable(R.drawable.shape_subscribe_normal));
        ll_yearly.setBackground(getDrawable(R.drawable.shape_subscribe_normal));
        ll_lifetime.setBackground(getDrawable(R.drawable.shape_subscribe_normal));
    }

}
