/*
 * Collects free-text feedback in a popup at 90% of screen width. The submit button is enabled only
 * while the text field is non-empty. The keyboard opens shortly after the popup appears. On
 * submit, the text is sent on a background thread and a thank-you toast is shown. Analytics events
 * are logged on display and on submit.
 */
package com.example.pdfmaker.view;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.viewmodel.DataViewModel;

public class DialogFeedback extends BaseDialogView {

    public DialogFeedback(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.dialog_feedback, null);
    }

    @Override
    public void showDialogView() {
        FirebaseUtils.logEvent("POPUP_FEEDBACK_DISPLAY");

        super.showDialogView();

        setWidthP90();

        EditText et_content = (EditText) mView.findViewById(R.id.et_content);
        TextView btn_submit = (TextView) mView.findViewById(R.id.btn_submit);

        ImageView img_close = (ImageView) mView.findViewById(R.id.img_close);
        img_close.setOnClickListener(view -> {
            Utility.hiddenInput(mCtx, et_content);
            dismiss();
        });

        // Only afterTextChanged does work. The other two callbacks are required by TextWatcher and
        // left empty. Until the first edit, the submit button keeps the state from the layout.
        et_content.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // An empty field gives the disabled background and setEnabled(false). Any text the
                // utility treats as non-empty restores the normal background and enables the
                // button.
                if (Utility.isNullOrEmpty(et_content.getText().toString())) {
                    btn_submit.setBackgroundResource(R.drawable.shape_button_background_disable);
                    btn_submit.setEnabled(false);
                } else {
                    btn_submit.setBackgroundResource(R.drawable.shape_button_background);
                    btn_submit.setEnabled(true);
                }
            }
        });

        btn_submit.setOnClickListener(view -> {
            FirebaseUtils.logEvent("POPUP_FEEDBACK_SEND_TAP");

            // The dialog is dismissed and the keyboard hidden first. The text is still read
            // afterwards from the same EditText object.
            dismiss();

            Utility.hiddenInput(mCtx, et_content);

            // This check repeats the watcher's test. Empty text sends nothing and shows no toast.
            if (!Utility.isNullOrEmpty(et_content.getText().toString())) {
                thread_feedback(et_content.getText().toString());
                Utility.toastMakeSuccess(mCtx, mCtx.getResources().getString(R.string.thanks_for_your_feedback));
            }
        });

        // Focus and the soft keyboard are requested 600 ms after the dialog is shown, not at once.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                et_content.requestFocus();
                Utility.showInput(mCtx, et_content);
            }
        }, 600);
    }

    /**
     * Each submit starts a new Thread that calls the feedback method with the text and fixed extra
     * arguments. The toast is shown right after the thread starts, before the call has finished,
     * and no result comes back to the UI.
     */
    private void thread_feedback(String szContent) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                DataViewModel.sharedInstance().feedback(szContent, "", DataViewModel.FEEDBACK_1, "");
            }
        }).start();
    }
}
