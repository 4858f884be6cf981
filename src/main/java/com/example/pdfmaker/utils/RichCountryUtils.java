/*
 * Records whether a country code appears in the rich_country_or_area resource list, and later
 * answers that question from the CacheDoubleUtils cache. initRichStatus must run first; until then
 * isRichCountry returns false.
 */
package com.example.pdfmaker.utils;

import android.content.Context;

import com.blankj.utilcode.util.CacheDoubleUtils;
import com.example.pdfmaker.R;

import java.util.Arrays;

public class RichCountryUtils {
    /**
     * volatile, together with the double-checked lock in getInstance, ensures no thread sees a
     * partly built instance.
     */
    private volatile static RichCountryUtils instance;
    private final String KEY_RICH_COUNTRY = "KEY_RICH_COUNTRY";//富的国家

    public static RichCountryUtils getInstance() {
        if (instance == null) {
            synchronized (RichCountryUtils.class) {
                if (instance == null) {
                    instance = new RichCountryUtils();
                }
            }
        }
        return instance;
    }

    public void initRichStatus(Context ctx, String countryCode) {
        String[] arrRichCountry = ctx.getResources().getStringArray(R.array.rich_country_or_area);
        // The code is upper-cased before matching, so "us" and "US" hit the same entry; a null
        // code throws.
        if (Arrays.asList(arrRichCountry).contains(countryCode.toUpperCase())) {
            CacheDoubleUtils.getInstance().put(KEY_RICH_COUNTRY, true);
        } else {
            CacheDoubleUtils.getInstance().put(KEY_RICH_COUNTRY, false);
        }
    }

    public boolean isRichCountry() {
        return (Boolean) CacheDoubleUtils.getInstance().getSerializable(KEY_RICH_COUNTRY, false);
    }
}
