/*
 * Base for popups built on PopupWindow. A subclass supplies the content through getView, and the
 * host context must be an Activity. The optional setup calls setShowAsDropdown and
 * setAnimationPopup store state that showDialogView reads, so they must come first. showDialogView
 * either drops the content below an anchor with offsets, or spans the screen width at the bottom
 * of the anchor's window while dimming the activity. In both modes a dismiss listener restores
 * full activity opacity, and calculatePopWindowPos separately picks a spot above or below an
 * anchor.
 */
package com.example.pdfmaker.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.example.pdfmaker.R;

public abstract class BasePopupView {

    protected Context mCtx;
    protected View mView;
    private PopupWindow mPopWindow;
    /**
     * Anchor and offsets are used only in dropdown mode and are set together by setShowAsDropdown.
     */
    View mViewAnchor;
    boolean mIsDropdown = false;
    int nOffsetX = 0, nOffsetY = 0;
    /**
     * Zero means the default popup animation style is used.
     */
    int nResStyle = 0;

    public BasePopupView(Context ctx) {
        mCtx = ctx;
    }

    public void setShowAsDropdown(View anchor, int x, int y) {
        mViewAnchor = anchor;
        mIsDropdown = true;
        nOffsetX = x;
        nOffsetY = y;
    }
    public void setAnimationPopup(int nRes) {
       nResStyle = nRes;
    }
    public void showDialogView(View anchor) {
       // The default background is a translucent black ARGB color.
       showDialogView(anchor,"#cc000000");
    }
    public void showDialogView(View anchor,String color) {
       showDialogView(anchor,color,true);
    }
    public void showDialogView(View anchor, String color, boolean keepFocus) {
        if (mPopWindow != null) {
            mPopWindow.dismiss();
        }

        // The cast fails unless the context is an Activity, and no popup is built for a finishing
        // activity.
        Activity act = (Activity)mCtx;
        if (act == null) return;
        if (act.isFinishing()) return;

        // A new content view is built on each show, after any earlier window was dismissed.
        mView = getView();

        mPopWindow = new PopupWindow(mCtx);
        // When keepFocus is true the popup is not focusable, so focus stays with the activity
        // window.
        mPopWindow.setFocusable(!keepFocus);

        if (nResStyle == 0) {
            mPopWindow.setAnimationStyle(R.style.animationPopup);
        } else {
            mPopWindow.setAnimationStyle(nResStyle);
        }

        mPopWindow.setContentView(mView);
        mPopWindow.setTouchable(true);
        mPopWindow.setOutsideTouchable(true);
        mPopWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor(color)));
        mPopWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        if (mIsDropdown) {
            if (act.isFinishing()) return;

            // Dropdown mode replaces the color background with a fully transparent one and wraps
            // its width to the content.
            mPopWindow.setBackgroundDrawable(new ColorDrawable(0));
            mPopWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            try {
                mPopWindow.showAsDropDown(mViewAnchor, nOffsetX, nOffsetY, Gravity.FILL_VERTICAL);
            }catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (act.isFinishing()) return;
            try {
                // Bottom mode spans the full screen width and dims the activity to 30% alpha once
                // shown.
                mPopWindow.setWidth(mCtx.getResources().getDisplayMetrics().widthPixels);
                mPopWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
                setBackgroundAlpha((Activity) mCtx, 0.3f);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // This listener is registered in both modes, so any dismissal sets the activity back to
        // full alpha.
        getDlg().setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setBackgroundAlpha((Activity) mCtx, 1.0f);
            }
        });
    }

    public abstract View getView();

    public PopupWindow getDlg() {
        return mPopWindow;
    }

    public boolean isShowing() {
        if (mPopWindow != null) {
            return mPopWindow.isShowing();
        }
        return false;
    }
    public void dismiss() {
        if (mPopWindow != null) {
            mPopWindow.dismiss();
        }
    }
    public void setBackgroundAlpha(Activity activity, float alpha) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = alpha;
        // An alpha of exactly 1 clears the dim flag and any other value adds it; the attributes
        // are then written back to the window.
        if (alpha == 1f) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        activity.getWindow().setAttributes(lp);
    }

    // Open popupwindow in the right place
    public int[] calculatePopWindowPos(View anchorView, View popupView) {
        final int windowPos[] = new int[2];
        final int anchorLoc[] = new int[2];
        // Get the view coord
        anchorView.getLocationOnScreen(anchorLoc);
        final int anchorHeight = anchorView.getHeight();
        // Screen height
        final int screenHeight =  mCtx.getResources().getDisplayMetrics().heightPixels;
        final int screenWidth = mCtx.getResources().getDisplayMetrics().widthPixels;
        // Measure the size of the pop-up window
        popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        final int poHeight = popupView.getMeasuredHeight();
        final int poWidth = popupView.getMeasuredWidth();
        // Judgment display location
        boolean isNeedShowUp = (screenHeight - anchorLoc[1] - anchorHeight < poHeight);
        if (isNeedShowUp) {
            windowPos[0] = anchorLoc[0] ;
            windowPos[1] = anchorLoc[1] - poHeight;
        }
        else {
            windowPos[0] = anchorLoc[0] ;
            windowPos[1] = anchorLoc[1] + anchorHeight;
        }
        return windowPos;
    }
}
