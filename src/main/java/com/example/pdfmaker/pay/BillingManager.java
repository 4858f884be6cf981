/*
 * Sends every billing request through executeServiceRequest, which runs the request at once when
 * the client is connected and otherwise starts a connection and runs it only after setup returns
 * OK. The constructor's own request connects and then calls onBillingClientSetupFinished, which
 * tells callers the client is ready. Purchase-flow results and the combined queryPurchases results
 * both reach the listener's onPurchasesUpdated, and acknowledgements come back through
 * onConsumeFinished. The only state shared across calls is mIsServiceConnected, set on a
 * successful setup and cleared on disconnect.
 */
package com.example.pdfmaker.pay;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the Play Billing client: connects on creation (reconnecting when a request finds the
 * service gone) and reports purchases through BillingUpdatesListener.
 */
public class BillingManager implements PurchasesUpdatedListener {
    private final BillingClient mBillingClient;
    private final BillingUpdatesListener mBillingUpdatesListener;
    /**
     * While this is false, each request starts a new connection before it runs.
     */
    private boolean mIsServiceConnected;

    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();

        void onConsumeFinished(String token, BillingResult result);

        void onPurchasesUpdated(int resultCode, List<Purchase> purchases);
    }

    public BillingManager(Context context, BillingUpdatesListener updatesListener) {
        mBillingUpdatesListener = updatesListener;
        // The manager registers itself as the purchases listener, so purchase-flow results arrive
        // in onPurchasesUpdated below.
        mBillingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
        executeServiceRequest(mBillingUpdatesListener::onBillingClientSetupFinished);
    }

    /** Result of a purchase flow. */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        mBillingUpdatesListener.onPurchasesUpdated(billingResult.getResponseCode(), purchases);
    }

    /** Owned in-app items and subscriptions, reported together. */
    public void queryPurchases() {
        // The subscription query starts only inside the in-app callback, so the listener gets a
        // single call with both lists merged, in-app purchases first.
        executeServiceRequest(() -> mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (inappResult, inapp) ->
                mBillingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (subsResult, subs) -> {
                    List<Purchase> purchases = new ArrayList<>(inapp);
                    purchases.addAll(subs);
                    // A failed in-app query's code wins; otherwise the subscription code is
                    // reported. For example, in-app OK with subs ERROR gives ERROR.
                    int code = inappResult.getResponseCode() != BillingClient.BillingResponseCode.OK
                            ? inappResult.getResponseCode() : subsResult.getResponseCode();
                    mBillingUpdatesListener.onPurchasesUpdated(code, purchases);
                })));
    }

    public void querySkuDetailsAsync(String skuType, List<String> skuList, SkuDetailsResponseListener listener) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(skuType).build();
        executeServiceRequest(() -> mBillingClient.querySkuDetailsAsync(params, listener));
    }

    public void initiatePurchaseFlow(Activity activity, SkuDetails skuDetails) {
        BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
        // The outcome of the flow comes back through onPurchasesUpdated, not here.
        executeServiceRequest(() -> mBillingClient.launchBillingFlow(activity, params));
    }

    public void acknowledgePurchase(String purchaseToken) {
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build();
        executeServiceRequest(() -> mBillingClient.acknowledgePurchase(params,
                result -> mBillingUpdatesListener.onConsumeFinished(purchaseToken, result)));
    }

    private void executeServiceRequest(Runnable request) {
        if (mIsServiceConnected) {
            request.run();
            return;
        }
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // On a non-OK setup the request is dropped with no callback, and the flag stays
                // false, so the next request tries to connect again.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mIsServiceConnected = true;
                    request.run();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only the flag is cleared; the next request reconnects.
                mIsServiceConnected = false;
            }
        });
    }
}
