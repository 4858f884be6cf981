/*
 * Shows the sort-order dropdown for the file manager, with rows for date, name and size. On
 * opening it marks the row matching the sort type stored in SpUtils. Tapping a row takes its tag
 * string as the new sort key, updates the check icons, stores the key, notifies the caller with an
 * empty parameter and dismisses the popup 50 ms later.
 */
package com.example.pdfmaker.view;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.example.pdfmaker.R;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.utils.Utility;

public class PopupFileManagerMenu extends BasePopupView {
    BaseDialogView.IOnClickedWithParamCallback mOnClickedWithParamCallback;

    /**
     * Each row's child at index 1 must be the ImageView used as its check mark.
     */
    LinearLayout ll_date, ll_name, ll_size;

    public PopupFileManagerMenu(Context ctx) {
        super(ctx);
    }

    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.popup_file_manager_menu, null);
    }

    public void showDialogView(View anchorView, BaseDialogView.IOnClickedWithParamCallback onClickedWithParamCallback) {
        // Position and animation are set before super.showDialogView so that the base class can
        // use them when showing.
        setShowAsDropdown(anchorView, -Utility.dip2px(mCtx, 106), -Utility.dip2px(mCtx, 10));
        setAnimationPopup(R.style.animationFade);
        super.showDialogView(anchorView, "#00000000", false);
        if (mView == null) return;
        FirebaseUtils.logEvent("PDFCHOOSE_SORTMENU_DISPLAY");
        mOnClickedWithParamCallback = onClickedWithParamCallback;
        ll_date = (LinearLayout) mView.findViewById(R.id.ll_date);
        ll_name = (LinearLayout) mView.findViewById(R.id.ll_name);
        ll_size = (LinearLayout) mView.findViewById(R.id.ll_size);
        ll_date.setOnClickListener(onItemClick());
        ll_name.setOnClickListener(onItemClick());
        ll_size.setOnClickListener(onItemClick());

        // The initial marking passes false, so no tap event is logged on display.
        setSelectItem(SpUtils.getFileManagerSortType(), false);
    }

    /**
     * Only these three exact strings are recognised; any other value leaves all three icons
     * unchanged.
     */
    private void setSelectItem(String sortBy, boolean isNeedLogEvent) {
        if ("sort by date desc".equals(sortBy)) {
            if (isNeedLogEvent) {
                FirebaseUtils.logEventScanner("POPUP_SORT_DATE_TAP");
            }
            setChecked(ll_date);
            setUnChecked(ll_name);
            setUnChecked(ll_size);
        } else if ("sort by name desc".equals(sortBy)) {
            if (isNeedLogEvent) {
                FirebaseUtils.logEventScanner("POPUP_SORT_NAME_TAP");
            }
            setUnChecked(ll_date);
            setChecked(ll_name);
            setUnChecked(ll_size);
        } else if ("sort by size".equals(sortBy)) {
            if (isNeedLogEvent) {
                FirebaseUtils.logEventScanner("POPUP_SORT_SIZE_TAP");
            }
            setUnChecked(ll_date);
            setUnChecked(ll_name);
            setChecked(ll_size);
        }
    }

    private View.OnClickListener onItemClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The row tag must equal one of the strings matched in setSelectItem, and it is
                // stored as-is.
                String sortBy = Utility.getSafeString(view.getTag());
                setSelectItem(sortBy, true);
                SpUtils.setFileManagerSortType(sortBy);
                if (mOnClickedWithParamCallback != null) {
                    // The callback receives an empty string, not the sort key; the key is only
                    // available through SpUtils.
                    mOnClickedWithParamCallback.onOk("");
                }
                // Dismissal is posted 50 ms after the click rather than done inside it.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                }, 50);
            }
        };
    }

    private void setUnChecked(LinearLayout layout) {
        // Relies on the row layout putting the check ImageView at child index 1; any other order
        // makes this cast fail.
        ImageView iv = (ImageView) layout.getChildAt(1);
        iv.setImageResource(R.mipmap.ic_circle_uncheck);
    }

    private void setChecked(LinearLayout layout) {
        ImageView iv = (ImageView) layout.getChildAt(1);
        iv.setImageResource(R.mipmap.ic_sort_checked);
    }
}
