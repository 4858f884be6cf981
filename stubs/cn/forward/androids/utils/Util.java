// Stand-in for the "androids" helper library of Doodle (not served here): closes streams without throwing.
package cn.forward.androids.utils;

import java.io.Closeable;
import java.io.IOException;

public class Util {

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            LogUtil.e("Util", "close failed: " + e);
        }
    }
}
