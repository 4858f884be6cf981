/*
 * Robolectric tests that drive the home screen's settings popup and the language setting. Each
 * test opens the popup with `menu`, clicks a row in its content view, and uses `AppRun.follow` to
 * reach the screen that the click starts. The tests check the share intent, the web pages for the
 * privacy policy and terms, the language chosen on the control screen, and how `LocaleUtils`
 * applies a stored language code. Tests change the JVM default locale, so the `@After` hook puts
 * back the value captured when the class loaded, and no test inherits another's locale.
 */
package com.example.pdfmaker;

import static com.example.pdfmaker.AppRun.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.pdfmaker.activity.ControlTestActivity;
import com.example.pdfmaker.activity.NewTabMainActivity;
import com.example.pdfmaker.activity.VipActivity;
import com.example.pdfmaker.activity.WebActivity;
import com.example.pdfmaker.utils.LocaleUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class HomeMenuTest {
    /**
     * Captured once, before any test runs. `storedLanguageCodeSetsTheLocale` also uses it to check
     * that `setCurrentLocale` changes nothing while no code is stored.
     */
    static final Locale START = Locale.getDefault();

    @After
    public void resetLocale() {
        Locale.setDefault(START);
    }

    /** Home's gear opens PopupHomeMenu; its view. */
    static View menu(NewTabMainActivity home) {
        home.findViewById(R.id.img_setting).performClick();
        // Runs the main looper once, so the popup that the click posts is the latest one when
        // `getLatestPopupWindow` is read.
        idle(1);
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    static String loadedUrl(WebActivity web) {
        // The shadow WebView records the URL instead of fetching it, so the page address is
        // checked without any network.
        return shadowOf((WebView) web.findViewById(R.id.web)).getLastLoadedUrl();
    }

    @Test
    public void shareAppSendsTheStoreLink() {
        NewTabMainActivity home = AppRun.home();
        menu(home).findViewById(R.id.ll_share_app).performClick();
        // The app starts a chooser, and the actual send intent travels inside it as
        // `EXTRA_INTENT`.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Make PDFs from your photos with this app:\nhttps://play.google.com/store/apps/details?id="
                + home.getPackageName(), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void privacyPolicyAndTermsLoadTheirPages() {
        NewTabMainActivity home = AppRun.home();
        menu(home).findViewById(R.id.ll_privacy_policy).performClick();
        WebActivity web = (WebActivity) AppRun.follow(home);
        assertEquals("Privacy Policy", ((TextView) web.findViewById(R.id.txv_common_title)).getText());
        assertEquals("http://policy-host.example/PDFMAKER_PrivacyPolicy.html", loadedUrl(web));

        // Terms of Use are reached through the image-to-text tile, which opens `VipActivity`, and
        // then its terms link.
        home.findViewById(R.id.img_image_to_text).performClick();
        idle(1);
        VipActivity vip = (VipActivity) AppRun.follow(home);
        vip.findViewById(R.id.tv_terms_of_use).performClick();
        web = (WebActivity) AppRun.follow(vip);
        assertEquals("Terms of Use", ((TextView) web.findViewById(R.id.txv_common_title)).getText());
        assertEquals("http://policy-host.example/TermsOfUse_pdfmaker.html", loadedUrl(web));
    }

    @Test
    public void chosenLanguageIsStoredAndUsedByScreensCreatedAfter() {
        NewTabMainActivity home = AppRun.home();
        // A bare `ACTION_DOWN` with no `ACTION_UP`, followed by five looper rounds, starts
        // `ControlTestActivity`. A normal click on the same row opens the web page instead.
        menu(home).findViewById(R.id.ll_privacy_policy).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        idle(5);
        ControlTestActivity control = (ControlTestActivity) AppRun.follow(home);
        ((Spinner) control.findViewById(R.id.spinner)).setSelection(3);
        // Leaving with back finishes the screen, and the code must already be stored at that
        // point.
        control.onBackPressed();
        assertTrue(control.isFinishing());
        assertEquals("es", LocaleUtils.getSystemLangCode());

        menu(home).findViewById(R.id.ll_privacy_policy).performClick();
        WebActivity web = (WebActivity) AppRun.follow(home);
        // Only screens created after the choice are expected to carry the new locale. The title
        // text is still expected in English.
        assertEquals(new Locale("es"), web.getResources().getConfiguration().locale);
        assertEquals("Privacy Policy", ((TextView) web.findViewById(R.id.txv_common_title)).getText());
    }

    @Test
    public void storedLanguageCodeSetsTheLocale() {
        Application app = RuntimeEnvironment.getApplication();
        // No code has been stored in this test yet, so the default locale must stay at `START`.
        LocaleUtils.setCurrentLocale(app);
        assertEquals(START, Locale.getDefault());
        LocaleUtils.setSystemLangCode("zh");
        LocaleUtils.setCurrentLocale(app);
        // "zh" gives a language-plus-region locale, and it is applied both to the JVM default and
        // to the app's resource configuration. "pt" below gives a language-only locale.
        assertEquals(Locale.SIMPLIFIED_CHINESE, Locale.getDefault());
        assertEquals(Locale.SIMPLIFIED_CHINESE, app.getResources().getConfiguration().locale);
        LocaleUtils.setSystemLangCode("pt");
        LocaleUtils.setCurrentLocale(app);
        assertEquals(new Locale("pt"), app.getResources().getConfiguration().locale);
    }
}
