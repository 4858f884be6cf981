/*
 * Shows a single-choice dialog that sets where page numbers go in a PDF, backed by a
 * PdfConfigModel. showDialogView builds the view through the base class, puts a click listener on
 * each LinearLayout row of ll_container, labels the rows from a string array and marks the row
 * whose tag equals the model's current number. A row tap clears every mark, marks the tapped row,
 * writes its tag into the model and passes that same model to the caller's callback. The dialog
 * then closes 100 ms later. Each row's tag is its value, its first child is the label and its
 * second child is the radio icon.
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

public class DialogPdfNumber extends BaseDialogView {
    LinearLayout ll_container;

    /**
     * The object given to showDialogView. A row tap changes its number field in place before
     * handing it back through the callback.
     */
    PdfConfigModel mPdfConfigModel;

    /**
     * Loaded on each showDialogView. reset uses the off icon and setItem uses the on icon.
     */
    Drawable mDrawableOn, mDrawableOff;

    public DialogPdfNumber(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.dialog_pdf_number, null);
    }

    BaseDialogView.IOnClickedWithObjectParamCallback mOnClickedWithObjectParamCallback;
    public void showDialogView(PdfConfigModel configModel, BaseDialogView.IOnClickedWithObjectParamCallback onOkButton) {
        super.showDialogView();
        // Every step below looks up views in mView, so nothing can run if the base call left it
        // null.
        if(mView == null) return;

        FirebaseUtils.logEventScanner("PAGENUMBER_DISPLAY");
        mPdfConfigModel = configModel;
        mOnClickedWithObjectParamCallback = onOkButton;
        setWidthP(0.7f);

        mDrawableOn = mCtx.getResources().getDrawable(R.mipmap.ic_radio_on);
        mDrawableOff = mCtx.getResources().getDrawable(R.mipmap.ic_circle_uncheck);

        ll_container = mView.findViewById(R.id.ll_container);
        // Only LinearLayout children count as rows. Other children are skipped here and in every
        // helper, but they still use up an index i.
        for(int i=0; i<ll_container.getChildCount(); ++i) {
            final View viewChild = ll_container.getChildAt(i);
            if(!(viewChild instanceof LinearLayout)) {
                continue;
            }

            viewChild.setOnClickListener(onItemClicked());
        }

        setText();
        // Marks the row tagged with the stored number. If no row has that tag, no row is marked.
        setItem(configModel.number);
    }

    private View.OnClickListener onItemClicked() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset();

                // The tag selects which analytics event is logged. A tag outside 0 to 3 logs
                // nothing but is still stored in the model.
                final int num = Utility.getSafeInt32(v.getTag());
                if (num == 0) {
                    FirebaseUtils.logEventScanner("PAGENUMBER_NOPAGE_SELECTED");
                } else if (num == 1) {
                    FirebaseUtils.logEventScanner("PAGENUMBER_LEFT_SELECTED");
                } else if (num == 2) {
                    FirebaseUtils.logEventScanner("PAGENUMBER_CENTER_SELECTED");
                } else if (num == 3) {
                    FirebaseUtils.logEventScanner("PAGENUMBER_RIGHT_SELECTED");
                }
                setItem(num);
                mPdfConfigModel.number = num;

                mOnClickedWithObjectParamCallback.onOk(mPdfConfigModel);

                // Dismissal is posted to the current thread's looper 100 ms later rather than done
                // at once, so the newly marked row stays visible briefly.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                }, 100);
            }
        };
    }

    private void setText() {
        // Titles are indexed by child position i, not by row count. The array therefore needs an
        // entry for every child index up to the last row.
        String[] arrTitles = mCtx.getResources().getStringArray(R.array.array_page_number_item);
        for(int i=0; i<ll_container.getChildCount(); ++i) {
            final View viewChild = ll_container.getChildAt(i);
            if(!(viewChild instanceof LinearLayout)) continue;

            LinearLayout viewChildGroup = (LinearLayout)viewChild;
            TextView textview = (TextView)viewChildGroup.getChildAt(0);
            textview.setText(arrTitles[i]);
        }
    }

    /**
     * Turns the icon (second child) of every row off. onClick calls this before setItem so that
     * only one row ends up marked.
     */
    private void reset() {
        for(int i=0; i<ll_container.getChildCount(); ++i) {
            final View viewChild = ll_container.getChildAt(i);
            if(!(viewChild instanceof LinearLayout)) continue;

            LinearLayout viewChildGroup = (LinearLayout)viewChild;
            ImageView iv = (ImageView)viewChildGroup.getChildAt(1);
            iv.setImageDrawable(mDrawableOff);
        }
    }

    /**
     * Marks the first row whose tag, read through Utility.getSafeInt32, equals num and then stops;
     * for example, num 2 marks the row tagged 2. It clears no earlier marks, which is why onClick
     * calls reset first.
     */
    private void setItem(int num) {
        for(int i=0; i<ll_container.getChildCount(); ++i) {
            final View viewChild = ll_container.getChildAt(i);
            if(!(viewChild instanceof LinearLayout)) continue;

            LinearLayout viewChildGroup = (LinearLayout)viewChild;
            int tag = Utility.getSafeInt32(viewChildGroup.getTag());
            if(tag == num) {
                ImageView iv = (ImageView)viewChildGroup.getChildAt(1);
                iv.setImageDrawable(mDrawableOn);
                return;
            }
        }
    }
}
