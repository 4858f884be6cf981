/*
 * Confirmation dialog for deleting one page, with the page name as its title and a width of 70% of
 * the screen. Delete closes the dialog and calls onOk, while cancel and the close icon only close
 * it. The display, cancel and delete steps are each logged as analytics events.
 */
package com.example.pdfmaker.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.utils.FirebaseUtils;

public class DialogDeleteOnePage extends BaseDialogView {

    public DialogDeleteOnePage(Context ctx) {
        super(ctx);
    }

    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.dialog_delete_one_page, null);
    }

    public void showDialogView(String sNamePage, final IOnClickedCallback callback) {
        super.showDialogView();

        // Logged after the show call, so it is recorded even when the dialog could not appear.
        FirebaseUtils.logEventScanner("PAGELISTEDIT_POPUP_DELETE_DISPLAY");

        TextView tv_title = (TextView) mView.findViewById(R.id.tv_title);

        LinearLayout ll_container = (LinearLayout) mView.findViewById(R.id.ll_container);
        ll_container.getLayoutParams().width = (int) (0.7f * mCtx.getResources().getDisplayMetrics().widthPixels);

        ImageView img_close = (ImageView) mView.findViewById(R.id.img_close);
        TextView tv_cancel = (TextView) mView.findViewById(R.id.tv_cancel);
        TextView tv_delete = (TextView) mView.findViewById(R.id.tv_delete);

        tv_title.setText(sNamePage);
        img_close.setOnClickListener(v -> {
            dismiss();
        });

        // Cancel only closes the dialog; callback.onCancel is never called here.
        tv_cancel.setOnClickListener(v -> {
            dismiss();
            FirebaseUtils.logEventScanner("PAGELISTEDIT_POPUP_DELETE_CANCEL_TAP");
        });

        tv_delete.setOnClickListener(v -> {
            FirebaseUtils.logEventScanner("PAGELISTEDIT_POPUP_DELETE_DELETE_TAP");

            // With no callback, the delete tap is logged but the dialog stays open.
            if (callback != null) {
                dismiss();
                callback.onOk();
            }
        });
    }
}
