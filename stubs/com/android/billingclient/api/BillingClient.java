// Stand-in for Play Billing 4 (not served here): answers unpaid: no purchases, every purchase flow ends USER_CANCELED.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BillingClient {
    /** Owned purchases per SKU type: empty in every process unless a test sets some. */
    private static final Map<String, List<Purchase>> sOwned = new HashMap<>();
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener mListener;
    private boolean mReady;

    BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** For tests only (the app never calls it): the purchases of skuType the store owns; null clears them. */
    public static void setPurchasesForTesting(String skuType, List<Purchase> purchases) {
        if (purchases == null) {
            sOwned.remove(skuType);
        } else {
            sOwned.put(skuType, new ArrayList<>(purchases));
        }
    }

    private static List<Purchase> owned(String skuType) {
        List<Purchase> purchases = sOwned.get(skuType);
        return purchases == null ? new ArrayList<>() : new ArrayList<>(purchases);
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    /**
     * Unlike Play Billing, which binds to its service, this always reports OK, and isReady is true
     * before the callback runs.
     */
    public void startConnection(BillingClientStateListener listener) {
        mReady = true;
        mMain.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    public boolean isReady() {
        return mReady;
    }

    public void endConnection() {
        mReady = false;
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        List<Purchase> purchases = owned(skuType);
        mMain.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), purchases));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> details = new ArrayList<>();
        try {
            for (String sku : params.getSkusList()) {
                // Details are made up from the SKU name instead of fetched: "pro_3month" gives
                // period "P3M", price "n/a" and its own name as title.
                Matcher m = Pattern.compile("(\\d+)(day|week|month|year)").matcher(sku);
                String period = m.find() ? "P" + m.group(1) + Character.toUpperCase(m.group(2).charAt(0)) : "";
                details.add(new SkuDetails(new JSONObject().put("productId", sku).put("type", params.getSkuType())
                        .put("title", sku).put("price", "n/a").put("subscriptionPeriod", period).toString()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        mMain.post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), details));
    }

    /**
     * No purchase screen opens; with nothing owned the listener gets USER_CANCELED and a null
     * list.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        List<Purchase> purchases = owned(params.getSkuDetails().getType());
        mMain.post(() -> mListener.onPurchasesUpdated(purchases.isEmpty()
                ? result(BillingResponseCode.USER_CANCELED, "No purchase is made here")
                : result(BillingResponseCode.OK, ""), purchases.isEmpty() ? null : purchases));
        return result(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        for (List<Purchase> purchases : sOwned.values()) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                    purchase.mAcknowledged = true;
                    code = BillingResponseCode.OK;
                }
            }
        }
        final int responseCode = code;
        mMain.post(() -> listener.onAcknowledgePurchaseResponse(result(responseCode, "")));
    }

    public static class Builder {
        private PurchasesUpdatedListener mListener;
        private boolean mPendingPurchases;

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            mPendingPurchases = true;
            return this;
        }

        /**
         * Unlike Play Billing, build does not throw when the listener is missing or pending
         * purchases are not enabled.
         */
        public BillingClient build() {
            return new BillingClient(mListener);
        }
    }

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }
}
