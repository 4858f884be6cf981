/*
 * Offers a popup with two rows, original quality (100) or compressed (50). When shown, it
 * estimates the total JPEG size of every bitmap at both qualities in the background through
 * ProgressDlg, then appends the results in MB to the two row labels on the main thread. Tapping a
 * row checks its radio button, clears the other, passes the row's quality to the callback, and
 * closes the popup 200 ms later. showDialogView must run after construction so that mView is
 * inflated through the base class.
 */
package com.example.pdfmaker.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.base.ProgressDlg;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.vo.ConstValue;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class PopupCompressMenu extends BasePopupView {

    public PopupCompressMenu(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.popup_compress_menu, null);
    }

    public void showDialogView(View clickView, int quality, final List<Bitmap> arrayBitmaps,
                               final IOnSelectedCompressCallback callback) {
        super.showDialogView(clickView);

        LinearLayout originLayout = mView.findViewById(R.id.ll_origin_size);
        LinearLayout compressLayout = mView.findViewById(R.id.ll_compress_size);

        final TextView tv_ori_size = mView.findViewById(R.id.tv_ori_size);
        final TextView tv_compress_size = mView.findViewById(R.id.tv_compress_size);
        final RadioButton oriButton = mView.findViewById(R.id.rdo_ori);
        final RadioButton compressButton = mView.findViewById(R.id.rdo_compress);

        // Any quality other than exactly 100 preselects the compressed row; at 100 the layout's
        // own initial check state is kept.
        if (quality != 100) {
            oriButton.setChecked(false);
            compressButton.setChecked(true);
        }

        new ProgressDlg(mCtx).showDialog(new ProgressDlg.EventsInProgressDlg() {

            @Override
            public Object doInBackground(String... params) {
                // Both streams are reset for each bitmap, so each size() is that bitmap's bytes
                // alone, and the totals accumulate in int bytes across the list; an empty list
                // yields {0, 0}.
                int originalSize = 0, compressedSize = 0;
                int[] values = new int[2];
                ByteArrayOutputStream originalJpeg = new ByteArrayOutputStream();
                ByteArrayOutputStream compressedJpeg = new ByteArrayOutputStream();
                for (Bitmap bitmap : arrayBitmaps) {
                    originalJpeg.reset();
                    compressedJpeg.reset();
                    // The "original" estimate encodes at ConstValue.BITMAP_COMPRESS_QUALITY, while
                    // the compressed estimate uses the same 50 that the compress row reports.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, ConstValue.BITMAP_COMPRESS_QUALITY, originalJpeg);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 50, compressedJpeg);

                    originalSize += originalJpeg.size();
                    compressedSize += compressedJpeg.size();
                }
                // The result goes back as an untyped Object holding {original, compressed} and is
                // cast to int[] in onMainExecute.
                values[0] = originalSize;
                values[1] = compressedSize;
                return values;
            }

            @Override
            public void onMainExecute(Object obj) {
                int[] values = (int[]) obj;
                // The size is appended to whatever text the label currently holds, formatted to
                // two decimals, for example "Original(1.25MB)".
                tv_ori_size.setText(String.format("%s(%.2fMB)", tv_ori_size.getText().toString(), Utility.getMbSize(values[0])));
                tv_compress_size.setText(String.format("%s(%.2fMB)", tv_compress_size.getText().toString(), Utility.getMbSize(values[1])));
            }
        }, false);

        originLayout.setOnClickListener(view -> {
            oriButton.setChecked(true);
            compressButton.setChecked(false);
            callback.setQuality(100);
            delayDismiss();
        });

        compressLayout.setOnClickListener(view -> {
            oriButton.setChecked(false);
            compressButton.setChecked(true);
            callback.setQuality(50);
            delayDismiss();
        });
    }

    /**
     * new Handler() binds to the calling thread's looper, which is the UI thread for these click
     * listeners, so the 200 ms delay keeps the new radio state visible before dismissal.
     */
    private void delayDismiss() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                PopupCompressMenu.this.dismiss();
            }
        }, 200);
    }

    /**
     * Receives the chosen quality, either 100 or 50, once per row tap.
     */
    public interface IOnSelectedCompressCallback {
        void setQuality(final int quality);
    }
}
