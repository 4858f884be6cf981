/*
 * Asks whether to reset the password. Reset dismisses this dialog and opens the reset flow through
 * ViewUtils.showResetPwd, passing the same callback on so the new password reaches the original
 * caller. Cancel only logs and dismisses.
 */
package com.example.pdfmaker.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.utils.FirebaseUtils;

public class DialogResetPasswordTips extends BaseDialogView {

    public DialogResetPasswordTips(Context ctx) {
        super(ctx);
    }

    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.dialog_reset_password_tips, null);
    }

    public void showDialogView(BaseDialogView.IOnClickedWithParamCallback iOnPasswordVerifyCallback) {
        super.showDialogView();

        LinearLayout ll_container = (LinearLayout) mView.findViewById(R.id.ll_container);
        // Sets the container width to 80% of the screen width in pixels after the view is shown,
        // for example 1080 px gives 864 px.
        ll_container.getLayoutParams().width = (int) (mCtx.getResources().getDisplayMetrics().widthPixels * 0.8f);
        TextView tv_reset = (TextView) mView.findViewById(R.id.tv_reset);
        TextView tv_cancel = (TextView) mView.findViewById(R.id.tv_cancel);

        tv_cancel.setOnClickListener(v -> {
            FirebaseUtils.logEvent("POPUP_SECRETRESET_CANCEL_TAP");
            dismiss();
        });

        tv_reset.setOnClickListener(v -> {
            FirebaseUtils.logEvent("POPUP_SECRETRESET_RESET_TAP");
            dismiss();
            ViewUtils.showResetPwd(mCtx, iOnPasswordVerifyCallback);
        });
    }
}
