/*
 * Lets the user choose the sort order for the file list. Each option row carries its sort string
 * as its view tag. On show, the dialog marks the row matching the saved order. On tap, it saves
 * the tapped row's tag and passes it to the callback.
 */
package com.example.pdfmaker.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.example.pdfmaker.R;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.utils.Utility;

public class DialogFileSort extends BaseDialogView implements View.OnClickListener {

    /**
     * This is assigned in showDialogView and used by onClick. It must be non-null before any
     * option is tapped.
     */
    IOnSortCallback mOnSortCallback;

    public interface IOnSortCallback {
        void onSort(String szSort);
    }

    public DialogFileSort(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.dialog_file_sort, null);
    }

    public void showDialogView(IOnSortCallback onSortCallback) {
        super.showDialogView();

        mOnSortCallback = onSortCallback;

        LinearLayout ll_container = (LinearLayout) mView.findViewById(R.id.ll_container);
        ViewGroup.LayoutParams lp = ll_container.getLayoutParams();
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

        // findViewWithTag matches the saved string against each view's tag. If no row carries that
        // tag, nothing is marked. The row's third child, at index 2, must be an ImageView.
        String szSortType = SpUtils.getSortType();
        LinearLayout ll_check_item = (LinearLayout) mView.findViewWithTag(szSortType);
        if (null != ll_check_item) {
            ImageView img_item = (ImageView) ll_check_item.getChildAt(2);
            img_item.setImageResource(R.mipmap.ic_sort_checked);
        }
    }

    @Override
    public void onClick(View view) {
        // The dialog closes first. The tag is then turned into a string, saved as the new file
        // sort type, and handed to the callback.
        dismiss();
        String szSortType = Utility.getSafeString(view.getTag());
        SpUtils.saveSortType(szSortType);
        mOnSortCallback.onSort(szSortType);
    }
}
