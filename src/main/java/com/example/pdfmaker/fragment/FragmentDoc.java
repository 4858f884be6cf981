/*
 * A document list screen: it loads files and folders from DBService into a RecyclerView, filtered
 * by a search keyword and ordered by a sort type. onResume and onSelected clear the keyword and
 * reload. The keyboard's search key takes the keyword from the text box and reloads, while the
 * sort dialog re-queries at once with the chosen order. Loads run through the inherited progress
 * dialog, which also refreshes the total-count label, and a new folder is saved to the database
 * and inserted at the top of the list.
 */
package com.example.pdfmaker.fragment;

import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.SubFolderActivity;
import com.example.pdfmaker.activity.VipActivity;
import com.example.pdfmaker.adapter.DocAdapter;
import com.example.pdfmaker.base.ProgressDlg;
import com.example.pdfmaker.itemspace.SpaceItemDecoration;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.GlobalSetting;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.view.DialogFileSort;
import com.example.pdfmaker.view.DialogNewFolder;
import com.example.pdfmaker.view.ViewUtils;
import com.example.pdfmaker.vo.PdfFile;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.fragment_doc)
public class FragmentDoc extends com.example.pdfmaker.base.BaseFragment {
    @ViewInject(R.id.pdfRecyclerView)
    RecyclerView pdfRecyclerView;
    @ViewInject(R.id.img_new_folder)
    ImageView img_new_folder;
    @ViewInject(R.id.img_sort)
    ImageView img_sort;
    @ViewInject(R.id.img_check)
    ImageView img_check;
    @ViewInject(R.id.searchEditText)
    EditText searchEditText;
    @ViewInject(R.id.tv_all_doc)
    TextView tv_all_doc;
    @ViewInject(R.id.img_vip)
    ImageView img_vip;

    /**
     * The adapter holds this same list instance, so every reload clears and refills it in place
     * and then calls notifyDataSetChanged, instead of assigning a new list.
     */
    ArrayList<PdfFile> mArrayDatas = new ArrayList<>();
    DocAdapter mAdapterDoc;
    /**
     * This is the current search filter, read by both the sort callback and thread_query; it is
     * emptied on resume and on selection.
     */
    String mszKeyWord =  "";

    @Override
    public View setView(LayoutInflater inflater) {
        // The view is injected with a null parent; the layout comes from @ContentView.
        return x.view().inject(this,inflater,null);
    }

    @Override
    public void initControl(View v) {
        img_vip.setOnClickListener(view -> VipActivity.navThis(mCtx, "doc"));
        img_new_folder.setOnClickListener(view -> {
            FirebaseUtils.logEvent("DOCS_ICON_CREATEFOLDER_TAP");
            ViewUtils.showNewFolder(mCtx, new DialogNewFolder.IOnNewFolderCallback() {
                @Override
                public void onNewFolder(String szNewFolderName) {
                    PdfFile folder = new PdfFile();
                    folder.id = Utility.getGUID();
                    folder.fileName = szNewFolderName;
                    folder.createTime = new Date().getTime();
                    folder.lastModified = folder.createTime;
                    folder.length = 0L;
                    folder.fileCount = 0;
                    folder.type = "folder";
                    // The folder is saved first, then put at index 0 locally without a re-query,
                    // so it stays on top whatever the sort until the next reload.
                    DBService.getInstance().saveOrUpdate(folder);
                    mArrayDatas.add(0, folder);
                    mAdapterDoc.notifyDataSetChanged();
                    FirebaseUtils.logEvent("DOCS_CREATEFOLDER_SUCC");
                }
            });
        });
        //排序
        img_sort.setOnClickListener(view -> {
            FirebaseUtils.logEvent("DOCS_ICON_SORT_TAP");
            ViewUtils.showFileSort(mCtx, new DialogFileSort.IOnSortCallback() {
                @Override
                public void onSort(String szSortType) {
                    // Runs synchronously with the current keyword, so any active search filter is
                    // kept in the list.
                    List<PdfFile> list = DBService.getInstance().searchPdfFile(mszKeyWord,true,szSortType,"");
                    mArrayDatas.clear();
                    mArrayDatas.addAll(list);
                    mAdapterDoc.notifyDataSetChanged();
                }
            });
        });
        img_check.setOnClickListener(view -> FirebaseUtils.logEvent("DOCS_ICON_MULTISELECT_TAP"));
        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    FirebaseUtils.logEvent("DOCS_SEARCHBOX_TAP");
                }
            }
        });
        // A focus gain and a click both log the same event, so one tap can log it more than once.
        searchEditText.setOnClickListener(view -> FirebaseUtils.logEvent("DOCS_SEARCHBOX_TAP"));
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Only the keyboard's search action is consumed; returning false lets other
                // actions keep their default handling.
                if (i == EditorInfo.IME_ACTION_SEARCH) {
                    Utility.hiddenInput(mCtx, searchEditText);
                    onSearch();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void initData(View v) {
        pdfRecyclerView.setHasFixedSize(false);
        pdfRecyclerView.setLayoutManager(new LinearLayoutManager(mCtx));
        // Adds 8dp of spacing between rows, converted to pixels for this display.
        pdfRecyclerView.addItemDecoration(new SpaceItemDecoration(Utility.dip2px(mCtx, 8)));
        mAdapterDoc = new DocAdapter(mCtx, mArrayDatas, "doc", new DocAdapter.IOnItemClickedCallback() {
            @Override
            public void onItemClicked(PdfFile file) {
                SubFolderActivity.navThis(mCtx, file);
            }

            @Override
            public void onDelete(PdfFile file) {

            }
        });
        pdfRecyclerView.setAdapter(mAdapterDoc);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The icon is re-checked on each resume, so it follows the current GlobalSetting.isVip
        // value.
        setView();
        // Any typed search is discarded, and the full, unfiltered list is reloaded each time the
        // fragment resumes.
        mszKeyWord = "";
        searchEditText.setText("");
        searchEditText.clearFocus();
        thread_query("");
    }

    @Override
    public void onSelected() {
        super.onSelected();
        FirebaseUtils.logEvent(mCtx,"DOCS_DISPLAY");
        mszKeyWord = "";
        // The view fields may still be null here, so the box is reset only when injected;
        // thread_query itself returns early without a progress dialog.
        if (null != searchEditText) {
            searchEditText.setText("");
            searchEditText.clearFocus();
        }
        thread_query("");
    }

    private void setView() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) searchEditText.getLayoutParams();
        if (GlobalSetting.isVip) {//对用户显示的是否vip
            img_vip.setVisibility(View.GONE);
            // For VIP users the icon is hidden, and the 36dp right margin kept for it beside the
            // search box is removed.
            layoutParams.rightMargin = 0;
        } else {
            img_vip.setVisibility(View.VISIBLE);
            layoutParams.rightMargin = Utility.dip2px(mCtx, 36);
        }
    }


    public void onSearch(){
        // The keyword is read from the box only here, so typing alone doesn't filter, and the sort
        // callback keeps using the last submitted keyword.
        mszKeyWord = searchEditText.getText().toString();
        thread_query("");
    }


    private void thread_query(String szPdfId) {
        // Without a progress dialog no query runs, and the list keeps its old contents.
        if (mProgressDlg  ==  null) {
            return;
        }

        mProgressDlg.showDialog(new ProgressDlg.EventsInProgressDlg() {
            @Override
            public Object doInBackground(String... params) {
                // Uses the stored sort type from SpUtils, whereas the sort callback passes the
                // type chosen in the dialog.
                return DBService.getInstance().searchPdfFile(mszKeyWord, true,SpUtils.getSortType(),szPdfId);
            }

            @Override
            public void onMainExecute(Object result) {
                // A null or non-list result leaves the list unchanged, but the count label below
                // is still refreshed.
                if(result instanceof List){
                    mArrayDatas.clear();
                    List<PdfFile> list = (List<PdfFile>)result;
                    mArrayDatas.addAll(list);
                    mAdapterDoc.notifyDataSetChanged();
                }

                // The count uses the same keyword, so the label shows the filtered total, e.g.
                // label "X" with 3 matches gives "X(3)"; this query runs in the main-thread
                // callback.
                int iTotalPdfFiles = DBService.getInstance().queryPdfCount(mszKeyWord);
                tv_all_doc.setText(String.format("%s(%d)", getResources().getString(R.string.all_doc),iTotalPdfFiles));
            }
        },false);
    }

    @Override
    public String getTitle() {
        // No title is supplied for this fragment.
        return null;
    }
}
