/*
 * Lets the user pick a PDF page size from a resource list and returns the edited PdfConfigModel to
 * the caller. navThis starts the screen for a result with the config as an extra, and onBaseCreate
 * reads it back. initData builds SizeItem rows and marks the one matching its pageSize, and
 * SizeAdapter draws them with a radio icon. A row tap moves the single check and writes that title
 * into the config; OK logs the choice and returns the same config as RESULT_OK.
 */
package com.example.pdfmaker.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.base.BaseFragmentActivity;
import com.example.pdfmaker.base.BaseNewAdapter;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.vo.ConstValue;
import com.example.pdfmaker.vo.PdfConfigModel;

import java.util.ArrayList;
import java.util.Locale;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * PDF尺寸选择
 */
@ContentView(R.layout.activity_pdf_page_size)
public class PdfPageSizeActivity extends BaseFragmentActivity {
    @ViewInject(R.id.lv_data)
    ListView lv_data;
    @ViewInject(R.id.tv_ok)
    TextView tv_ok;
    PdfConfigModel mPdfConfig;
    SizeAdapter mAdapterSize;
    ArrayList<SizeItem> mArrayDatas = new ArrayList<>();

    /**
     * context must be an Activity or the cast throws; the caller gets the result in
     * onActivityResult under RQ_PDF_SIZE.
     */
    public static void navThis(Context context, PdfConfigModel pdfConfig) {
        Intent intent = new Intent(context, PdfPageSizeActivity.class);
        intent.putExtra("pdfConfig", pdfConfig);
        ((Activity) context).startActivityForResult(intent, ConstValue.RQ_PDF_SIZE);
    }

    @Override
    public void onBaseCreate() {
        // initData reads pageSize from this object, so it must be set before initData runs.
        mPdfConfig = (PdfConfigModel) mIntent.getSerializableExtra("pdfConfig");
    }

    @Override
    public void initControl() {
        FirebaseUtils.logEventScanner("PDFSIZE_DISPLAY");
        setStatusTitle(R.string.pdf_page_size);
        lv_data.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Clearing every row first keeps exactly one row checked after a tap.
                for (SizeItem itemTmp : mArrayDatas) {
                    itemTmp.isChecked = false;
                }
                mArrayDatas.get(i).isChecked = true;
                mPdfConfig.pageSize = mArrayDatas.get(i).title;
                mAdapterSize.notifyDataSetChanged();
            }
        });
        tv_ok.setOnClickListener(view -> {
            FirebaseUtils.logEventScanner("PDFSIZE_OK_TAP");
            // The event name drops spaces and upper-cases with Locale.ROOT so it does not change
            // with device language; a title "A 4" gives PDFSIZE_A4_SELECTED. A null pageSize would
            // throw here.
            FirebaseUtils.logEventScanner(
                    String.format("PDFSIZE_%s_SELECTED",
                            mPdfConfig.pageSize.replace(" ", "").toUpperCase(Locale.ROOT))
            );
            Intent intent = new Intent();
            intent.putExtra("pdfConfig", mPdfConfig);
            setResult(RESULT_OK, intent);
            finish();
        });
    }

    @Override
    public void initData() {
        String[] sizes = mCtx.getResources().getStringArray(R.array.arrayPdfPageSize);
        for (String sizeTmp : sizes) {
            // Each entry is "title,subtitle"; an entry with no comma makes sizeInfo[1] throw, and
            // text after a second comma is dropped.
            String[] sizeInfo = sizeTmp.split(",");
            SizeItem item = new SizeItem();
            item.title = sizeInfo[0];
            item.subtitle = sizeInfo[1];
            // If no entry equals the saved pageSize, no row starts checked.
            if (item.title.equals(mPdfConfig.pageSize)) {
                item.isChecked = true;
            }
            mArrayDatas.add(item);
        }
        mAdapterSize = new SizeAdapter(mCtx);
        lv_data.setAdapter(mAdapterSize);
    }


    /**
     * One list row: title and subtitle text plus whether it is the current selection.
     */
    class SizeItem {
        public String title;
        public String subtitle;
        public boolean isChecked;
    }

    class SizeAdapter extends BaseNewAdapter {
        public SizeAdapter(Context context) {
            setInflater(context);
        }

        @Override
        public int getCount() {
            return mArrayDatas.size();
        }

        @Override
        public Object getItem(int i) {
            return mArrayDatas.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            SizeItem item = mArrayDatas.get(i);
            // Reuses a recycled row view and inflates a new one only when none is passed in.
            if (view == null) {
                view = getView(R.layout.item_pdf_page_size);
            }
            TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
            TextView tv_subtitle = (TextView) view.findViewById(R.id.tv_subtitle);
            ImageView img_check = (ImageView) view.findViewById(R.id.img_check);
            tv_title.setText(item.title);
            tv_subtitle.setText(item.subtitle);
            // The icon is set in both branches because a recycled view still shows the previous
            // row's image.
            if (item.isChecked) {
                img_check.setImageResource(R.mipmap.ic_radio_on);
            } else {
                img_check.setImageResource(R.mipmap.ic_circle_uncheck);
            }
            return view;
        }
    }
    @Override
    public void onBackClick(View v) {
        FirebaseUtils.logEventScanner("PDFSIZE_BACK_TAP");
        super.onBackClick(v);
    }
}
