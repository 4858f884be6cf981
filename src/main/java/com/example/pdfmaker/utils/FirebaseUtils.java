/*
 * Forwards named analytics events, each with an optional parameter bundle, to Firebase Analytics.
 * The scanner overloads add nothing and pass straight to logEvent.
 */
package com.example.pdfmaker.utils;

import android.content.Context;
import android.os.Bundle;

import com.example.pdfmaker.PdfApplication;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Analytics events, sent to Firebase.
 */
public class FirebaseUtils {

    public static void logEvent(String event) {
        logEvent(event, null);
    }

    public static void logEvent(Context context, String event) {
        FirebaseAnalytics.getInstance(context).logEvent(event, null);
    }

    public static void logEvent(String event, Bundle params) {
        // Uses the application context, so callers need no Context of their own, unlike the
        // overload that takes one.
        FirebaseAnalytics.getInstance(PdfApplication.getContext()).logEvent(event, params);
    }

    public static void logEventScanner(String event) {
        logEvent(event, null);
    }

    public static void logEventScanner(String event, Bundle params) {
        logEvent(event, params);
    }
}
