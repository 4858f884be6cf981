/*
 * Same flow as the file sort dialog, but for image sorting. It reads and writes the image sort
 * preference, reuses DialogFileSort's callback interface, and logs an analytics event on display
 * and for each recognised choice.
 */
package com.example.pdfmaker.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.example.pdfmaker.R;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.utils.Utility;

public class DialogImageSort extends BaseDialogView implements View.OnClickListener {

    /**
     * Reuses the file sort callback type. It is set in showDialogView and must be non-null before
     * onClick runs.
     */
    DialogFileSort.IOnSortCallback mOnSortCallback;

    public DialogImageSort(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.dialog_image_sort, null);
    }

    public void showDialogView(DialogFileSort.IOnSortCallback onSortCallback) {
        super.showDialogView();

        // If the base show leaves mView null, this returns before logging, assigning the callback
        // or wiring any rows.
        if (null == mView) {
            return;
        }

        FirebaseUtils.logEventScanner("POPUP_IMAGESORT_DISPLAY");

        mOnSortCallback = onSortCallback;

        LinearLayout ll_container = (LinearLayout) mView.findViewById(R.id.ll_container);
        ViewGroup.LayoutParams lp = ll_container.getLayoutParams();
        // 70% of screen width, truncated. For example, 1440 px gives 1008 px.
        lp.width = (int) (mCtx.getResources().getDisplayMetrics().widthPixels * 0.7f);

        LinearLayout ll_create_time_desc = (LinearLayout) mView.findViewById(R.id.ll_create_time_desc);
        LinearLayout ll_create_time_asc = (LinearLayout) mView.findViewById(R.id.ll_create_time_asc);
        LinearLayout ll_doc_asc = (LinearLayout) mView.findViewById(R.id.ll_doc_asc);
        LinearLayout ll_doc_desc = (LinearLayout) mView.findViewById(R.id.ll_doc_desc);
        LinearLayout ll_file_size_desc = (LinearLayout) mView.findViewById(R.id.ll_file_size_desc);
        LinearLayout ll_file_size_asc = (LinearLayout) mView.findViewById(R.id.ll_file_size_asc);

        ll_create_time_desc.setOnClickListener(this);
        ll_create_time_asc.setOnClickListener(this);
        ll_doc_asc.setOnClickListener(this);
        ll_doc_desc.setOnClickListener(this);
        ll_file_size_desc.setOnClickListener(this);
        ll_file_size_asc.setOnClickListener(this);

        // This is the image sort getter, kept apart from the file sort one. Only a row whose tag
        // equals this string gets its index-2 ImageView marked.
        String szSortType = SpUtils.getimageSortType();
        LinearLayout ll_check_item = (LinearLayout) mView.findViewWithTag(szSortType);
        if (null != ll_check_item) {
            ImageView img_item = (ImageView) ll_check_item.getChildAt(2);
            img_item.setImageResource(R.mipmap.ic_sort_checked);
        }
    }

    @Override
    public void onClick(View view) {
        dismiss();
        String szSortType = Utility.getSafeString(view.getTag());
        SpUtils.saveImageSortType(szSortType);
        // The callback runs before the analytics event below is logged.
        mOnSortCallback.onSort(szSortType);

        // The event is chosen by the tapped row's tag string, not by the row's id name. For
        // example, a row tagged "createTime asc" logs the CREATOLD event. A tag other than these
        // six strings is still saved and passed on, but logs nothing.
        if ("lastModified desc".equals(szSortType)) {
            FirebaseUtils.logEventScanner("POPUP_IMAGESORT_REVISENEW_CHOOSE");
        } else if ("lastModified asc".equals(szSortType)) {
            FirebaseUtils.logEventScanner("POPUP_IMAGESORT_REVISEOLD_CHOOSE");
        } else if ("createTime desc".equals(szSortType)) {
            FirebaseUtils.logEventScanner("POPUP_IMAGESORT_CREATNEW_CHOOSE");
        } else if ("createTime asc".equals(szSortType)) {
            FirebaseUtils.logEventScanner("POPUP_IMAGESORT_CREATOLD_CHOOSE");
        } else if ("fileName asc".equals(szSortType)) {
            FirebaseUtils.logEventScanner("POPUP_IMAGESORT_NAMEUP_CHOOSE");
        } else if ("fileName desc".equals(szSortType)) {
            FirebaseUtils.logEventScanner("POPUP_IMAGESORT_NAMEDOWN_CHOOSE");
        }
    }
}
