/*
 * Base for modal dialogs. A subclass supplies its content through getView, and showDialogView
 * wraps that view in a new cancelable Dialog, closing any dialog this instance showed before.
 * Subclasses call showDialogView first and then look up children in mView. For that reason the
 * width helpers, setMaxSize and isShowing only work after a show has created mDlg and mView.
 */
package com.example.pdfmaker.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.example.pdfmaker.R;

public abstract class BaseDialogView {

    protected Context mCtx;
    protected Dialog mDlg;
    protected View mView;

    public interface IOnClickedWithParamCallback {
        void onOk(String strInput);
    }

    public interface IOnClickedWithKVParamCallback {
        void onOk(String strKey, Object val);
    }

    public interface IOnClickedCallback {
        void onOk();

        void onCancel();
    }

    public interface IOnClickedWithObjectParamCallback {
        void onOk(Object bundle);
    }

    public abstract View getView();

    public BaseDialogView(Context ctx) {
        mCtx = ctx;
    }

    public void showDialogView() {

        if (mDlg != null) {
            mDlg.dismiss();
        }
        mView = getView();

        if (mView == null) return;

        // A new Dialog is built on every call, and both the back key and an outside tap cancel it.
        mDlg = new Dialog(mCtx);
        mDlg.setCancelable(true);
        mDlg.setCanceledOnTouchOutside(true);
        Window window = mDlg.getWindow();
        window.setContentView(mView);
        // An empty BitmapDrawable draws nothing, so only the content view's own background is
        // visible.
        window.setBackgroundDrawable(new BitmapDrawable());

        // The dialog is built for any context but only shown for an Activity that is not
        // finishing. In every other case mDlg exists but never appears.
        if (mCtx instanceof Activity) {
            Activity act = (Activity) mCtx;
            if (act == null) return;
            if (act.isFinishing()) return;

            mDlg.show();
        }
    }

    protected void setWidthP80() {
        this.setWidthP(0.8f);
    }

    protected void setWidthP90() {
        this.setWidthP(0.9f);
    }

    protected void setWidthP(float fWidthPercent) {
        // Sizes the child with id ll_container to a share of screen width; for example 0.8 on a
        // 1080-pixel screen gives 864 pixels. Nothing happens if the layout lacks that id.
        View view = mView.findViewById(R.id.ll_container);
        if (view != null) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = (int) (fWidthPercent * mCtx.getResources().getDisplayMetrics().widthPixels);
        }
    }

    public void setMaxSize() {
        // Needs a prior showDialogView so that mDlg exists; it stretches the dialog window to fill
        // the screen in both directions.
        Window window = mDlg.getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public Dialog getDlg() {
        return mDlg;
    }

    public boolean isShowing() {
        return mDlg.isShowing();
    }

    public void dismiss() {
        if (mDlg != null) {
            // Any exception from dismissing is printed and swallowed, so closing never throws to
            // the caller.
            try {
                mDlg.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
