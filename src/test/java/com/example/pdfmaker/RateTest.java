package com.example.pdfmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;

import com.example.pdfmaker.activity.NewTabMainActivity;
import com.example.pdfmaker.activity.PageListActivity;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.view.ViewUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RateTest {
    static final String STORE = "details?id=pdfconverter.imagetopdf.jpgtopdf.jpg2pdf";

    /** Taps star n (1 to 5) of the showing rate dialog. */
    static Dialog tapStar(int n) {
        // A rate dialog must already be showing, because this takes whichever dialog was created
        // last.
        Dialog rate = ShadowDialog.getLatestDialog();
        ((ViewGroup) rate.findViewById(R.id.ll_rate_container)).getChildAt(n - 1).performClick();
        AppRun.idle(1);
        // Returns the tapped dialog rather than the latest one, so callers can check that it
        // closed even after a new dialog replaces it.
        return rate;
    }

    @Test
    public void firstSaveAsksForARatingAndFiveStarsOpenTheStore() throws Exception {
        PageListActivity list = SharedFilesTest.open(PageListActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(SharedFilesTest.image(), "image/png"));
        // Saving the opened page is the step that brings up the rating dialog on home.
        list.findViewById(R.id.ll_edt_save).performClick();
        Activity home = AppRun.follow(list);
        assertEquals(NewTabMainActivity.class, home.getClass());
        // One five-star tap must dismiss the dialog, set the flag and queue the store intent,
        // which the next lines check.
        assertFalse(tapStar(5).isShowing());
        assertTrue(SpUtils.getFiveStar());
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://" + STORE, store.getDataString());
    }

    @Test
    public void lowRatingsGoToFeedbackAndNoMarketAppFallsBackToTheWebPage() {
        Activity home = AppRun.home();
        // Shows the dialog directly on home, without a save first.
        ViewUtils.showRateUs(home, 1);
        Dialog rate = tapStar(3);
        assertFalse(rate.isShowing());
        // A rating below five opens a new dialog instead of starting an activity.
        assertNotSame(rate, ShadowDialog.getLatestDialog());
        assertNull(shadowOf(home).getNextStartedActivity());
        assertFalse(SpUtils.getFiveStar());

        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://play.google.com/store/apps/" + STORE)),
                new android.content.pm.ResolveInfo());
        // The first dialog is gone, so a fresh one is shown for the second round.
        ViewUtils.showRateUs(home, 1);
        tapStar(5);
        assertEquals("https://play.google.com/store/apps/" + STORE, shadowOf(home).getNextStartedActivity().getDataString());
    }
}
