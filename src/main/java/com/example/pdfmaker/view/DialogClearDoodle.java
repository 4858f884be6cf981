/*
 * Confirmation dialog for clearing doodles, shown at 70% of screen width. It has three exits: the
 * close icon only dismisses, cancel dismisses and then calls onCancel, and clear dismisses and
 * then calls onOk.
 */
package com.example.pdfmaker.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.pdfmaker.R;

public class DialogClearDoodle extends BaseDialogView {

    public DialogClearDoodle(Context ctx) {
        super(ctx);
    }

    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.dialog_clear_doodle, null);
    }

    public void showDialogView(final BaseDialogView.IOnClickedCallback callback) {
        super.showDialogView();

        LinearLayout ll_container = (LinearLayout) mView.findViewById(R.id.ll_container);
        ll_container.getLayoutParams().width = (int) (0.7f * mCtx.getResources().getDisplayMetrics().widthPixels);

        ImageView img_close = (ImageView) mView.findViewById(R.id.img_close);
        TextView tv_cancel = (TextView) mView.findViewById(R.id.tv_cancel);
        TextView tv_clear = (TextView) mView.findViewById(R.id.tv_clear);

        // The close icon never reaches the callback.
        img_close.setOnClickListener(v -> {
            dismiss();
        });

        tv_cancel.setOnClickListener(v -> {
            // With a null callback, cancel and clear do nothing and the dialog stays open.
            if (callback != null) {
                dismiss();
                callback.onCancel();
            }
        });

        tv_clear.setOnClickListener(v -> {
            if (callback != null) {
                // Dismiss is requested before the callback runs.
                dismiss();
                callback.onOk();
            }
        });
    }
}
