/*
 * Lets the user pick the PDF page direction from option rows. These are the LinearLayout children
 * of ll_container, each tagged with a direction int: 0, 1 or 2, logged as auto, portrait and
 * landscape. Each row needs a TextView at index 0 and an ImageView at index 1. On show, rows are
 * labelled from a string array and the current direction is marked. A tap marks only that row,
 * writes the direction into the caller's PdfConfigModel, calls the callback, and closes the dialog
 * 100 ms later.
 */
package com.example.pdfmaker.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.vo.PdfConfigModel;

public class DialogPdfDirection extends BaseDialogView {

    /**
     * This is the caller's own model object. A tap writes its direction field directly before
     * passing it to the callback.
     */
    PdfConfigModel mPdfConfigModel;

    LinearLayout ll_container;

    /**
     * Loaded on each show and shared by all rows. Both must be set before reset or setItem runs.
     */
    Drawable mDrawableOn;
    Drawable mDrawableOff;

    BaseDialogView.IOnClickedWithObjectParamCallback mOnClickedWithObjectParamCallback;

    public DialogPdfDirection(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.dialog_pdf_direction, null);
    }

    public void showDialogView(PdfConfigModel pdfConfigModel, BaseDialogView.IOnClickedWithObjectParamCallback onClickedWithObjectParamCallback) {
        super.showDialogView();

        if (null == mView) {
            return;
        }

        FirebaseUtils.logEventScanner("PDFDIRECTION_DISPLAY");

        mPdfConfigModel = pdfConfigModel;

        mOnClickedWithObjectParamCallback = onClickedWithObjectParamCallback;

        setWidthP(0.7f);

        mDrawableOn = mCtx.getResources().getDrawable(R.mipmap.ic_radio_on);
        mDrawableOff = mCtx.getResources().getDrawable(R.mipmap.ic_circle_uncheck);

        ll_container = (LinearLayout) mView.findViewById(R.id.ll_container);
        // Only LinearLayout children become clickable options. Any other child is skipped.
        for (int i = 0; i < ll_container.getChildCount(); i++) {
            View view = ll_container.getChildAt(i);
            if (view instanceof LinearLayout) {
                view.setOnClickListener(onItemClicked());
            }
        }

        setText();

        setItem(pdfConfigModel.direction);
    }

    private View.OnClickListener onItemClicked() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing every radio before setItem leaves exactly one row marked on.
                reset();

                // A tag outside 0 to 2 logs no event. It is still marked if a row matches it, and
                // it is still written to the model.
                int nTag = Utility.getSafeInt32(view.getTag());
                if (0 == nTag) {
                    FirebaseUtils.logEventScanner("PDFDIRECTION_AUTO_SELECTED");
                } else if (1 == nTag) {
                    FirebaseUtils.logEventScanner("PDFDIRECTION_PORTRAIT_SELECTED");
                } else if (2 == nTag) {
                    FirebaseUtils.logEventScanner("PDFDIRECTION_LANDSCAPE_SELECTED");
                }

                setItem(nTag);

                mPdfConfigModel.direction = nTag;
                // The callback runs while the dialog is still showing.
                mOnClickedWithObjectParamCallback.onOk(mPdfConfigModel);

                // The dismiss is deferred by 100 ms, so the newly marked radio stays on screen for
                // that interval before the dialog closes.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                }, 100);
            }
        };
    }

    /**
     * Labels are indexed by child position i, not by tag or by the count of rows. For example,
     * rows at positions 0, 1 and 2 read dirArray[0] to dirArray[2]. The array needs an entry for
     * every position that holds a row.
     */
    private void setText() {
        String[] dirArray = mCtx.getResources().getStringArray(R.array.array_pdf_direction);

        for (int i = 0; i < ll_container.getChildCount(); i++) {
            View view = ll_container.getChildAt(i);
            if (view instanceof LinearLayout) {
                LinearLayout ll = (LinearLayout) view;
                TextView tv = (TextView) ll.getChildAt(0);
                tv.setText(dirArray[i]);
            }
        }
    }

    private void reset() {
        for (int i = 0; i < ll_container.getChildCount(); i++) {
            View view = ll_container.getChildAt(i);
            if (view instanceof LinearLayout) {
                LinearLayout ll = (LinearLayout) view;
                ImageView img = (ImageView) ll.getChildAt(1);
                img.setImageDrawable(mDrawableOff);
            }
        }
    }

    /**
     * Marks the first row whose tag equals dir, then stops. It does not clear other rows. If no
     * tag matches, every radio keeps its current image.
     */
    private void setItem(int dir) {
        for (int i = 0; i < ll_container.getChildCount(); i++) {
            View view = ll_container.getChildAt(i);
            if (view instanceof LinearLayout) {
                LinearLayout ll = (LinearLayout) view;
                int nTag = Utility.getSafeInt32(ll.getTag());
                if (dir == nTag) {
                    ImageView img = (ImageView) ll.getChildAt(1);
                    img.setImageDrawable(mDrawableOn);
                    return;
                }
            }
        }
    }
}
