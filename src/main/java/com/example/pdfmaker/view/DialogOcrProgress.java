/*
 * Progress popup at 80% of screen width that a touch outside cannot close. showDialogView caches
 * the progress bar and the two labels. Each setter ignores calls made before that, or when mView
 * was null.
 */
package com.example.pdfmaker.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.pdfmaker.R;

public class DialogOcrProgress extends BaseDialogView {

    ProgressBar pb_progress;
    TextView tv_progress;
    TextView tv_title;

    public DialogOcrProgress(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.dialog_ocr_progress, null);
    }

    @Override
    public void showDialogView() {
        super.showDialogView();

        if (null == mView) {
            return;
        }

        setWidthP80();

        // This only stops outside touches from closing the dialog. The back key is not changed
        // here.
        getDlg().setCanceledOnTouchOutside(false);

        pb_progress = (ProgressBar) mView.findViewById(R.id.pb_progress);
        tv_progress = (TextView) mView.findViewById(R.id.tv_progress);
        tv_title = (TextView) mView.findViewById(R.id.tv_title);
    }

    /**
     * Makes the title visible as well as setting its text.
     */
    public void setTitle(String title) {
        if (null != tv_title) {
            tv_title.setVisibility(View.VISIBLE);
            tv_title.setText(title);
        }
    }

    /**
     * Takes a fraction from 0 to 1 and scales it to a percentage. For example, 0.4567 sets the bar
     * to 45, truncated, and the label to 45.7%, rounded. String.format uses the default locale, so
     * the decimal separator can vary.
     */
    public void setProgress(float progress) {
        if (null == pb_progress || null == tv_progress) {
            return;
        }

        progress *= 100;

        pb_progress.setProgress((int) progress);

        tv_progress.setText(String.format("%.1f%%", progress));
    }

    /**
     * Hides only the percentage label. setProgress still updates the bar.
     */
    public void hiddenTvProgress() {
        if (null != tv_progress) {
            tv_progress.setVisibility(View.GONE);
        }
    }
}
