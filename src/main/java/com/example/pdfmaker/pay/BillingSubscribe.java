/*
 * Drives Google Play subscription and premium purchases through one shared instance.
 * initBillingManager creates a BillingManager whose setup callback loads subscription SKU details
 * into BillingConstants.SKUDETAILS_MAP, and can then query purchases the user already owns.
 * Purchase results arrive in onPurchasesUpdated, which acknowledges new purchases, records the SKU
 * through SubscribeJsonUtils, sets GlobalSetting.isVip and broadcasts ACTION_SUBSCRIBE_SUCCESS or
 * ACTION_SUBSCRIPT_RESTORE_FAIL. buy starts a purchase, and first loads SKU details when the map
 * is still empty. initBillingManager must run before buy, queryAllSubscribe or
 * checkSubscribeState, since all of them go through mBillingManager.
 */
package com.example.pdfmaker.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.example.pdfmaker.base.ProgressDlg;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.GlobalSetting;

import java.util.ArrayList;
import java.util.List;

public class BillingSubscribe {

    public BillingManager mBillingManager;
    private Context mCtx;
    /**
     * Process-wide instance, created on the first sharedInstance call and reused after that.
     */
    static BillingSubscribe billingSubscribe = null;
    private ProgressDlg mProgDlg;

    /**
     * Returns the single shared instance and sets its context to the caller's context on every
     * call, so broadcasts and stored records use the context passed most recently.
     */
    public static BillingSubscribe sharedInstance(Context context) {
        if (billingSubscribe == null) {
            billingSubscribe = new BillingSubscribe();
        }
        billingSubscribe.setContext(context);
        return billingSubscribe;
    }

    private void setContext(Context ctx) {
        mCtx = ctx;
    }

    /**
     * The BillingManager is created only once, and later calls keep the first listener, so the
     * bCheckQueryStatus of the first call applies to all later purchase updates. A value of true
     * means a silent status check: setup also queries owned purchases, and an OK result with no
     * purchased item sends no failure broadcast.
     */
    public void initBillingManager(final boolean bCheckQueryStatus) {
        if (mBillingManager == null) {
            mBillingManager = new BillingManager(mCtx, new BillingManager.BillingUpdatesListener() {
                @Override
                public void onBillingClientSetupFinished() {
                    // SKU details are requested first so that SKUDETAILS_MAP can later let
                    // onPurchasesUpdated recognise subscription SKUs and let buy skip its own
                    // lookup.
                    onBillingInitCallBack();
                    if (bCheckQueryStatus) {
                        checkSubscribeState();
                    }
                }

                @Override
                public void onConsumeFinished(String token, BillingResult result) {
                }

                @Override
                public void onPurchasesUpdated(int resultCode, List<Purchase> purchases) {
                    // Each flag is reassigned for every matching purchase, so it reflects the last
                    // purchase of that kind in the list, not whether any of them was purchased.
                    boolean hasPurchaseSubsItem = false;
                    boolean hasPurchasePremiumItem = false;
                    if (resultCode == BillingClient.BillingResponseCode.OK) {
                        if (purchases != null) {
                            for (Purchase purchase : purchases) {
                                List<String> items = purchase.getSkus();
                                // Only the first SKU of each purchase is examined; a purchase with
                                // no SKUs keeps the empty string and matches neither branch below.
                                String szSku = "";
                                if (items.size() > 0) {
                                    szSku = items.get(0);
                                }

                                if ("premium_user".equals(szSku)) {
                                    hasPurchasePremiumItem = purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
                                    if (hasPurchasePremiumItem) {
                                        // Acknowledgement is sent only for unacknowledged
                                        // purchases. A premium purchase that is already
                                        // acknowledged skips both the acknowledgement and the
                                        // IAP_PURCHASE_OK event, but it still refreshes the stored
                                        // record.
                                        if (!purchase.isAcknowledged()) {
                                            FirebaseUtils.logEvent(mCtx, "IAP_PURCHASE_OK");
                                            mBillingManager.acknowledgePurchase(purchase.getPurchaseToken());
                                        }
                                        SubscribeJsonUtils.updateSubscribeSuccessInfo(mCtx, szSku);
                                    }
                                } else if (BillingConstants.SKUDETAILS_MAP.containsKey(szSku)) {
                                    hasPurchaseSubsItem = purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
                                    if (hasPurchaseSubsItem) {
                                        if (!purchase.isAcknowledged()) {
                                            mBillingManager.acknowledgePurchase(purchase.getPurchaseToken());
                                            if ("1month".equals(szSku)) {
                                            } else if ("1year_trial".equals(szSku)) {
                                            }
                                        }
                                        SubscribeJsonUtils.updateSubscribeSuccessInfo(mCtx, szSku);
                                    } else {
                                        // A known subscription in any state other than PURCHASED,
                                        // such as pending, clears the stored purchase record.
                                        SubscribeJsonUtils.updateSubscribeSuccessInfo(mCtx, "");
                                    }
                                }
                            }
                        }

                        // Example: an OK result with an empty or null list leaves both flags
                        // false. A purchase the user started (bCheckQueryStatus false) then logs
                        // VIP_BUYFAIL with the result code and broadcasts the restore failure,
                        // while a status check stays silent.
                        if (!(hasPurchaseSubsItem || hasPurchasePremiumItem)) {
                            if (!bCheckQueryStatus) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("resultCode", resultCode);
                                FirebaseUtils.logEvent("VIP_BUYFAIL", bundle);
                                Intent it = new Intent();
                                it.setAction("ACTION_SUBSCRIPT_RESTORE_FAIL");
                                mCtx.sendBroadcast(it);
                            }
                        } else {
                            GlobalSetting.isVip = true;
                            Intent it = new Intent();
                            it.setAction("ACTION_SUBSCRIBE_SUCCESS");
                            mCtx.sendBroadcast(it);
                        }
                    } else if (resultCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                        FirebaseUtils.logEvent("VIP_USERTYPE_PREMIUM");
                        SubscribeJsonUtils.updateSubscribeSuccessInfo(mCtx, "premium_user");
                        GlobalSetting.isVip = true;
                        Intent it = new Intent();
                        it.setAction("ACTION_SUBSCRIBE_SUCCESS");
                        mCtx.sendBroadcast(it);
                    } else if (resultCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                        FirebaseUtils.logEvent("VIP_BUYFAIL_USER_CANCEL");
                        SubscribeJsonUtils.updateSubscribeSuccessInfo(mCtx, "");
                    } else if (resultCode == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
                        FirebaseUtils.logEvent("VIP_USERTYPE_FREE");
                    }
                }
            });
        }
    }

    public BillingManager getmBillingManager() {
        return mBillingManager;
    }

    protected void onBillingInitCallBack() {
        queryAllSubscribe();
    }

    /**
     * Starts a purchases query whose result comes back through onPurchasesUpdated; before
     * initBillingManager it does nothing.
     */
    public void checkSubscribeState() {
        if (mBillingManager != null) {
            mBillingManager.queryPurchases();
        }
    }

    /**
     * When SKUDETAILS_MAP is empty, the details for every subscription id are fetched under a
     * progress dialog and cached, and the flow starts for the one matching szProductId. Otherwise
     * the cached details are used directly. The empty-map path reads the manager from the shared
     * instance, so initBillingManager must have run first.
     */
    public void buy(Activity activity, String szProductId) {
        if (BillingConstants.SKUDETAILS_MAP.size() == 0) {
            mProgDlg = new ProgressDlg(activity);
            mProgDlg.showDialog();
            List<String> skuList = new ArrayList<String>();
            for (String id : BillingConstants.arraySubsProductIds) {
                skuList.add(id);
            }
            billingSubscribe.getmBillingManager().querySkuDetailsAsync(BillingClient.SkuType.SUBS,
                    skuList, new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult result,
                                                         List<SkuDetails> skuDetailsList) {
                            if (skuDetailsList != null && skuDetailsList.size() > 0) {
                                for (SkuDetails details : skuDetailsList) {
                                    BillingConstants.SKUDETAILS_MAP.put(details.getSku(), details);
                                    if (details.getSku().equals(szProductId)) {
                                        startToSubscribe(activity, details);
                                    }
                                }
                            } else {
                                // No details came back, so no purchase flow starts and the dialog
                                // is closed.
                                mProgDlg.closeProgressDlg();
                            }
                        }
                    });
        } else {
            // Looks up the product id; the map holds only SKUs returned by SUBS details queries.
            SkuDetails skuDetails = BillingConstants.SKUDETAILS_MAP.get(szProductId);
            startToSubscribe(activity, skuDetails);
        }
    }

    /**
     * Opens the Play purchase screen; the outcome is delivered later to onPurchasesUpdated.
     */
    private void startToSubscribe(Activity activity, SkuDetails details) {
        if (mBillingManager != null) {
            mBillingManager.initiatePurchaseFlow(activity, details);
        }
    }

    /**
     * Fills SKUDETAILS_MAP asynchronously with details for each id in arraySubsProductIds. Entries
     * are keyed by SKU and overwrite earlier ones, and an empty or null response leaves the map
     * unchanged.
     */
    public void queryAllSubscribe() {
        List<String> skuList = new ArrayList<String>();
        for (String id : BillingConstants.arraySubsProductIds) {
            skuList.add(id);
        }
        if (mBillingManager != null) {
            mBillingManager.querySkuDetailsAsync(BillingClient.SkuType.SUBS,
                    skuList, new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult result,
                                                         List<SkuDetails> skuDetailsList) {
                            if (skuDetailsList != null && skuDetailsList.size() > 0) {
                                for (SkuDetails details : skuDetailsList) {
                                    BillingConstants.SKUDETAILS_MAP.put(details.getSku(), details);
                                }
                            }
                        }
                    });
        }
    }
}
