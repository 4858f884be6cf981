/*
 * A BaseFragment with no content: it returns a blank View and sets up no controls or data.
 */
package com.example.pdfmaker.fragment;

import android.view.LayoutInflater;
import android.view.View;

import com.example.pdfmaker.base.BaseFragment;

public class FragmentEmpty extends BaseFragment{

    @Override
    public View setView(LayoutInflater inflater) {
        return new View(mCtx);
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public void initControl(View view) {

    }

    @Override
    public void initData(View view) {

    }

}
