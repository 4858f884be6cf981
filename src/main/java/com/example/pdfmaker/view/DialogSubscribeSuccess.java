/*
 * Shows a subscription success popup. It marks the global VIP flag as soon as it is displayed.
 * Close only dismisses, while start scanning dismisses and also finishes the host activity.
 */
package com.example.pdfmaker.view;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.utils.GlobalSetting;

public class DialogSubscribeSuccess extends BaseDialogView {

    public DialogSubscribeSuccess(Context ctx) {
        super(ctx);
    }

    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.dialog_subscribe_success, null);
    }

    @Override
    public void showDialogView() {
        super.showDialogView();

        // The flag is set when the dialog is shown, not when a button is tapped.
        GlobalSetting.isVip = true;

        LinearLayout ll_container = (LinearLayout) mView.findViewById(R.id.ll_container);
        // Sets the container to 80% of the screen width, for example 864 px on a 1080 px wide
        // display.
        ll_container.getLayoutParams().width = (int) (mCtx.getResources().getDisplayMetrics().widthPixels * 0.8f);
        ImageView img_close = (ImageView) mView.findViewById(R.id.img_close);
        img_close.setOnClickListener(v -> dismiss());

        TextView tv_start_scanning = (TextView) mView.findViewById(R.id.tv_start_scanning);
        // The cast requires mCtx to be an Activity, or the tap throws a ClassCastException.
        tv_start_scanning.setOnClickListener(v -> {
            dismiss();
            ((Activity) mCtx).finish();
        });
    }
}
