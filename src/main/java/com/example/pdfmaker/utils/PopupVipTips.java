/*
 * Shows an upgrade prompt built from the popup_vip_tips layout and anchored to a view.
 * showDialogView first lets the base class show the popup, then stops outside taps from dismissing
 * it and wires the buttons. The close icon opens VipActivity with an empty argument. The
 * keep-one-page button hands control to the caller through IOnPopTipsCallback.
 */
package com.example.pdfmaker.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.VipActivity;
import com.example.pdfmaker.view.BasePopupView;

public class PopupVipTips extends BasePopupView {

    public PopupVipTips(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.popup_vip_tips, null);
    }

    public void showDialogView(View anchorView, IOnPopTipsCallback callback) {
        super.showDialogView(anchorView);
        // Outside touches are turned off after the base class has shown the popup, so only the
        // buttons act on it.
        getDlg().setOutsideTouchable(false);

        TextView tvUpgrade = mView.findViewById(R.id.tv_upgrade);
        TextView tvKeep1 = mView.findViewById(R.id.keep_one);
        ImageView imgClose = mView.findViewById(R.id.img_close);

        imgClose.setOnClickListener(v -> VipActivity.navThis(mCtx, ""));
        tvUpgrade.setOnClickListener(v -> {
        });
        tvKeep1.setOnClickListener(v -> callback.onKeep1Page());
    }

    /**
     * Implemented by the caller to go on with a single page when the user picks that option.
     */
    public interface IOnPopTipsCallback {
        void onKeep1Page();
    }
}
