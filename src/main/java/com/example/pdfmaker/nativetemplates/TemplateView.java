/*
 * A FrameLayout that inflates its ad layout into itself when constructed, takes its background
 * from a NativeTemplateStyle and stores the native ad it is given.
 */
package com.example.pdfmaker.nativetemplates;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.example.pdfmaker.R;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

/**
 * Native ad template: its layout holds the ad's MediaView (R.id.media_view).
 */
public class TemplateView extends FrameLayout {
    private UnifiedNativeAd nativeAd;

    public TemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Passing this as the root attaches the inflated layout as a child of this view.
        inflate(context, R.layout.gnt_template_view, this);
    }

    public void setStyles(NativeTemplateStyle styles) {
        // A style without a colour leaves the layout's own background in place.
        if (styles.getMainBackgroundColor() != null) {
            setBackground(styles.getMainBackgroundColor());
        }
    }

    /** The ad this template shows. */
    public void setNativeAd(UnifiedNativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }
}
