/*
 * Shows a notice with a "don't remind" checkbox built from an ImageView whose drawable is swapped.
 * The checked state is read by comparing the current drawable reference with the two cached
 * drawables. Got it saves the choice through SpUtils.setSignaturePrompt only when the box is
 * checked, while close dismisses without saving.
 */
package com.example.pdfmaker.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.SpUtils;

public class DialogSignaturePrompt extends BaseDialogView {
    /**
     * These are the two cached drawables. The checkbox state is found by reference identity
     * against them, so they must be the same instances given to setImageDrawable.
     */
    Drawable drawableOn;
    Drawable drawableOff;

    public DialogSignaturePrompt(Context ctx) {
        super(ctx);
    }

    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.dialog_signature_propmpt, null);
    }

    @Override
    public void showDialogView() {
        FirebaseUtils.logEventScanner("POPUP_PRIVACY_DISPLAY");

        // Loaded before the base dialog is shown, so they are ready when the checkbox is set up
        // below.
        drawableOn = mCtx.getResources().getDrawable( R.mipmap.ic_checked );
        drawableOff = mCtx.getResources().getDrawable( R.mipmap.ic_un_checked );

        super.showDialogView();

        LinearLayout ll_container = (LinearLayout) mView.findViewById(R.id.ll_container);
        // The container is narrower here, at 60% of the screen width, for example 648 px on a 1080
        // px wide display.
        ll_container.getLayoutParams().width = (int) (mCtx.getResources().getDisplayMetrics().widthPixels * 0.6f);
        ImageView img_check = (ImageView) mView.findViewById(R.id.img_check);
        // The box starts unchecked on every display, whatever was chosen before.
        img_check.setImageDrawable(drawableOff);
        TextView tv_got_it = (TextView) mView.findViewById(R.id.tv_got_it);

        img_check.setOnClickListener(v -> {
            FirebaseUtils.logEventScanner("POPUP_PRIVACY_NEVERREMIND_TAP");

            if(img_check.getDrawable() == drawableOff){
                img_check.setImageDrawable(drawableOn);
            }else {
                img_check.setImageDrawable(drawableOff);
            }
        });

        tv_got_it.setOnClickListener(v -> {
            FirebaseUtils.logEventScanner("POPUP_PRIVACY_OK_TAP");

            // The preference is written only if the box is checked at the moment of the tap.
            if(img_check.getDrawable() == drawableOn){
                SpUtils.setSignaturePrompt();
            }

            dismiss();
        });

        ImageView img_close = (ImageView) mView.findViewById(R.id.img_close);
        // Closing ignores the checkbox and saves nothing.
        img_close.setOnClickListener(v -> {
            FirebaseUtils.logEventScanner("POPUP_PRIVACY_EXIT_TAP");
            dismiss();
        });
    }
}
