// Stand-in for the "androids" helper library of Doodle (not served here): logging through android.util.Log.
package cn.forward.androids.utils;

import android.util.Log;

public class LogUtil {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
