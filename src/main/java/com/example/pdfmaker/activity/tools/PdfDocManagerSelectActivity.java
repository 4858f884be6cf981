/*
 * Lists stored PDF files from DBService so the user can pick one for a tool, with the "from" tag
 * choosing the title, the analytics events and the per-mode behaviour. In merge mode the rows are
 * checkable, and the merge button returns copies of the checked files to the caller as the
 * activity result. In password and unlock modes a tap opens the encrypt result dialog, and no
 * my-device row is added. A file browsed from elsewhere comes back through onActivityResult, is
 * copied to a temporary path and processed by ToolsUtils, and then the list is queried again.
 * bAutoResultQuery stops onResume from starting a second query while that import is running.
 */
package com.example.pdfmaker.activity.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.adapter.DocAdapter;
import com.example.pdfmaker.base.BaseFragmentActivity;
import com.example.pdfmaker.base.ProgressDlg;
import com.example.pdfmaker.itemspace.SpaceItemDecoration;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.GlobalSetting;
import com.example.pdfmaker.utils.PathUtils;
import com.example.pdfmaker.utils.ThreadPoolUtils;
import com.example.pdfmaker.utils.ToolsUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.view.ViewUtils;
import com.example.pdfmaker.vo.ConstValue;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 选择文件列表
 */
@ContentView(R.layout.activity_pdf_doc_manager_select)
public class PdfDocManagerSelectActivity extends BaseFragmentActivity {

    @ViewInject(R.id.pdfRecyclerView)
    RecyclerView pdfRecyclerView;

    @ViewInject(R.id.ll_no_data)
    LinearLayout ll_no_data;

    DocAdapter mAdapterDoc;
    /**
     * Backing list for the adapter. thread_query replaces its whole contents, and when
     * mIsHasMyDevice is true a my-device placeholder leads it.
     */
    List<PdfFile> mArrayDatas = new ArrayList<>();
    String mszFrom;
    /**
     * This is false only in password and unlock modes, where no my-device row is inserted.
     */
    boolean mIsHasMyDevice = true;

    @ViewInject(R.id.ll_file_manager)
    LinearLayout ll_file_manager;

    @ViewInject(R.id.ll_merge_bottom_container)
    LinearLayout ll_merge_bottom_container;

    @ViewInject(R.id.tv_cancel)
    TextView tv_cancel;
    @ViewInject(R.id.tv_merge)
    TextView tv_merge;
    /**
     * Set when an imported file starts processing. It is cleared when the next query result
     * arrives or when the import fails, so onResume does not start its own query in the meantime.
     */
    boolean bAutoResultQuery = false;

    /**
     * The context must be an Activity because the screen is started for a result under
     * RQ_SELECT_DOC_FILE; any other Context throws ClassCastException.
     */
    public static void navThis(Context context, String from) {
        Intent intent = new Intent(context, PdfDocManagerSelectActivity.class);
        intent.putExtra("from", from);
        ((Activity) context).startActivityForResult(intent, ConstValue.RQ_SELECT_DOC_FILE);
    }

    @Override
    public void onBaseCreate() {
        mszFrom = mIntent.getStringExtra("from");
    }

    @Override
    public void initControl() {
        FirebaseUtils.logEventScanner("FILECHOOSE_DISPLAY");
        // Each known mode sets its own title. An unknown or null tag leaves the layout's default
        // title.
        if ("pdfToLongImage".equals(mszFrom)) {
            FirebaseUtils.logEvent("PDFCHOOSE2_DISPLAY");
            setStatusTitle(R.string.tools_pdf_to_long_picture);
        } else if ("pdfPassword".equals(mszFrom)) {
            FirebaseUtils.logEvent("POPUP_SECRETRESET_DISPLAY");
            setStatusTitle(R.string.tools_pdf_password);
        } else if ("pdfMerge".equals(mszFrom)) {
            FirebaseUtils.logEvent("MERGE_SELECTFILE_DISPLAY");
            setStatusTitle(R.string.tools_pdf_merge);
        } else if ("pdfExtract".equals(mszFrom)) {
            FirebaseUtils.logEvent("FILEEXTRACT_DISPLAY");
            setStatusTitle(R.string.split_pdf);
        } else if ("pdfAntiWatermark".equals(mszFrom)) {
            setStatusTitle(R.string.add_watermark_0);
        } else if("pdfToImage".equals(mszFrom)) {
            setStatusTitle(R.string.pdf_to_image);
        } else if("pdfUnlock".equals(mszFrom)) {
            setStatusTitle(R.string.unlock_pdf);
        }

        // Only merge mode shows the cancel/merge bar.
        if ("pdfMerge".equals(mszFrom)) {
            ll_merge_bottom_container.setVisibility(View.VISIBLE);
        } else if ("pdfPassword".equals(mszFrom) || "pdfUnlock".equals(mszFrom)){
            mIsHasMyDevice = false;
        }

        pdfRecyclerView.setHasFixedSize(false);
        pdfRecyclerView.setLayoutManager(new LinearLayoutManager(mCtx));
        pdfRecyclerView.addItemDecoration(new SpaceItemDecoration(Utility.dip2px(mCtx, 8)));
        // The adapter also receives the mode. In merge mode a click only re-checks whether the
        // merge button is enabled.
        mAdapterDoc = new DocAdapter(mCtx, mArrayDatas, mszFrom, new DocAdapter.IOnItemClickedCallback() {
            @Override
            public void onItemClicked(PdfFile pdfFile) {
                if ("pdfMerge".equals(mszFrom)) {
                    refreshSelect();
                } else if ("pdfPassword".equals(mszFrom) || "pdfUnlock".equals(mszFrom)) {
                    mAdapterDoc.notifyDataSetChanged();
                    ViewUtils.showEncryptResult(mCtx, "pdfPassword".equals(mszFrom));
                }
            }

            @Override
            public void onDelete(PdfFile pdfFile) {

            }
        });
        mAdapterDoc.setOnItemClickCallbackWithNothing(new DocAdapter.IOnItemClickCallbackWithNothing() {
            @Override
            public void onItemClicked() {
                FirebaseUtils.logEventScanner("FILECHOOSE_FILE_TAP");
            }
        });
        pdfRecyclerView.setAdapter(mAdapterDoc);

        ll_file_manager.setOnClickListener(v -> {
            FirebaseUtils.logEventScanner("FILECHOOSE_MYDEVICE_TAP");
            if ("pdfToLongImage".equals(mszFrom)) {
                FirebaseUtils.logEvent("PDFCHOOSE2_MYDEVICE_TAP");
            } else if ("pdfPassword".equals(mszFrom)) {

            } else if ("pdfMerge".equals(mszFrom)) {

            } else if ("pdfExtract".equals(mszFrom)) {

            }
            // Opens the device file list, passing on the same mode tag.
            PdfFileListActivity.navThis(mCtx, mszFrom);
        });

        tv_cancel.setOnClickListener(v -> {
            finish();
            FirebaseUtils.logEvent("MERGE_SELECTFILE_CANCEL_TAP");
        });

        tv_merge.setOnClickListener(v -> {
            // Each checked row (checked == 2) is copied into a new PdfFile with its flag reset to
            // 0. The caller gets unselected copies while mArrayDatas keeps its own state. The cast
            // is valid because the list is built as an ArrayList.
            List< PdfFile > arrayDatas = new ArrayList<>();
            for(PdfFile pdfFile: mArrayDatas) {
                if(pdfFile.checked == 2) {
                    PdfFile tmpFile = new PdfFile();
                    Utility.copyEntity(pdfFile, tmpFile);
                    tmpFile.checked = 0;
                    arrayDatas.add(tmpFile);
                }
            }
            Intent intent = new Intent();
            intent.putExtra("arrayPdfFiles", (ArrayList< PdfFile >) arrayDatas);
            setResult(RESULT_OK, intent);
            finish();
        });
    }

    @Override
    public void initData() {

    }

    @Override
    public void onBackClick(View view) {
        FirebaseUtils.logEventScanner("FILECHOOSE_BACK_TAP");
        super.onBackClick(view);
    }

    /**
     * super runs first and may finish the activity, but the logging after it still runs in this
     * call.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        FirebaseUtils.logEventScanner("FILECHOOSE_BACK_TAP");
        if ("pdfToLongImage".equals(mszFrom)) {
            FirebaseUtils.logEvent("PDFCHOOSE2_RETURN_TAP");
        } else if ("pdfPassword".equals(mszFrom)) {

        } else if ("pdfMerge".equals(mszFrom)) {

        } else if ("pdfExtract".equals(mszFrom)) {
            FirebaseUtils.logEvent("FILEEXTRACT_RETURN_TAP");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Queries on every resume, including the first one, except while an imported file is being
        // processed. Android delivers onActivityResult before onResume, so the flag set there
        // stops this query.
        if (!bAutoResultQuery)
            thread_query();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only browse results that carry data are handled here; every result still reaches the
        // base class below.
        if (resultCode == RESULT_OK && requestCode == ConstValue.RQ_BROWSE_FILE) {
            if (data != null) {
                bAutoResultQuery = true;
                final Uri uri = data.getData();
                mProgressDlg.showDialog();
                ThreadPoolUtils.THREADPOOL.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Runs on the pool thread because it reads the chosen content and
                            // writes the copy to disk. UI work is posted back with runOnUiThread.
                            InputStream is = getContentResolver().openInputStream(uri);
                            // The copy is named by the current time down to milliseconds (17
                            // digits, no extension) inside the temp folder, so repeated imports
                            // get distinct names.
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
                            Date now = new Date();
                            String szName = simpleDateFormat.format(now);

                            String szSavePath = PathUtils.getFileTmpPath() + File.separator + szName;
                            File file = new File(szSavePath);
                            Utility.copyFile(is, file);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mProgressDlg.closeProgressDlg();
                                    // Marks the next merge-mode query to check its first row, then
                                    // processes the copy.
                                    GlobalSetting.mIsFirstSelect = true;
                                    getPdfFile(szSavePath);
                                }
                            });
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mProgressDlg.closeProgressDlg();
                                    // On failure only the dialog and the flag are reset, so the
                                    // next onResume queries again; the list is not refreshed here.
                                    bAutoResultQuery = false;
                                }
                            });
                        }
                    }
                });
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Enables the merge button only when at least one row is checked. With zero checked rows it
     * disables the button and switches to the disabled background.
     */
    private void refreshSelect() {
        int nTotal = 0;

        for (PdfFile pdfFile: mArrayDatas) {

            if (pdfFile.checked ==  2)
                nTotal ++;
        }

        if (nTotal > 0) {
            tv_merge.setBackgroundResource(R.drawable.shape_button_background);
            tv_merge.setEnabled(true);
        } else {
            tv_merge.setBackgroundResource(R.drawable.shape_button_background_disable);
            tv_merge.setEnabled(false);
        }
    }

    /**
     * Placeholder row with id "-2" and type "mydevice". It is inserted at index 0 after the query
     * results, so it always comes first.
     */
    private void addMyDevice(){
        PdfFile pdfFile = new PdfFile();
        pdfFile.id = "-2";
        pdfFile.type = "mydevice";
        mArrayDatas.add(0, pdfFile);
    }

    private void getPdfFile(String szPath) {

        // A null or empty path is ignored. Otherwise ToolsUtils processes the file for the current
        // mode, and the list reloads once it reports finished.
        if(Utility.isNullOrEmpty(szPath))
            return;

        ToolsUtils.shareInstance(mCtx).handPdfToImage(szPath, mszFrom, new ToolsUtils.IOnHandPdfFinishedCallback() {
            @Override
            public void onFinished(List< ImageFile > arrayImageFiles) {
                thread_query();
            }
        });
    }

    private void thread_query(){
        mProgressDlg.showDialog(new ProgressDlg.EventsInProgressDlg() {
            @Override
            public Object doInBackground(String... strings) {
                // Unlock mode lists from searchPasswordPdfFile; every other mode lists from
                // searchPdfFile.
                List<PdfFile> arrayDatas = null;
                if ("pdfUnlock".equals(mszFrom)) {
                    arrayDatas = DBService.getInstance().searchPasswordPdfFile("", true, true);
                } else {
                    arrayDatas = DBService.getInstance().searchPdfFile("", true);
                }

                if ("pdfMerge".equals(mszFrom)) {
                    // Merge mode keeps selections across reloads. Each new row starts at 1 and
                    // takes the checked value of the current row with the same id, so a file
                    // checked before a resume stays checked.
                    for(PdfFile pdfFile: arrayDatas) {
                        pdfFile.checked = 1;
                        for(PdfFile file: mArrayDatas) {
                            if(file.id.equals(pdfFile.id)) {
                                pdfFile.checked = file.checked;
                                break;
                            }
                        }
                    }

                    // After an import, the first row of the fresh result is checked once. The
                    // global flag is cleared on every merge-mode query, so this happens only on
                    // the first query after it was set.
                    if (GlobalSetting.mIsFirstSelect && arrayDatas.size() > 0) {
                        arrayDatas.get(0).checked = 2;
                    }
                    GlobalSetting.mIsFirstSelect = false;
                }
                return arrayDatas;
            }

            @Override
            public void onMainExecute(Object o) {
                // Runs on the main thread. It replaces the list contents, clears bAutoResultQuery,
                // re-adds the my-device row and refreshes the merge button in merge mode.
                if (o instanceof  List){
                    mArrayDatas.clear();
                    bAutoResultQuery = false;;
                    List<PdfFile> list = (List<PdfFile>)o;
                    mArrayDatas.addAll(list);
                    if (mIsHasMyDevice)
                        addMyDevice();
                    mAdapterDoc.notifyDataSetChanged();

                    if ("pdfMerge".equals(mszFrom)) {
                        refreshSelect();
                    }

                    // Because the my-device row is added first, the empty view can only appear in
                    // password and unlock modes when no files match.
                    if(mArrayDatas.size() == 0) {
                        ll_no_data.setVisibility(View.VISIBLE);
                        pdfRecyclerView.setVisibility(View.GONE);
                    } else {
                        ll_no_data.setVisibility(View.GONE);
                        pdfRecyclerView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }
}
