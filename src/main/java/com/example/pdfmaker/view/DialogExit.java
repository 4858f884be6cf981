/*
 * Exit popup shown from an anchor button. When an exit native ad has been loaded, it fills the ad
 * template. The exit button dismisses the popup and finishes the host activity. One second later
 * it resets the application's static background flag.
 */
package com.example.pdfmaker.view;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.pdfmaker.PdfApplication;
import com.example.pdfmaker.R;
import com.example.pdfmaker.nativetemplates.TemplateView;
import com.example.pdfmaker.utils.GoogleAdsUtils;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

public class DialogExit extends BasePopupView {

    public DialogExit(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.dialog_view_exit,
                null);
    }

    @Override
    public void showDialogView(View button) {
        // Passes a fully transparent color string to the base popup.
        super.showDialogView(button, "#00000000", false);

        if (null == mView) {
            return;
        }

        // If no exit ad is available, the template view is left as the layout defines it.
        if (GoogleAdsUtils.getInstance().hasExitUnifiedNatived()) {
            UnifiedNativeAd unifiedNativeAd = GoogleAdsUtils.getInstance().getExitUnifiedNatived();
            TemplateView nativeTemplateView = (TemplateView) mView.findViewById(R.id.my_template);
            ((MediaView) nativeTemplateView.findViewById(R.id.media_view))
                    .setImageScaleType(ImageView.ScaleType.CENTER_CROP);
            nativeTemplateView.setNativeAd(unifiedNativeAd);
        }

        TextView tv_exit = (TextView) mView.findViewById(R.id.tv_exit);
        tv_exit.setOnClickListener(v -> {
            // The popup is dismissed before the activity that owns mCtx is finished. mCtx must be
            // an Activity for the cast.
            dismiss();
            ((Activity) mCtx).finish();
            // The flag is reset 1000 ms after finish() has been requested, on the looper of the
            // thread that handles the click.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    PdfApplication.sharedInstance();
                    PdfApplication.isAppEnterBackground = false;
                }
            }, 1000);
        });
    }
}
