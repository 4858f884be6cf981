// Stand-in for Play Billing 4 (not served here): a purchase read from its JSON.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Purchase {
    private final JSONObject mJson;
    boolean mAcknowledged;

    public Purchase(String originalJson, String signature) throws JSONException {
        mJson = new JSONObject(originalJson);
        mAcknowledged = mJson.optBoolean("acknowledged");
    }

    /**
     * Only the "productIds" array is read here; Play Billing also reads a lone "productId".
     */
    public List<String> getSkus() {
        List<String> skus = new ArrayList<>();
        JSONArray ids = mJson.optJSONArray("productIds");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            skus.add(ids.optString(i));
        }
        return skus;
    }

    public int getPurchaseState() {
        return mJson.optInt("purchaseState");
    }

    public boolean isAcknowledged() {
        return mAcknowledged;
    }

    public String getPurchaseToken() {
        return mJson.optString("purchaseToken");
    }

    public @interface PurchaseState {
        int PURCHASED = 1;
    }
}
