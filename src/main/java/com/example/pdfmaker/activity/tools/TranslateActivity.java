/*
 * Shows a piece of text and its translation, with source and target language spinners, a copy
 * button and an export menu. The launch text goes into et_native, and initData runs translate
 * once. Picking a target language runs it again, while picking a source language only records the
 * index. translate sends the launch text with codes from getLangCode to TranslateService and
 * writes the result into et_trans, which the copy and export buttons read. Two index fields hold
 * the spinner positions; both the dropdown highlight and the language codes use them.
 */
package com.example.pdfmaker.activity.tools;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.base.BaseFragmentActivity;
import com.example.pdfmaker.service.TranslateService;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.view.ViewUtils;
import com.example.pdfmaker.view.extend.SpinnerExtend;
import com.example.pdfmaker.vo.Translation;

import org.xutils.common.Callback;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_translate)
public class TranslateActivity extends BaseFragmentActivity {

    @ViewInject(R.id.spinner_native_lang)
    com.example.pdfmaker.view.extend.SpinnerExtend spinner_native_lang;
    @ViewInject(R.id.spinner_trans_lang)
    SpinnerExtend spinner_trans_lang;
    @ViewInject(R.id.et_native)
    EditText et_native;
    @ViewInject(R.id.et_trans)
    EditText et_trans;
    @ViewInject(R.id.ll_copy)
    LinearLayout ll_copy;
    @ViewInject(R.id.ll_export)
    LinearLayout ll_export;

    /**
     * Language names from R.array.arrayLanguages. Their positions must line up with the cases in
     * getLangCode: 0 en, 1 es, 2 pt.
     */
    private String[] mArrayLangs = null;
    String mszNativeLang;
    String mszContent;
    /**
     * Position in the source spinner, whose extra auto-detect row at 0 puts it one ahead of
     * mArrayLangs; translate subtracts 1.
     */
    int nSelectedIndexNativeLang = 0;
    /**
     * Position in the target spinner, indexing mArrayLangs directly.
     */
    int nSelectedIndexTransLang = 0;

    public static void navThis(Context context, String nativeLang, String content){
        Intent intent = new Intent(context, TranslateActivity.class);
        intent.putExtra("nativeLang", nativeLang);
        intent.putExtra("content", content);
        context.startActivity(intent);
    }

    @Override
    public void onBaseCreate() {
        mszNativeLang = mIntent.getStringExtra("nativeLang");
        // translate sends this launch text, not the current contents of et_native.
        mszContent = mIntent.getStringExtra("content");
    }

    @Override
    public void initControl() {
        setStatusTitle(R.string.translate);

        // Must be loaded before the two spinners are built, since both adapters read it.
        mArrayLangs = getResources().getStringArray(R.array.arrayLanguages);

        initSpinnerNative(spinner_native_lang);
        initSpinnerTrans(spinner_trans_lang);

        ll_copy.setOnClickListener(v->{
            Utility.copyTextToClipboard(mCtx, et_trans.getText().toString());
            Utility.toastMakeSuccess(mCtx, getResources().getString(R.string.copy_success));
        });

        ll_export.setOnClickListener(v->{
            ViewUtils.showOcrExportMenu(mCtx, getWindow().getDecorView(), et_trans.getText().toString());
        });
    }

    @Override
    public void initData() {
        et_native.setText(mszContent);
        translate();
    }

    private void initSpinnerNative(SpinnerExtend spinner){
        // the first entry is "auto detect", followed by the regular languages
        String[] arrayLanguages = new String[mArrayLangs.length+1];
        arrayLanguages[0] = getResources().getString(R.string.auto_detect);
        // For example, three languages give four rows: auto detect, then the three names.
        System.arraycopy(mArrayLangs, 0, arrayLanguages, 1, mArrayLangs.length);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.item_select, arrayLanguages){
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // A fresh row is built each time so a recycled row does not keep an earlier colour.
                View view = super.getDropDownView(position, null, parent);
                // Highlights the row of the current selection.
                if (position == nSelectedIndexNativeLang) {
                    ((TextView) view).setTextColor(Color.parseColor("#287EE5"));
                }
                return view;
            }
        };
        adapter.setDropDownViewResource(R.layout.item_drapdown);
        spinner.setAdapter(adapter);
        // Position 0 is auto detect. The listener below only records the position and does not
        // retranslate.
        spinner.setSelection(0);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                nSelectedIndexNativeLang = position;
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        spinner.setSpinnerEventsListener(new SpinnerExtend.OnSpinnerEventsListener() {
            @Override
            public void onSpinnerOpened(SpinnerExtend spinner) {
                toggleSpinner(spinner, true);
            }

            @Override
            public void onSpinnerClosed(SpinnerExtend spinner) {
                toggleSpinner(spinner, false);
            }
        });
    }

    private void initSpinnerTrans(SpinnerExtend spinner){
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.item_select, mArrayLangs){
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, null, parent);
                if (position == nSelectedIndexTransLang) {
                    ((TextView) view).setTextColor(Color.parseColor("#287EE5"));
                }
                return view;
            }
        };
        adapter.setDropDownViewResource(R.layout.item_drapdown);
        spinner.setAdapter(adapter);
        // Every target selection stores its index and re-runs translate.
        spinner.setSelection(0);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                nSelectedIndexTransLang = position;
                translate();
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        spinner.setSpinnerEventsListener(new SpinnerExtend.OnSpinnerEventsListener() {
            @Override
            public void onSpinnerOpened(SpinnerExtend spinner) {
                toggleSpinner(spinner, true);
            }

            @Override
            public void onSpinnerClosed(SpinnerExtend spinner) {
                toggleSpinner(spinner, false);
            }
        });
    }

    /**
     * Finds the spinner's text view by its "tv_spinner" tag and swaps its right-hand arrow: up
     * while open, down when closed. Does nothing if no view carries the tag.
     */
    private void toggleSpinner(com.example.pdfmaker.view.extend.SpinnerExtend spinner, boolean bOpen){
        TextView tv_spinner = (TextView)spinner.findViewWithTag("tv_spinner");
        if(tv_spinner != null){
            if(bOpen){

                tv_spinner.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        getDrawableByRsid(R.mipmap.ic_drop_up_blue),null);
            }else{
                tv_spinner.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        getDrawableByRsid(R.mipmap.ic_drop_down_blue),null);
            }
        }
    }

    /**
     * Shows the progress dialog and asks TranslateService to translate mszContent. The source
     * index is shifted by one to skip the auto-detect row: position 0 gives -1 and so "", and
     * position 2 gives 1 and so "es". Every callback closes the dialog, but only onSuccess writes
     * et_trans, so after an error the previous translation stays.
     */
    private void translate(){
        mProgressDlg.showDialog();
        TranslateService.getInstance().tranlate(mszContent, getLangCode(nSelectedIndexNativeLang - 1), getLangCode(nSelectedIndexTransLang), new Callback.CommonCallback<Translation>() {
            @Override
            public void onSuccess(Translation result) {
                mProgressDlg.closeProgressDlg();
                et_trans.setText(result.translatedText);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                mProgressDlg.closeProgressDlg();
            }

            @Override
            public void onCancelled(CancelledException cex) {
                mProgressDlg.closeProgressDlg();
            }

            @Override
            public void onFinished() {
                mProgressDlg.closeProgressDlg();
            }
        });
    }

    // index -1 stands for "auto detect" and maps to an empty code
    private String getLangCode(int nSelectedIndex){
        // Any index without a case, such as 3, falls through to the "en" default below.
        switch (nSelectedIndex){
            case 0:
                return "en";
            case 1:
                return "es";
            case 2:
                return "pt";
            case -1:
                return "";
        }
        return "en";
    }
}
