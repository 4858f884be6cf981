/*
 * Drives the subscription flow under Robolectric: Home's image-to-text gate opens VipActivity, and
 * the subscribe button is pressed while BillingClient.setPurchasesForTesting supplies either no
 * subscription or one paid purchase. Each test then checks GlobalSetting.isVip, the stored
 * PN_PURCHASED_INFO value, the latest toast and the analytics log. restart() clears the static
 * billing instance and the VIP flag and reruns the application's onCreate, so a test can see
 * whether VIP status comes back on a fresh start. unpaid() resets the purchases and the stored
 * record after every test.
 */
package com.example.pdfmaker.pay;

import static com.example.pdfmaker.AppRun.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.example.pdfmaker.AppRun;
import com.example.pdfmaker.PdfApplication;
import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.NewTabMainActivity;
import com.example.pdfmaker.activity.VipActivity;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.utils.GlobalSetting;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.vo.ConstValue;
import com.example.pdfmaker.vo.SystemParamModel;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class SubscribeTest {
    /**
     * Runs after every test, pass or fail, so a purchase list set in one test is not seen by the
     * next.
     */
    @After
    public void unpaid() {
        BillingClient.setPurchasesForTesting(BillingClient.SkuType.SUBS, null);
        // pdf.db outlives a test: later tests start unsubscribed
        SubscribeJsonUtils.updateSubscribeSuccessInfo(RuntimeEnvironment.getApplication(), "");
    }

    /** Home's "Image to text" gate, as a user who is not VIP meets it. */
    static VipActivity vipScreen() {
        NewTabMainActivity home = AppRun.home();
        // A VIP flag left over from an earlier test fails here, before the cast below.
        assertFalse(GlobalSetting.isVip);
        home.findViewById(R.id.img_image_to_text).performClick();
        idle(1);
        // Throws ClassCastException if the click opened any screen other than VipActivity.
        return (VipActivity) AppRun.follow(home);
    }

    /**
     * Raw stored purchase record: the tests expect an empty string when unpaid and JSON with
     * purchase_sku after a purchase.
     */
    static String stored() {
        return DBService.getInstance().getSystemParamByKey(ConstValue.PN_PURCHASED_INFO);
    }

    /** A new process: fresh statics, then the app's start, whose billing re-checks the store's purchases. */
    static void restart() {
        // Without these resets the later isVip check could pass on values left from before the
        // restart, rather than on what onCreate recomputes.
        BillingSubscribe.billingSubscribe = null;
        GlobalSetting.isVip = false;
        ((PdfApplication) RuntimeEnvironment.getApplication()).onCreate();
        idle(1);
    }

    @Test
    public void unpaidStoreLeavesTheUserNotVip() {
        VipActivity vip = vipScreen();
        vip.findViewById(R.id.ll_montyly).performClick();
        vip.findViewById(R.id.tv_subscribe).performClick();
        idle(1);
        assertFalse(GlobalSetting.isVip);
        assertFalse(vip.isFinishing());
        // Checks that the loaded product details are keyed by exactly the subscription ids; as
        // both sides are sets, an id repeated in arraySubsProductIds is compared once.
        assertEquals(new HashSet<>(Arrays.asList(BillingConstants.arraySubsProductIds)), BillingConstants.SKUDETAILS_MAP.keySet());
        // Scans the log Robolectric captured for the FirebaseAnalytics tag; any message containing
        // the cancel event passes.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.contains("VIP_BUYFAIL_USER_CANCEL")));
        assertEquals("", stored());
        // Null here means no toast was shown during this test.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        restart();
        assertFalse(GlobalSetting.isVip);
    }

    @Test
    public void paidSubscriptionIsStoredAndHoldsAfterRestart() throws Exception {
        // OCR data present: Home's receiver of the success fetches none from the app's server
        for (String lang : new String[]{"eng", "por", "spa"}) SpUtils.saveOcrDataSuccess(lang + ".traineddata");
        // The purchase is supplied only after vipScreen has asserted that the user is not VIP.
        VipActivity vip = vipScreen();
        BillingClient.setPurchasesForTesting(BillingClient.SkuType.SUBS, Collections.singletonList(new Purchase(
                "{\"productIds\":[\"1year_trial\"],\"purchaseState\":1,\"purchaseToken\":\"t1\"}", "")));
        vip.findViewById(R.id.tv_subscribe).performClick();
        idle(1);
        assertTrue(GlobalSetting.isVip);
        assertEquals(vip.getString(R.string.vip_subscript_success), ShadowToast.getTextOfLatestToast());
        // The stored JSON carries the product id of the store's purchase.
        assertEquals("1year_trial", new JSONObject(stored()).getString("purchase_sku"));
        // Purchases are withdrawn before the restart, so VIP after it can come only from the
        // stored record, not from the store.
        BillingClient.setPurchasesForTesting(BillingClient.SkuType.SUBS, null);
        restart();
        assertTrue(GlobalSetting.isVip);
    }

    @Test
    public void storedSubscriptionCountsUntilClearedOrExpired() {
        Context ctx = RuntimeEnvironment.getApplication();
        SubscribeJsonUtils.updateSubscribeSuccessInfo(ctx, "1month");
        assertTrue(SubscribeJsonUtils.isSubscribeSuccess(ctx));
        SubscribeJsonUtils.updateSubscribeSuccessInfo(ctx, "");
        assertFalse(SubscribeJsonUtils.isSubscribeSuccess(ctx));
        SystemParamModel row = new SystemParamModel();
        row.param_name = ConstValue.PN_PURCHASED_INFO;
        // Rows written straight to the database: one flagged is_expired and one that is not JSON;
        // each must count as not subscribed.
        for (String json : new String[]{"{\"purchase_sku\":\"1year\",\"is_expired\":true}", "not json"}) {
            row.param_value = json;
            DBService.getInstance().saveOrUpdate(row);
            // The JSON text is the assertion message, so a failure names which of the two rows
            // broke.
            assertFalse(json, SubscribeJsonUtils.isSubscribeSuccess(ctx));
        }
    }
}
