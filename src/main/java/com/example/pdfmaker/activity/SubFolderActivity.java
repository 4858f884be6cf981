/*
 * Shows the contents of one folder, received as a PdfFile in the launch intent, as a list of child
 * items whose parent id is that folder's id. navThis packs the folder into the intent,
 * onBaseCreate unpacks it into mPdfFile, and both initControl and initData depend on it being set.
 * The list is first loaded behind a progress dialog, re-queried in a chosen order by the sort
 * dialog, and grown at the top when a subfolder is created. Every path changes mArrayDatas in
 * place and then notifies the adapter.
 */
package com.example.pdfmaker.activity;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.adapter.DocAdapter;
import com.example.pdfmaker.base.BaseFragmentActivity;
import com.example.pdfmaker.base.ProgressDlg;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.view.DialogFileSort;
import com.example.pdfmaker.view.DialogNewFolder;
import com.example.pdfmaker.view.ViewUtils;
import com.example.pdfmaker.vo.PdfFile;
import com.lihang.ShadowLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_sub_folder)
public class SubFolderActivity extends BaseFragmentActivity {
    @ViewInject(R.id.pdfRecyclerView)
    private RecyclerView pdfRecyclerView;
    @ViewInject(R.id.searchEditText)
    private EditText searchEditText;

    @ViewInject(R.id.tv_title_doc)
    TextView tv_title_doc;

    @ViewInject(R.id.img_new_folder)
    ImageView img_new_folder;
    @ViewInject(R.id.img_sort)
    ImageView img_sort;
    @ViewInject(R.id.img_check)
    ImageView img_check;

    @ViewInject(R.id.sl_camera)
    ShadowLayout sl_camera;

    DocAdapter mAdapterDoc;
    /**
     * Backing list handed to DocAdapter; each refresh clears and refills this same object instead
     * of reassigning it, so the adapter keeps seeing the current contents.
     */
    List<PdfFile> mArrayDatas = new ArrayList<>();
    /**
     * Search text passed to the initial query; nothing shown here changes it from empty.
     */
    String szKeyword = "";
    /**
     * Folder whose children are listed; its id is the parent id for every query here and for new
     * folders.
     */
    PdfFile mPdfFile;

    /**
     * Opens another instance for a given folder; the PdfFile travels as a Serializable extra under
     * "pdfFile", the key onBaseCreate reads back.
     */
    public static void navThis(Context context, PdfFile file){
        Intent intent = new Intent(context, SubFolderActivity.class);
        intent.putExtra("pdfFile", file);
        context.startActivity(intent);
    }

    @Override
    public void onBaseCreate() {
        mPdfFile = (PdfFile) mIntent.getSerializableExtra("pdfFile");
    }

    @Override
    public void initControl() {
        // Reads mPdfFile, so this only works once onBaseCreate has filled it from the intent.
        tv_title_doc.setText(Utility.getSafeString(mPdfFile.fileName));

        // 适配器、事件处理
        pdfRecyclerView.setHasFixedSize(false);
        pdfRecyclerView.setLayoutManager(new LinearLayoutManager(mCtx));
        mAdapterDoc = new DocAdapter(mCtx, mArrayDatas, "doc",
                new DocAdapter.IOnItemClickedCallback() {
                    @Override
                    public void onItemClicked(PdfFile pdfFile) {
                        // Tapping an item opens a fresh SubFolderActivity with that item as the
                        // parent, so nested folders stack as separate activities.
                        navThis(mCtx, pdfFile);
                    }

                    @Override
                    public void onDelete(PdfFile pdfFile) {

                    }
                });

        pdfRecyclerView.setAdapter(mAdapterDoc);

        img_new_folder.setOnClickListener((view)->{
            FirebaseUtils.logEvent("DOCS_ICON_CREATEFOLDER_TAP");

            ViewUtils.showNewFolder(mCtx, new DialogNewFolder.IOnNewFolderCallback() {
                @Override
                public void onNewFolder(String szFolderName) {
                    // The new folder is a PdfFile row with a fresh GUID, zero length and file
                    // count, both timestamps set to the same millisecond value, and pid set to the
                    // current folder so later queries list it here.
                    PdfFile file = new PdfFile();
                    file.id = Utility.getGUID();
                    file.fileName = szFolderName;
                    file.createTime = new Date().getTime();
                    file.lastModified = file.createTime;
                    file.length = 0L;
                    file.fileCount = 0;
                    file.pid = mPdfFile.id;
                    file.type = "folder";
                    // Saved to the database before the list changes; inserting at index 0 puts it
                    // first whatever the current sort order, until the next query.
                    DBService.getInstance().saveOrUpdate(file);

                    mArrayDatas.add(0, file);
                    mAdapterDoc.notifyDataSetChanged();

                    FirebaseUtils.logEvent("DOCS_CREATEFOLDER_SUCC");

                }
            });

        });

        img_sort.setOnClickListener((view)->{
            FirebaseUtils.logEvent("DOCS_ICON_SORT_TAP");

            ViewUtils.showFileSort(mCtx, new DialogFileSort.IOnSortCallback() {
                @Override
                public void onSort(String szSort) {
                    // Re-reads the children from the database rather than sorting in memory, with
                    // an empty keyword and the dialog's sort string as the order, limited to this
                    // folder's id.
                    List<PdfFile> list = DBService.getInstance().searchPdfFile("", true, szSort, mPdfFile.id);

                    mArrayDatas.clear();
                    mArrayDatas.addAll(list);
                    mAdapterDoc.notifyDataSetChanged();
                }
            });
        });

        img_check.setOnClickListener((view)->{
            FirebaseUtils.logEvent("DOCS_ICON_MULTISELECT_TAP");
        });

        sl_camera.setOnClickListener((view)->{
            // Opens the camera screen, passing an empty string and this folder.
            NewCameraActivity.navThis(mCtx, "", mPdfFile);
        });
    }

    @Override
    public void initData() {
        thread_query();
    }

    private void thread_query() {
        // Without a progress dialog the query is skipped and the list stays empty.
        if (mProgressDlg == null)
            return;

        // doInBackground does the database read and onMainExecute applies its result; a result
        // that is not a List, such as null, leaves the current list untouched.
        mProgressDlg.showDialog(new ProgressDlg.EventsInProgressDlg() {
            @Override
            public void onMainExecute(Object result) {
                if ( result instanceof List) {
                    mArrayDatas.clear();
                    List<PdfFile> list = (List<PdfFile>)result;
                    mArrayDatas.addAll(list);
                    mAdapterDoc.notifyDataSetChanged();
                }
            }

            @Override
            public Object doInBackground(String... params) {
                List<PdfFile> list = DBService.getInstance()
                        .searchPdfFile(szKeyword, true, "lastModified desc", mPdfFile.id);
                return list;
            }
        }, false);
    }
}
