/*
 * Shows a single-choice dialog for the PDF output quality, stored in a PdfConfigModel's quality
 * field. showDialogView builds the base dialog, sets it to 70% width, attaches a listener to each
 * LinearLayout row of ll_container, writes the labels and marks the row whose tag matches the
 * current quality. A row tap logs an event, moves the mark to that row, stores its tag in the
 * model and sends the same model to the callback. The dialog is then dismissed 100 ms later. Rows
 * hold their label as child 0 and their radio icon as child 1.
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

public class DialogPdfQuality extends BaseDialogView {
    LinearLayout ll_container;

    /**
     * Mutated in place by row taps and returned through mOnClickedWithObjectParamCallback; it is
     * not copied.
     */
    PdfConfigModel mPdfConfigModel;

    Drawable mDrawableOn, mDrawableOff;

    public DialogPdfQuality(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.dialog_pdf_quality, null);
    }

    BaseDialogView.IOnClickedWithObjectParamCallback mOnClickedWithObjectParamCallback;
    public void showDialogView(PdfConfigModel configModel, BaseDialogView.IOnClickedWithObjectParamCallback onOkButton) {
        super.showDialogView();
        // Nothing below works without the inflated view, since every lookup goes through mView.
        if(mView == null) return;

        FirebaseUtils.logEventScanner("PDFQUALITY_DISPLAY");

        mPdfConfigModel = configModel;
        mOnClickedWithObjectParamCallback = onOkButton;
        setWidthP(0.7f);

        mDrawableOn = mCtx.getResources().getDrawable(R.mipmap.ic_radio_on);
        mDrawableOff = mCtx.getResources().getDrawable(R.mipmap.ic_circle_uncheck);

        ll_container = mView.findViewById(R.id.ll_container);
        // Non-LinearLayout children get no listener and are ignored by every helper below.
        for(int i=0; i<ll_container.getChildCount(); ++i) {
            final View viewChild = ll_container.getChildAt(i);
            if(!(viewChild instanceof LinearLayout)) {
                continue;
            }

            viewChild.setOnClickListener(onItemClicked());
        }

        setText();
        // Shows the current quality as marked. A quality value with no matching row tag leaves
        // every row unmarked.
        setItem(configModel.quality);
    }

    private View.OnClickListener onItemClicked() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset();

                // Tags 0, 1 and 2 each log their own event. Any other tag logs nothing but is
                // still applied and saved.
                final int quality = Utility.getSafeInt32(v.getTag());
                if(quality == 0) {
                    FirebaseUtils.logEventScanner("PDFQUALITY_ORIGINAL_SELECTED");
                } else if(quality == 1) {
                    FirebaseUtils.logEventScanner("PDFQUALITY_MEDIUM_SELECTED");
                } else if(quality == 2) {
                    FirebaseUtils.logEventScanner("PDFQUALITY_LOW_SELECTED");
                }

                // reset has already cleared every icon, so after this only the tapped row shows as
                // on.
                setItem(quality);
                mPdfConfigModel.quality = quality;

                mOnClickedWithObjectParamCallback.onOk(mPdfConfigModel);

                // Closing is delayed 100 ms through a Handler on the current looper instead of
                // happening at once.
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
        String[] sArrayTitles = mCtx.getResources().getStringArray(R.array.array_pdf_quality);
        String sAppend = "";
        // The percent suffix is chosen by child index, not by tag, and before the LinearLayout
        // check. Child 1 gets its title plus "(70%)", and an index above 2 keeps the previous
        // "(50%)".
        for(int i=0; i<ll_container.getChildCount(); ++i) {
            if(i == 0) sAppend = "(100%)";
            else if(i == 1) sAppend = "(70%)";
            else if(i == 2) sAppend = "(50%)";

            final View viewChild = ll_container.getChildAt(i);
            if(!(viewChild instanceof LinearLayout)) continue;

            LinearLayout viewChildGroup = (LinearLayout)viewChild;
            TextView textview = (TextView)viewChildGroup.getChildAt(0);
            // The title array is read at child index i, so it must have an entry for each child
            // position that holds a row.
            textview.setText(sArrayTitles[i] + sAppend);
        }
    }

    /**
     * Sets every row's radio icon to off so that the next setItem leaves exactly one row marked.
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
     * Walks the rows in order and switches on the icon of the first row whose tag equals quality,
     * then returns. Icons on other rows are left as they are.
     */
    private void setItem(int quality) {
        for(int i=0; i<ll_container.getChildCount(); ++i) {
            final View viewChild = ll_container.getChildAt(i);
            if(!(viewChild instanceof LinearLayout)) continue;

            LinearLayout viewChildGroup = (LinearLayout)viewChild;
            int tag = Utility.getSafeInt32(viewChildGroup.getTag());
            if(tag == quality) {
                ImageView iv = (ImageView)viewChildGroup.getChildAt(1);
                iv.setImageDrawable(mDrawableOn);
                return;
            }
        }
    }
}
