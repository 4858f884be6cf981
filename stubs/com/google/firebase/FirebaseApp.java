// Stand-in for Firebase (not served here): nothing to set up; analytics and crash reports go to Logcat.
package com.google.firebase;

import android.content.Context;
import android.util.Log;

public class FirebaseApp {
    private static FirebaseApp sInstance;

    public static FirebaseApp initializeApp(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseApp();
            Log.i("FirebaseApp", "stand-in: logging to Logcat only");
        }
        return sInstance;
    }
}
