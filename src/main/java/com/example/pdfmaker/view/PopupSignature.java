/*
 * Shows a small popup with one action: tapping it logs an analytics event, dismisses the popup and
 * opens SignatureActivity. Listeners are wired only when the base class produced a view.
 */
package com.example.pdfmaker.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.edit.SignatureActivity;
import com.example.pdfmaker.utils.FirebaseUtils;

public class PopupSignature extends BasePopupView {
    public PopupSignature(Context context) {
        super(context);
    }

    public View getView() {
        return LayoutInflater.from(this.mCtx).inflate(R.layout.popup_signature_menu, null);
    }

    public void showDialogView(View view) {
        super.showDialogView(view);
        if (this.mView == null) {
            return;
        }

        LinearLayout llSign = this.mView.findViewById(R.id.ll_sign);
        llSign.setOnClickListener(v -> {
            FirebaseUtils.logEvent("SIGN_ADDHANDWRITTENSIGN_TAP");
            // The popup is dismissed before navigating, so it is gone when the signature screen
            // opens.
            this.dismiss();
            SignatureActivity.navThis(this.mCtx);
        });
    }
}
