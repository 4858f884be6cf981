/*
 * Shows a terms-of-use or privacy-policy page in a WebView, chosen by an integer type read from
 * the intent. initControl sets the title, installs the clients, shows the progress dialog and
 * starts loading the page. The chrome client closes that dialog once loading progress passes 90.
 * The page address also depends on which app package is running, checked through
 * PackageConfigUtils.
 */
package com.example.pdfmaker.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.example.pdfmaker.R;
import com.example.pdfmaker.base.BaseFragmentActivity;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.PackageConfigUtils;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_web)
public class WebActivity extends BaseFragmentActivity {

    @ViewInject(R.id.web)
    WebView web;

    /**
     * 1 for terms of use, 2 for privacy policy, as read in onBaseCreate; 0 when no type extra was
     * supplied.
     */
    int nType;

    public static void navThis(Context context, String szTitle, String szUrl){
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("title", szTitle);
        intent.putExtra("url", szUrl);
        context.startActivity(intent);
    }

    public static void navThis(Context context, int nType){
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("type", nType);
        context.startActivity(intent);
    }

    @Override
    public void onBaseCreate() {
        // Only the type extra is read; title and url extras are not used by this screen.
        nType = mIntent.getIntExtra("type", 0);
    }

    @Override
    public void initControl() {
        if (nType == 1) {
            FirebaseUtils.logEvent("TERMSOFUSE_DISPLAY");
            setStatusTitle(R.string.terms_of_use);
        } else if (nType == 2) {
            FirebaseUtils.logEvent("PRIVACYPOLICY_DISPLAY");
            setStatusTitle(R.string.privacy_policy);
        }

        web.getSettings().setJavaScriptEnabled(true);
        web.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Called for each progress step, so closeProgressDlg can run more than once, e.g.
                // at 95 and again at 100.
                if (newProgress > 90) {
                    mProgressDlg.closeProgressDlg();
                }
                super.onProgressChanged(view, newProgress);
            }
        });
        web.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true stops the WebView from following links tapped inside the page, so
                // it stays on the loaded policy page.
                return true;
            }
        });

        // Shown before loading starts so onProgressChanged has a dialog to close.
        mProgressDlg.showDialog();
        if (nType == 1) {
            // The address follows the running package; if neither package check matches, no page
            // is loaded.
            if (PackageConfigUtils.isPackageMaker()) {
                web.loadUrl("http://policy-host.example/TermsOfUse_pdfmaker.html");
            } else if (PackageConfigUtils.isPackageScanner()) {
                web.loadUrl("http://policy-host.example/TermsOfUse_pdfscanner.html");
            }
        } else if (nType == 2) {
            if (PackageConfigUtils.isPackageMaker()) {
                web.loadUrl("http://policy-host.example/PDFMAKER_PrivacyPolicy.html");
            } else if (PackageConfigUtils.isPackageScanner()) {
                web.loadUrl("http://policy-host.example/PDFSCANNER_PrivacyPolicy.html");
            }
        }
    }

    @Override
    public void initData() {

    }


}
