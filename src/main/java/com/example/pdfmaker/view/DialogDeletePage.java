/*
 * Shows a popup that offers to retake or delete a page. It logs an analytics event when shown and
 * on each tap, and reports the user's choice through IOnPageOperCallback. The base showDialogView
 * runs first, so mView is filled before any view lookups.
 */
package com.example.pdfmaker.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.utils.FirebaseUtils;

public class DialogDeletePage extends BaseDialogView {

    public DialogDeletePage(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.dialog_delete_page, null);
    }

    public void showDialogView(IOnPageOperCallback callback) {
        super.showDialogView();

        FirebaseUtils.logEventScanner("CROPBATCH_POPUP_DELETE_DISPLAY");

        LinearLayout ll_container = (LinearLayout) mView.findViewById(R.id.ll_container);
        ViewGroup.LayoutParams lp = ll_container.getLayoutParams();
        // The container is sized to 70% of the screen width, with the cast truncating. For
        // example, a 1080 px wide screen gives 756 px.
        lp.width = (int) (mCtx.getResources().getDisplayMetrics().widthPixels * 0.7f);

        ImageView img_close = (ImageView) mView.findViewById(R.id.img_close);

        TextView tv_retake = (TextView) mView.findViewById(R.id.tv_retake);
        TextView tv_delete = (TextView) mView.findViewById(R.id.tv_delete);

        img_close.setOnClickListener(v -> {
            FirebaseUtils.logEventScanner("CROPBATCH_POPUP_EXIT_TAP");
            dismiss();
        });

        tv_retake.setOnClickListener(v -> {
            FirebaseUtils.logEventScanner("CROPBATCH_POPUP_TETAKE_TAP");
            // With a null callback, a tap only logs the event and the dialog stays open. Otherwise
            // the dialog is dismissed before the callback method runs.
            if (null != callback) {
                dismiss();
                callback.onRetake();
            }
        });

        tv_delete.setOnClickListener(v -> {
            FirebaseUtils.logEventScanner("CROPBATCH_POPUP_DELETE_TAP");
            if (null != callback) {
                dismiss();
                callback.onDelete();
            }
        });
    }

    /**
     * The caller implements this. Each tap on retake or delete invokes exactly one of these
     * methods, after the dialog has closed.
     */
    public interface IOnPageOperCallback {
        void onRetake();

        void onDelete();
    }
}
