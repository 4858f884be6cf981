/*
 * Shows a rename prompt pre-filled with the current name. Confirm dismisses the dialog and then
 * hands the edited text to the callback, the clear icon empties the field, and cancel only
 * dismisses.
 */
package com.example.pdfmaker.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.pdfmaker.R;

public class DialogRename extends BaseDialogView {

    public DialogRename(Context ctx) {
        super(ctx);
    }

    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.mk_pop_pdf_dialog_rename, null);
    }

    public void showDialogView(String szPdfName, IOnRenameCallback iOnRenameCallback) {
        super.showDialogView();

        TextView cancelView = mView.findViewById(R.id.cancelView);
        TextView confirmView = mView.findViewById(R.id.confirmView);
        EditText inputView = mView.findViewById(R.id.fileNameEditText);
        ImageView clearView = mView.findViewById(R.id.fileNameDelView);

        inputView.setText(szPdfName);

        cancelView.setOnClickListener(v -> {
            dismiss();
        });

        // The text is passed exactly as typed, including an empty string. The callback is not
        // null-checked, so it must be supplied.
        confirmView.setOnClickListener(v -> {
            dismiss();
            iOnRenameCallback.onOk(inputView.getText().toString());
        });

        clearView.setOnClickListener(v -> {
            inputView.setText("");
        });
    }

    /**
     * Implemented by callers to receive the confirmed name.
     */
    public interface IOnRenameCallback {
        void onOk(String szText);
    }

}
