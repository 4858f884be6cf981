package com.example.pdfmaker.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the activities of the capture/edit flow, so they can all be closed once the flow reaches
 * the result or home screen.
 */
public class LauncherUtil {
    private static final List<WeakReference<Activity>> activities = new ArrayList<>();

    public static void addAcvivity(Activity activity) {
        activities.add(new WeakReference<>(activity));
    }

    /** Finishes every registered activity and forgets them. */
    public static void finishAcvivity() {
        for (WeakReference<Activity> ref : activities) {
            Activity activity = ref.get();
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
