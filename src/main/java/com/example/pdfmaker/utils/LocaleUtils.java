/*
 * Stores a chosen language code in default shared preferences and applies it as the JVM default
 * locale and the context's resource configuration.
 */
package com.example.pdfmaker.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.example.pdfmaker.PdfApplication;

import java.util.Locale;

public class LocaleUtils {

	static final String KEY_LANG_CODE = "KEY_LANG_CODE";

	/**
	 * Does nothing when no code is stored; `zh` is mapped to simplified Chinese rather than a bare
	 * language locale.
	 */
	public static void setCurrentLocale(Context _context) {
		Locale myLocale = null;
		String langCode = getSystemLangCode();
		if (!TextUtils.isEmpty(langCode)) {
			myLocale = new Locale(langCode);
			if ("zh".equals(langCode)) {
				myLocale = Locale.SIMPLIFIED_CHINESE;
			}
			Locale.setDefault(myLocale);
			Configuration config = _context.getResources().getConfiguration();
			config.locale = myLocale;
			_context.getResources().updateConfiguration(config, _context.getResources().getDisplayMetrics());
		}
	}

	public static void setSystemLangCode(String _szLangCode) {
		SharedPreferences localCache = PreferenceManager.getDefaultSharedPreferences(PdfApplication.getContext());
		SharedPreferences.Editor data_editor = localCache.edit();
		// `commit` writes synchronously, so a following `getSystemLangCode` sees the new value.
		data_editor.putString(KEY_LANG_CODE, _szLangCode).commit();
	}

	public static String getSystemLangCode() {
		SharedPreferences localCache = PreferenceManager.getDefaultSharedPreferences(PdfApplication.getContext());
		return localCache.getString(KEY_LANG_CODE, "");
	}
}
