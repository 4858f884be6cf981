/*
 * Walks the app's chain of started screens one at a time. Each pass builds the activity that the
 * previous intent names, runs the main looper for eight seconds of virtual time, then captures it.
 * The loop stops when an activity starts nothing further. show draws the decor view into a bitmap,
 * saves it, and hands the same root to printTexts, which visits visible views depth-first.
 */
package com.example.pdfmaker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The README's start command: starts the app under Robolectric from the manifest's launcher
 * activity, lets the splash run out, and for each screen it reaches writes target/start/N-Name.png
 * and prints the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // intent is null when the package has no launch activity, or when the last screen started
        // nothing, so the loop can end on its first check.
        for (int screen = 1; intent != null; screen++) {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup().get();
            // Eight seconds of virtual time lets delayed posts fire before capture; a screen that
            // moves on only after a longer delay would be captured before it leaves.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
            show(activity, screen + "-" + cls.getSimpleName());
            // Only this activity's next started intent is followed, so a start made by another
            // activity, or a second start made by this one, is not visited.
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }

    static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // createBitmap throws for a zero width or height, so the decor view must already be laid
        // out, which setup() provides.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/start/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + name + " (" + file + ")");
        printTexts(root);
    }

    static void printTexts(View view) {
        // A view that is not VISIBLE ends the walk here, so none of its children are printed even
        // if they are visible themselves.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
