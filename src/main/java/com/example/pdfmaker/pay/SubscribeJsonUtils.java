/*
 * Stores and reads the app's local purchase record as a JSON string under
 * ConstValue.PN_PURCHASED_INFO through DBService. Writing an empty SKU clears the record, and
 * isSubscribeSuccess treats any non-empty, parseable record without a true is_expired flag as an
 * active purchase.
 */
package com.example.pdfmaker.pay;

import android.content.Context;
import android.text.TextUtils;

import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.vo.ConstValue;
import com.example.pdfmaker.vo.SystemParamModel;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscribeJsonUtils {
    static String KEY_PURCHASE_DT = "purchase_dt";
    static String KEY_PURCHASE_SKU = "purchase_sku";
    static String KEY_IS_SUCCESS = "is_success";

    /**
     * Builds {purchase_dt, purchase_sku, is_success: true, is_expired: false} with the current
     * local time. When Utility.isNullOrEmpty accepts the SKU, an empty string is saved instead.
     * ctx is not used.
     */
    public static void updateSubscribeSuccessInfo(Context ctx, String szSubsProductID) {
        JSONObject object = new JSONObject();

        Date date = new Date();
        String purchase_dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
        try {
            object.put(KEY_PURCHASE_DT, purchase_dt);
            object.put(KEY_PURCHASE_SKU, szSubsProductID);
            object.put(KEY_IS_SUCCESS, true);
            object.put(KEY_IS_EXPIRED, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String strJson = object.toString();
        if (Utility.isNullOrEmpty(szSubsProductID)) {
            strJson = "";
        }
        SystemParamModel paramModel = new SystemParamModel();
        paramModel.param_name = ConstValue.PN_PURCHASED_INFO;
        paramModel.param_value = strJson;
        DBService.getInstance().saveOrUpdate(paramModel);
    }

    static String KEY_IS_EXPIRED = "is_expired";

    public static boolean isSubscribeSuccess(Context ctx) {
        String json = DBService.getInstance().getSystemParamByKey(ConstValue.PN_PURCHASED_INFO);
        boolean isExpired = false;
        if (!TextUtils.isEmpty(json)) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(json);
                // optBoolean yields false when the key is missing, so a record without is_expired
                // counts as active.
                isExpired = jsonObject.optBoolean(SubscribeJsonUtils.KEY_IS_EXPIRED);
            } catch (JSONException e) {
                e.printStackTrace();
                // Malformed JSON counts as not subscribed.
                return false;
            }

            return !isExpired;
        }
        // With no stored record, isExpired is still false here, so this returns false.
        return isExpired;
    }
}
