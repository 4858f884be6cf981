/*
 * Robolectric tests for the launch path from the splash screen to home. launch() takes the
 * launcher intent from the package manager, asserts that it names StartActivity and builds that
 * activity. The first test follows the splash to NewTabMainActivity, checks the Home and Tools
 * labels on the bottom bar, switches tabs, and matches the named tiles in FragmentTools against
 * the children listed in the tool_config.json asset. The second test marks an earlier launch
 * through SpUtils and checks that the splash holds for six idle steps and starts home on the
 * seventh.
 */
package com.example.pdfmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.example.pdfmaker.AppRun.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.example.pdfmaker.activity.NewTabMainActivity;
import com.example.pdfmaker.activity.StartActivity;
import com.example.pdfmaker.fragment.FragmentHome;
import com.example.pdfmaker.fragment.FragmentTools;
import com.example.pdfmaker.utils.SpUtils;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    static StartActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        // Using the launcher intent instead of naming StartActivity also tests the manifest's
        // launcher entry.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(StartActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(StartActivity.class, intent).setup().get();
    }

    @Test
    public void launcherReachesHomeWithHomeAndToolsTabs() throws Exception {
        StartActivity splash = launch();
        idle(2);
        // After two idle steps the splash must already be finishing on this first launch.
        assertTrue(splash.isFinishing());
        NewTabMainActivity main = (NewTabMainActivity) AppRun.follow(splash);
        ViewGroup bar = main.findViewById(R.id.ll_bottom_container);
        // The label sits at bar child, then its first child, then that child's second child, e.g.
        // bar.getChildAt(0).getChildAt(0).getChildAt(1) holds "Home", so changing the layout's
        // nesting breaks these lookups.
        assertEquals("Home", ((TextView) ((ViewGroup) ((ViewGroup) bar.getChildAt(0)).getChildAt(0)).getChildAt(1)).getText());
        assertEquals("Tools", ((TextView) ((ViewGroup) ((ViewGroup) bar.getChildAt(1)).getChildAt(0)).getChildAt(1)).getText());
        assertTrue(fragment(main, FragmentHome.class).isVisible());

        ((ViewGroup) bar.getChildAt(1)).getChildAt(0).performClick();
        idle(1);
        Fragment tools = fragment(main, FragmentTools.class);
        assertTrue(tools.isVisible());
        try (InputStream in = main.getAssets().open("tool_config.json")) {
            // The \A delimiter makes Scanner return the whole stream as one token.
            JSONArray groups = new JSONArray(new Scanner(in).useDelimiter("\\A").next());
            int tiles = 0;
            // Sums the children across all groups: groups with 3 and 4 children give 7 tiles.
            for (int i = 0; i < groups.length(); i++) tiles += groups.getJSONObject(i).getJSONArray("children").length();
            assertEquals(tiles, countTiles(tools.getView()));
        }
    }

    @Test
    public void laterLaunchKeepsNonVipOnTheSplashForSevenSeconds() {
        // Marks a launch as already counted, so this launch takes the later-launch path.
        SpUtils.setAppLaunchTimeAdded();
        StartActivity splash = launch();
        idle(6);
        assertNull(shadowOf(splash).getNextStartedActivity());
        // The seventh idle step is the first one after which home is started.
        idle(1);
        assertEquals(NewTabMainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Returns the first added fragment that is an instance of cls, subclasses included. It throws
     * an AssertionError naming the class when there is none.
     */
    static Fragment fragment(NewTabMainActivity main, Class<?> cls) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) return f;
        }
        throw new AssertionError(cls.getSimpleName() + " not added");
    }

    static int countTiles(View view) {
        // A tv_name view with text counts once and is not searched further. One with empty text
        // counts zero.
        if (view.getId() == R.id.tv_name && ((TextView) view).getText().length() > 0) return 1;
        int n = 0;
        if (view instanceof ViewGroup) {
            // Depth-first sum over all descendants.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) n += countTiles(((ViewGroup) view).getChildAt(i));
        }
        return n;
    }
}
