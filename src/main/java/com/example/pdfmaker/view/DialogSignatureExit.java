/*
 * Confirms leaving the signature screen. Exit dismisses the dialog and then runs the optional
 * callback, while cancel only dismisses.
 */
package com.example.pdfmaker.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.pdfmaker.R;

public class DialogSignatureExit extends BaseDialogView {

    public DialogSignatureExit(Context ctx) {
        super(ctx);
    }

    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.dialog_signature_exit, null);
    }

    public void showDialogView(IOnClickedCallback iOnClickedCallback) {
        super.showDialogView();

        LinearLayout ll_container = (LinearLayout) mView.findViewById(R.id.ll_container);
        // Sets the container to 80% of the screen width, for example 864 px on a 1080 px wide
        // display.
        ll_container.getLayoutParams().width = (int) (mCtx.getResources().getDisplayMetrics().widthPixels * 0.8f);
        TextView tv_cancel = (TextView) mView.findViewById(R.id.tv_cancel);
        TextView tv_exit = (TextView) mView.findViewById(R.id.tv_exit);

        tv_cancel.setOnClickListener(v -> {
            dismiss();
        });

        tv_exit.setOnClickListener(v -> {
            dismiss();

            // A null callback is allowed, and the dialog is still dismissed.
            if(iOnClickedCallback != null){
                iOnClickedCallback.onOk();
            }
        });
    }
}
