/*
 * Lets the user filter a list of PDF paths, handed in by the caller, by typing a keyword, and
 * opens the chosen file through ToolsUtils. navThis puts the paths and a "from" tag into the
 * intent, and onBaseCreate reads them back into fields. Each text change calls search. search
 * filters the file names on the progress dialog's background step and then replaces mArrayFiles on
 * the main thread. The adapter and the item click listener both index mArrayFiles by position, so
 * the rows and the click targets come from the same list.
 */
package com.example.pdfmaker.activity.tools;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.base.BaseFragmentActivity;
import com.example.pdfmaker.base.BaseNewAdapter;
import com.example.pdfmaker.base.ProgressDlg;
import com.example.pdfmaker.utils.ToolsUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.vo.ImageFile;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_pdf_file_search)
public class PdfFileListSearchActivity extends BaseFragmentActivity{
    @ViewInject(R.id.et_keyword)
    EditText et_keyword;
    @ViewInject(R.id.lv_data)
    ListView lv_data;

    /**
     * This is the full, unfiltered path list. search loops over it directly, so the intent must
     * carry "arrayFiles" as navThis stores it.
     */
    ArrayList<String> mArrayPdfDatas = null;
    /**
     * These are the rows currently shown. The list is only replaced in onMainExecute, on the main
     * thread, where the adapter also reads it.
     */
    ArrayList<File> mArrayFiles = new ArrayList<>();
    /**
     * This value is passed unchanged to handPdfToImage.
     */
    String mszFrom;


    @Override
    public void onBaseCreate() {
        // Unchecked cast: the extra must be a list of path strings, which navThis provides.
        mArrayPdfDatas = (ArrayList<String>) mIntent.getSerializableExtra("arrayFiles");
        mszFrom = mIntent.getStringExtra("from");

    }

    /**
     * The list is cast to Serializable, so the caller's List implementation must be serializable
     * (an ArrayList is).
     */
    public static void navThis(Context context, String szFrom, List<String> arrayFiles) {
        Intent intent = new Intent(context, PdfFileListSearchActivity.class);
        intent.putExtra("from", szFrom);
        intent.putExtra("arrayFiles", (Serializable)arrayFiles);
        context.startActivity(intent);
    }



    @Override
    public void initControl() {
        // Only afterTextChanged acts; the other two callbacks are left empty.
        et_keyword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit searches again with the whole current text. For example, typing "inv"
                // runs three searches, for "i", "in" and "inv".
                search(et_keyword.getText().toString());
            }
        });
    }

    FileAdapter mAdapterFile;
    @Override
    public void initData() {
        // The adapter must exist before search("") runs, because onMainExecute calls
        // notifyDataSetChanged on it.
        mAdapterFile = new FileAdapter(mCtx);
        lv_data.setAdapter(mAdapterFile);
        lv_data.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mArrayFiles directly, matching the adapter's getCount and
                // getView.
                File file = mArrayFiles.get(position);
                ToolsUtils.shareInstance(mCtx).handPdfToImage(file.getAbsolutePath(), mszFrom, new ToolsUtils.IOnHandPdfFinishedCallback() {
                    @Override
                    public void onFinished(List<ImageFile> arrayImages) {

                    }
                });
            }
        });
        // Every string contains "", so the empty key lists every file that was passed in.
        search("");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Focus and the soft keyboard are requested 300 ms after each resume, not at once.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                et_keyword.requestFocus();
                Utility.showInput(mCtx, et_keyword);
            }
        }, 300);
    }

    /**
     * 搜索pdf
     */
    private void search(String szKey) {
        mProgressDlg.showDialog(new ProgressDlg.EventsInProgressDlg() {
            @Override
            public Object doInBackground(String... params) {
                // A fresh list is built on the background step, so mArrayFiles is not changed
                // while the adapter may be reading it.
                ArrayList<File> arrayFiles = new ArrayList<>();
                for(String szItem : mArrayPdfDatas) {
                    File file = new File(szItem);
                    // The match is a case-insensitive substring test on the file name only. For
                    // example, "Rep" matches /sdcard/Docs/report.pdf but not
                    // /sdcard/Reports/a.pdf.
                    if(file.getName().toLowerCase().contains(szKey.toLowerCase())) {
                        arrayFiles.add(file);
                    }
                }

                return arrayFiles;
            }

            @Override
            public void onMainExecute(Object data) {
                // The contents are replaced in place, and then the ListView is told to redraw from
                // them.
                mArrayFiles.clear();
                mArrayFiles.addAll((ArrayList<File>)data);
                mAdapterFile.notifyDataSetChanged();
            }
        }, false);
    }

    class FileAdapter extends BaseNewAdapter{

        public FileAdapter(Context context) {
            setInflater(context);
        }

        @Override
        public int getCount() {
            return mArrayFiles.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup group) {
            File file = mArrayFiles.get(position);
            // A new row is inflated on every call; the passed-in view is not reused.
            view = getView(R.layout.item_pdf_file_list);
            TextView tv_file_name = (TextView) findViewById(R.id.tv_file_name);
            TextView tv_file_path = (TextView) findViewById(R.id.tv_file_path);

            tv_file_name.setText(file.getName());
            tv_file_path.setText(file.getAbsolutePath());
            return view;
        }
    }

}
