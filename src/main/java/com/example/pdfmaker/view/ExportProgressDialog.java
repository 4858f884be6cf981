/*
 * Shows a non-cancellable export progress dialog. The dialog can't be dismissed with back or an
 * outside touch, and its layout fills the width and wraps its height. Each setProgress call
 * rewrites the "label(count/total)" text and moves the bar to the matching percentage. On start,
 * the window is centered, sized to 280 dip wide, and given a transparent background.
 */
package com.example.pdfmaker.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.utils.Utility;

public class ExportProgressDialog extends Dialog {

    private TextView tvProgress;
    private ProgressBar exportProgressbar;

    public ExportProgressDialog(Context ctx) {
        super(ctx, R.style.style_dialog_themeProgress);

        setCancelable(false);
        setCanceledOnTouchOutside(false);

        View defaultView = LayoutInflater.from(ctx).inflate(R.layout.dialog_export_waiting, null);
        setContentView(defaultView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        tvProgress = findViewById(R.id.tv_progress);
        exportProgressbar = findViewById(R.id.export_progressbar);
    }

    public void setProgress(int count, int total) {
        String progressing = getContext().getResources().getString(R.string.export_progressing);
        tvProgress.setText(String.format("%s(%d/%d)", progressing, count, total));
        // Multiplying by 1f first forces float division; for 3 of 4, 1f*3/4 = 0.75, times 100
        // gives 75, whereas integer 3/4 would give 0.
        int progress = (int) (1f * count / total * 100);
        exportProgressbar.setProgress(progress);
    }

    @Override
    public void onStart() {
        super.onStart();

        Window window = getWindow();
        if (window != null) {
            final WindowManager.LayoutParams lp = window.getAttributes();
            lp.gravity = Gravity.CENTER;
            // The width goes through Utility.dip2px, so the 280 is in dip rather than raw pixels;
            // the height still wraps content.
            window.setLayout(Utility.dip2px(getContext(), 280),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // A fully transparent color drawable replaces the theme's window background, so only
            // the inflated layout's own drawing is visible.
            Drawable dw = new ColorDrawable(0x00000000);
            window.setBackgroundDrawable(dw);
        }
    }
}
