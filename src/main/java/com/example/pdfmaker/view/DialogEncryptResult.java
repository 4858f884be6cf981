/*
 * Shows a short lock or unlock confirmation, then closes it by itself about 1000 ms later, unless
 * the activity is finishing by then.
 */
package com.example.pdfmaker.view;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.pdfmaker.R;

public class DialogEncryptResult extends BaseDialogView {

    public DialogEncryptResult(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(
                R.layout.dialog_encrypt_result, null);
    }

    public void showDialogView(boolean bLocked) {
        super.showDialogView();

        if (null == mView) {
            return;
        }

        TextView tv_tips = (TextView) mView.findViewById(R.id.tv_tips);
        ImageView img_locked = (ImageView) mView.findViewById(R.id.img_locked);

        // The locked case keeps the image set in the layout. Only the unlocked case swaps in a
        // different icon.
        if (bLocked) {
            tv_tips.setText(R.string.locked);
        } else {
            img_locked.setImageResource(R.mipmap.ic_unlock_success_tips);
            tv_tips.setText(R.string.unlocked);
        }

        // The no-argument Handler binds to the calling thread's looper, so this must be called on
        // a thread with a looper. The delayed check casts mCtx to Activity, so the context must be
        // an Activity.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (((Activity) mCtx).isFinishing())
                    return;

                if (isShowing())
                    dismiss();
            }
        }, 1000);
    }
}
