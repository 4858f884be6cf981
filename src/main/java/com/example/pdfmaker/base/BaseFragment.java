/*
 * Base fragment that stores the host activity as its context and creates a progress dialog for it
 * in onCreate. It then builds its view through subclass hooks in a fixed order: setView, then
 * initControl, then initData on the same view.
 */
package com.example.pdfmaker.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment {
    public Context mCtx;
    protected View view;
    protected ProgressDlg mProgressDlg;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is kept as mCtx because ProgressDlg casts its context to Activity when it
        // shows.
        this.mCtx = getActivity();
        mProgressDlg = new ProgressDlg(mCtx);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is stored in the field before the hooks run, so initControl and
        // initData can also reach it through this.view.
        view = this.setView(inflater);
        initControl(view);
        initData(view);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes a fixed placeholder pair into the saved state, so the bundle is never empty.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
    }

    public abstract View setView(LayoutInflater inflater);

    public abstract void initControl(View view);

    public abstract String getTitle();

    public abstract void initData(View view);

    /**
     * No-op by default. Subclasses may override it to react when they are selected.
     */
    public void onSelected() {

    }


}
