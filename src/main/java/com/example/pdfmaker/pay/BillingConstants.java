package com.example.pdfmaker.pay;

import com.android.billingclient.api.SkuDetails;

import java.util.HashMap;
import java.util.Map;

/**
 * Subscription product ids, and the details the store returned for them (filled by BillingSubscribe).
 */
public class BillingConstants {
    public static String[] arraySubsProductIds = {"1month", "1year_trial", "1year"};

    public static Map<String, SkuDetails> SKUDETAILS_MAP = new HashMap<>();
}
