/*
 * Holds style options for TemplateView and is built through Builder; only a main background colour
 * is kept, which TemplateView.setStyles applies when it is set.
 */
package com.example.pdfmaker.nativetemplates;

import android.graphics.drawable.ColorDrawable;

/**
 * Look of a TemplateView.
 */
public class NativeTemplateStyle {
    private ColorDrawable mainBackgroundColor;

    public ColorDrawable getMainBackgroundColor() {
        return mainBackgroundColor;
    }

    /**
     * A Builder fills one instance and build returns it, so calling build twice gives the same
     * object.
     */
    public static class Builder {
        private final NativeTemplateStyle styles = new NativeTemplateStyle();

        public Builder withMainBackgroundColor(ColorDrawable mainBackgroundColor) {
            styles.mainBackgroundColor = mainBackgroundColor;
            return this;
        }

        public NativeTemplateStyle build() {
            return styles;
        }
    }
}
