/*
 * Collects a new password in two steps within one dialog. The first confirm stores the typed value
 * and switches the title, subtitle and empty field into a confirm step. The second confirm
 * compares the new entry with the stored one, and on a match it hides the keyboard, dismisses and
 * returns the password through the callback. The fields below are shared by all the listeners and
 * decide which step a tap belongs to. The eye icon toggles masking, and the keyboard opens after a
 * short delay.
 */
package com.example.pdfmaker.view;

import android.content.Context;
import android.os.Handler;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.Utility;

public class DialogResetPassword extends BaseDialogView {
    /**
     * bIsShowPwd tracks whether the text is unmasked. nConfirmTimes is 0 on the first entry and
     * non-zero on the confirm step. szPassword keeps the first entry for the comparison.
     */
    boolean bIsShowPwd = false;
    int nConfirmTimes = 0;
    String szPassword = "";

    public DialogResetPassword(Context ctx) {
        super(ctx);
    }

    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.dialog_reset_password, null);
    }

    public void showDialogView(BaseDialogView.IOnClickedWithParamCallback iOnPasswordVerifyCallback) {
        super.showDialogView();

        FirebaseUtils.logEvent("POPUP_SECRET_DISPLAY");

        TextView tv_title = (TextView) mView.findViewById(R.id.tv_title);
        TextView tv_subtitle = (TextView) mView.findViewById(R.id.tv_subtitle);
        EditText et_content = (EditText) mView.findViewById(R.id.et_content);
        ImageView img_pwd_eye = (ImageView) mView.findViewById(R.id.img_pwd_eye);
        TextView tv_cancel = (TextView) mView.findViewById(R.id.tv_cancel);
        TextView tv_confirm = (TextView) mView.findViewById(R.id.tv_confirm);

        img_pwd_eye.setOnClickListener(v -> {
            if(bIsShowPwd){
                img_pwd_eye.setImageResource(R.mipmap.ic_password_invisibile_eye);
                et_content.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }else{
                img_pwd_eye.setImageResource(R.mipmap.ic_password_visibile_eye);
                et_content.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            }

            // Puts the cursor after the last character once the transformation changes. This is
            // skipped when the field is empty.
            if(!Utility.isNullOrEmpty(et_content.getText().toString())){
                et_content.setSelection(et_content.getText().length());
            }
            // The flag flips after the swap, so the branch above always acts on the state that was
            // showing before the tap.
            bIsShowPwd = !bIsShowPwd;
        });

        tv_cancel.setOnClickListener(v -> {
            // The same cancel button logs a different event depending on the current step.
            if(nConfirmTimes == 0){
                FirebaseUtils.logEvent("POPUP_SECRET_CANCEL_TAP");
            }else {
                FirebaseUtils.logEvent("POPUP_SECRETCONFIRM_CANCEL_TAP");
            }
            Utility.hiddenInput(mCtx, et_content);
            dismiss();
        });

        tv_confirm.setOnClickListener(v -> {
            if(nConfirmTimes == 0){
                FirebaseUtils.logEvent("POPUP_SECRET_CONFIRM_TAP");
                szPassword = et_content.getText().toString();

                // An empty first entry keeps the dialog on step 0 and shows an error.
                if(Utility.isNullOrEmpty(szPassword)){
                    Utility.toastMakeError(mCtx, mCtx.getResources().getString(R.string.input_password));
                }else{
                    tv_title.setText(R.string.confirm_password);
                    tv_subtitle.setText(R.string.confirm_password_tips);
                    et_content.setText("");
                    nConfirmTimes ++;

                    FirebaseUtils.logEvent("POPUP_SECRETCONFIRM_DISPLAY");
                }
            }else {
                FirebaseUtils.logEvent("POPUP_SECRETCONFIRM_CONFIRM_TAP");

                // A mismatch keeps the confirm step and the typed text so the user can retry. Only
                // cancel leaves the confirm step.
                if(!szPassword.equals(et_content.getText().toString())){
                    Utility.toastMakeError(mCtx, mCtx.getResources().getString(R.string.password_two_not_match));
                }else{
                    Utility.hiddenInput(mCtx, et_content);
                    dismiss();
                    // The text is read after dismiss, and at this point it equals szPassword.
                    iOnPasswordVerifyCallback.onOk(et_content.getText().toString());
                }
            }
        });

        // Focus and the keyboard are requested 300 ms later through a Handler on the calling
        // thread's looper, rather than during setup.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                et_content.requestFocus();
                Utility.showInput(mCtx, et_content);
            }
        }, 300);
    }
}
