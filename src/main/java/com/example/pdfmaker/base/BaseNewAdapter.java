/*
 * Base for list adapters that stores a context and its inflater. It keeps the last inflated layout
 * so that findViewById searches inside it. Calls must come in order: setInflater, then getView,
 * then findViewById.
 */
package com.example.pdfmaker.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;

public abstract class BaseNewAdapter extends BaseAdapter {
    protected LayoutInflater mInflater;
    protected Context mCtx;
    private View view;

    protected void setInflater(Context ctx) {
        this.mCtx = ctx;
        mInflater = LayoutInflater.from(mCtx);
    }

    protected View getView(int layoutRsId){
        if (mInflater!=null){
            // Inflated with no parent, so layout params on the root element are ignored. If
            // setInflater was never called, the previously stored view is returned, which is null
            // at first.
            view=mInflater.inflate(layoutRsId,null);
        }
        return view;
    }

    protected <T extends View> T findViewById(int resId) {
        // Searches only the most recently inflated view, so lookups must follow its getView call
        // before another layout is inflated.
        return view.findViewById(resId);
    }
}
