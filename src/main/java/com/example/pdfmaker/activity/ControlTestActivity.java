/*
 * Lets the user pick an app language from a spinner and applies it on leaving. The spinner starts
 * at the entry whose code matches the device's default language. Either back control saves the
 * chosen code through LocaleUtils, broadcasts ACTION_RECREATE so other screens rebuild, and
 * finishes.
 */
package com.example.pdfmaker.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.example.pdfmaker.R;
import com.example.pdfmaker.base.BaseFragmentActivity;
import com.example.pdfmaker.utils.LocaleUtils;

import java.util.Locale;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_control_test)
public class ControlTestActivity extends BaseFragmentActivity {

    String[] mArrayLangName = {"英文","中文","葡萄牙","西班牙","印尼语"}; //en zh pt es in

    /**
     * Must stay the same length and order as the name array, because the spinner's selected
     * position is used directly as an index into this array.
     */
    String[] mArrayLangCode = {"en","zh","pt","es","in"}; //en zh pt es in

    @ViewInject(R.id.spinner)
    Spinner spinner;

    public static void navThis(Context context) {
        Intent intent = new Intent(context, ControlTestActivity.class);
        context.startActivity(intent);
    }


    @Override
    public void initControl() {
        ArrayAdapter<String> arrtAdapter = new ArrayAdapter<>(mCtx,R.layout.item_select,mArrayLangName);
        arrtAdapter.setDropDownViewResource(R.layout.item_drapdown);
        spinner.setAdapter(arrtAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Preselects the first code that the default language starts with, e.g. a language of "pt"
        // stops the loop at index 2; if nothing matches, the spinner keeps its initial first
        // entry.
        Locale locale = Locale.getDefault();
        for (int i = 0;i<mArrayLangCode.length;i++){
            if (locale.getLanguage().startsWith(mArrayLangCode[i])){
                spinner.setSelection(i);
                break;
            }
        }


    }

    @Override
    public void onBackClick(View v) {
        setCurrentLanguage();
        super.onBackClick(v);
    }

    @Override
    public void onBackPressed() {
        setCurrentLanguage();
        super.onBackPressed();
    }

    /**
     * Reads the spinner position at leave time, so the choice takes effect only when back is
     * pressed; both back paths call this before their super call.
     */
    private void setCurrentLanguage(){
        int position = spinner.getSelectedItemPosition();

        String code = mArrayLangCode[position];
        LocaleUtils.setSystemLangCode(code);

        // Ask the other screens to recreate with the new language
        Intent intent = new Intent();
        intent.setAction("ACTION_RECREATE");
        sendBroadcast(intent);
        finish();
    }


    @Override
    public void initData() {

    }

    @Override
    public void onBaseCreate() {

    }
}
