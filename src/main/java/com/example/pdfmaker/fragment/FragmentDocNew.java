/*
 * Lists the PDF files the MediaStore knows about and lets the user search them by name, sort them,
 * open them (asking for a password when a file is encrypted), share, rename, delete, encrypt or
 * decrypt them. getDocumentData queries on a pool thread, then on the UI thread refills two lists:
 * mArrayFilesAll holds the full result and mArrayFiles the rows now shown, which FileAdapter reads
 * for every row. Search, back, sort and delete actions change these lists and then call
 * notifyDataSetChanged. The listeners set in initControl use mAdapterFile, which exists only once
 * initData has run.
 */
package com.example.pdfmaker.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.PDFViewActivity;
import com.example.pdfmaker.adapter.DocAdapter;
import com.example.pdfmaker.base.BaseFragment;
import com.example.pdfmaker.base.BaseFragmentActivity;
import com.example.pdfmaker.base.BaseNewAdapter;
import com.example.pdfmaker.service.FileService;
import com.example.pdfmaker.service.createpdf.util.PDFEncryptionUtility;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.SpUtils;
import com.example.pdfmaker.utils.ThreadPoolUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.view.BaseDialogView;
import com.example.pdfmaker.view.ViewUtils;
import com.example.pdfmaker.vo.ConstValue;
import com.example.pdfmaker.vo.FileInfo;
import com.example.pdfmaker.vo.PdfFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.fragment_doc_new)
public class FragmentDocNew extends BaseFragment {
    @ViewInject(R.id.lv_data)
    ListView lv_data;
    @ViewInject(R.id.ll_no_file_found)
    View ll_no_file_found;
    @ViewInject(R.id.et_content)
    EditText et_content;
    @ViewInject(R.id.img_clear)
    ImageView img_clear;
    @ViewInject(R.id.img_back)
    ImageView img_back;
    @ViewInject(R.id.img_sort)
    ImageView img_sort;
    @ViewInject(R.id.img_search)
    ImageView img_search;
    @ViewInject(R.id.img_no_file)
    ImageView img_no_file;
    @ViewInject(R.id.ll_title_container)
    LinearLayout ll_title_container;
    @ViewInject(R.id.ll_loading)
    LinearLayout ll_loading;
    @ViewInject(R.id.ll_search_container)
    LinearLayout ll_search_container;

    /**
     * Created in initData; every list change below ends with a call to its notifyDataSetChanged.
     */
    FileAdapter mAdapterFile;
    /**
     * Rows currently displayed: equal to mArrayFilesAll when not searching, otherwise the filtered
     * subset, possibly re-sorted.
     */
    ArrayList<FileInfo> mArrayFiles = new ArrayList<FileInfo>();
    /**
     * Full result of the last load; search and back rebuild mArrayFiles from it in load order.
     */
    ArrayList<FileInfo> mArrayFilesAll = new ArrayList<FileInfo>();
    /**
     * Filled from the pool thread in getDocumentData and not cleared there, so paths from earlier
     * loads stay in it.
     */
    List<String> mArrayExistFilePaths = new ArrayList<>();


    @Override
    public View setView(LayoutInflater inflater) {
        // The returned root already has the annotated fields bound, so initControl can use them.
        return x.view().inject(this, inflater, null);
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public void initControl(View view) {
        // Leaves search mode: restores the normal empty-state icon and the title bar, and shows
        // the full list again. The text in et_content is left as it is.
        img_back.setOnClickListener(v->{
            img_no_file.setImageResource(R.mipmap.ic_no_file_found);
            ll_title_container.setVisibility(View.VISIBLE);
            ll_search_container.setVisibility(View.INVISIBLE);
            mArrayFiles.clear();
            mArrayFiles.addAll(mArrayFilesAll);
            mAdapterFile.notifyDataSetChanged();
            Utility.hiddenInput(mCtx,et_content);
        });
        et_content.addTextChangedListener(new TextWatcher(){
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Rebuilds the shown list on every keystroke from the full list.
                mArrayFiles.clear();
                if (Utility.isNullOrEmpty(et_content.getText().toString())){
                    mArrayFiles.addAll(mArrayFilesAll);
                }else{
                    for (FileInfo fi : mArrayFilesAll){
                        // The match is a case-sensitive substring test, so "rep" matches
                        // "report.pdf" but not "Report.pdf".
                        if (fi.file.getName().contains(et_content.getText().toString())) {
                            mArrayFiles.add(fi);
                        }
                    }
                }
                // The empty view is toggled here because a filter can leave no rows even when
                // files exist.
                if (mArrayFiles.size() == 0) {
                    ll_no_file_found.setVisibility(View.VISIBLE);
                } else {
                    ll_no_file_found.setVisibility(View.GONE);
                }
                mAdapterFile.notifyDataSetChanged();
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });
        img_clear.setOnClickListener(v->{
            // Clearing the text fires onTextChanged, which restores the full list.
            et_content.setText("");
        });
        img_sort.setOnClickListener(v->{
            FirebaseUtils.logEventScanner("DOCS_SORT_TAP");
            // The menu's param is ignored; sortByType reads the sort type again from SpUtils.
            ViewUtils.showFileManagerMenu(mCtx, img_sort, new BaseDialogView.IOnClickedWithParamCallback() {
                @Override
                public void onOk(String param) {
                    sortByType();
                }
            });
        });
        img_search.setOnClickListener(v->{
            FirebaseUtils.logEventScanner("DOCS_SEATCH_TAP");
            // Swaps in the search-specific empty-state icon, which back restores.
            img_no_file.setImageResource(R.mipmap.ic_no_search_file_found);
            ll_title_container.setVisibility(View.INVISIBLE);
            ll_search_container.setVisibility(View.VISIBLE);
            et_content.requestFocus();
            Utility.showInput(mCtx,et_content);
        });
    }

    @Override
    public void initData(View view) {
        mAdapterFile = new FileAdapter(mCtx);
        lv_data.setAdapter(mAdapterFile);
        lv_data.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FirebaseUtils.logEventScanner("DOCS_FILE_TAP");
                // Indexes mArrayFiles, the list the adapter shows, so positions match while
                // filtered.
                FileInfo fileInfo = mArrayFiles.get(position);
                // isEncrypt is set in getView, so it reflects the check made when this row was
                // last bound.
                if(fileInfo.isEncrypt){
                    FileService fs=new FileService();
                    PdfFile pf=new PdfFile();
                    pf.filePath=fileInfo.file.getAbsolutePath();
                    // After a correct password the callback opens the viewer with that password;
                    // onDelete does nothing here.
                    fs.showEnterPassword2Window(mCtx, pf, 9, new DocAdapter.IOnItemClickedCallback() {
                        @Override
                        public void onItemClicked(PdfFile successfulPdf) {
                            PDFViewActivity.navThis(mCtx, null, fileInfo.file.getAbsolutePath(), successfulPdf.password);
                        }

                        @Override
                        public void onDelete(PdfFile successfulPdf) {

                        }
                    });
                }else {
                    PDFViewActivity.navThis(mCtx, null, fileInfo.file.getAbsolutePath());
                }
            }
        });
        // Starts the first load; the loading view stays visible until the UI-thread part of the
        // load hides it.
        getDocumentData();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSelected() {
        super.onSelected();
        FirebaseUtils.logEventScanner("DOCS_DISPLAY");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored.
        if(resultCode== Activity.RESULT_OK){
            if(requestCode==ConstValue.RQ_REQUEST_APP_ALL_FILE){
                // On Android 11 and later the list is reloaded only if all-files access was
                // actually granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    if (Environment.isExternalStorageManager()) {
                        getDocumentData();
                    }
                }
            }else if(requestCode==274){
                // A result carrying a filePath removes just that file; a result with no intent
                // data reloads everything.
                if(data!=null){
                    String filePath = data.getStringExtra("filePath");
                    if(!Utility.isNullOrEmpty(filePath)){
                        // Only the shown list is searched, so a file hidden by the current filter
                        // is not removed here.
                        for(int i=0;i<mArrayFiles.size();i++){
                            if(filePath.equals(mArrayFiles.get(i).file.getAbsolutePath())){
                                // remove(i) returns the removed FileInfo, which is then passed to
                                // mArrayFilesAll.remove so both lists drop it.
                                mArrayFilesAll.remove(mArrayFiles.remove(i));
                                break;
                            }
                        }
                        mAdapterFile.notifyDataSetChanged();
                    }
                }else{
                    getDocumentData();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Binds rows straight from mArrayFiles; getItem returns null, so callers read the list
     * themselves.
     */
    class FileAdapter extends BaseNewAdapter {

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
        public View getView(int position, View convertView, ViewGroup parent) {
            FileInfo fi = mArrayFiles.get(position);

            View view = convertView;
            // Reuses a recycled row when given one, otherwise builds one from item_pdf_file_list
            // through BaseNewAdapter.
            if (view == null) {
                view = getView(R.layout.item_pdf_file_list);
            }
            ImageView img_icon = view.findViewById(R.id.img_icon);
            TextView tv_file_name = view.findViewById(R.id.tv_file_name);
            TextView tv_file_path = view.findViewById(R.id.tv_file_path);
            ImageView img_check = view.findViewById(R.id.img_check);
            ImageView img_share = view.findViewById(R.id.img_share);
            ImageView img_more = view.findViewById(R.id.img_more);

            // Reset first because a recycled row may still show the locked icon of another file.
            img_icon.setImageResource(R.mipmap.ic_pdf_icon);
            // Checked again on every bind, so after encrypt or decrypt the next
            // notifyDataSetChanged updates both the icon and the flag onItemClick reads.
            fi.isEncrypt=PDFEncryptionUtility.isPDFEncrypted(fi.file.getAbsolutePath());
            if(fi.isEncrypt){
                img_icon.setImageResource(R.mipmap.ic_pdf_menu_locked);
            }
            img_share.setVisibility(View.VISIBLE);
            // The tag carries the bound FileInfo so the listener acts on this row's file even
            // after the view is recycled.
            img_share.setTag(fi);
            img_share.setOnClickListener(v -> {
                FileInfo finfo=(FileInfo)v.getTag();
                BaseFragmentActivity.showShared((Activity) mCtx,finfo.file.getAbsolutePath());
            });
            img_more.setVisibility(View.VISIBLE);
            img_more.setTag(fi);
            img_more.setOnClickListener(v -> {
                FirebaseUtils.logEventScanner("DOCS_FILE_MORE_TAP");
                final FileInfo finfo=(FileInfo)v.getTag();
                ViewUtils.showPdfMenuMore(mCtx, FragmentDocNew.this.view, null, finfo.file.getAbsolutePath(), new BaseDialogView.IOnClickedWithKVParamCallback() {
                    @Override
                    public void onOk(String key, Object value) {
                        // Removes the MediaStore entry for the path and drops the same FileInfo
                        // from both lists.
                        if ("delete".equals(key)) {
                            deleteFromSys(finfo.file.getAbsolutePath());
                            mArrayFiles.remove(finfo);
                            mArrayFilesAll.remove(finfo);
                            mAdapterFile.notifyDataSetChanged();
                        } else if ("rename".equals(key)) {
                            // value holds the new full path; the old path's MediaStore row is
                            // deleted, the new path is scanned, and the row's File is replaced in
                            // place.
                            String nPath = Utility.getSafeString(value);
                            deleteFromSys(fi.file.getAbsolutePath());
                            updateGallery(nPath);
                            fi.file=new File(nPath);
                            mAdapterFile.notifyDataSetChanged();
                        }else if ("encrypt".equals(key) || "decrypt".equals(key)) {
                            mAdapterFile.notifyDataSetChanged();
                        }
                    }
                });
            });
            tv_file_name.setText(fi.file.getName());
            tv_file_path.setText(fi.file.getAbsolutePath());
            return view;
        }

        /**
         * Returns the largest index among shown rows, or -1 when the list is empty or no index is
         * above -1; indexes 2, 5, 3 give 5.
         */
        private int getMaxChecked() {
            int index = -1;
            for (FileInfo fileInfo : mArrayFiles) {
                if (fileInfo.index > index) {
                    index = fileInfo.index;
                }
            }
            return index;
        }
    }
    /**
     * Reorders only mArrayFiles, in place; below Android 7.0 no branch sorts and the list is just
     * redrawn.
     */
    final void sortByType(){
        String sortType = SpUtils.getFileManagerSortType();
        if ("sort by date desc".equals(sortType)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mArrayFiles.sort(new Comparator<FileInfo>() {
                    @Override
                    public int compare(FileInfo o1, FileInfo o2) {
                        // Newer files come first; equal times compare equal.
                        return Long.compare(o2.file.lastModified(), o1.file.lastModified());
                    }
                });
            }
        } else if ("sort by name desc".equals(sortType)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mArrayFiles.sort(new Comparator<FileInfo>() {
                    @Override
                    public int compare(FileInfo o1, FileInfo o2) {
                        // Plain String.compareTo, so names come out ascending with uppercase
                        // before lowercase, e.g. "B.pdf" before "a.pdf".
                        return o1.file.getName().compareTo(o2.file.getName());
                    }
                });
            }
        } else if ("sort by size".equals(sortType)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mArrayFiles.sort(new Comparator<FileInfo>() {
                    @Override
                    public int compare(FileInfo o1, FileInfo o2) {
                        // Largest first: a 3 MB file precedes a 1 MB one.
                        return Long.compare(o2.file.length(), o1.file.length());
                    }
                });
            }
        }
        mAdapterFile.notifyDataSetChanged();
    }
    /**
     * Does the query on ThreadPoolUtils and touches the lists and views only on the UI thread.
     */
    public void getDocumentData() {
        ThreadPoolUtils.THREADPOOL.execute(new Runnable() {
            @Override
            public void run() {
                final ArrayList<FileInfo> loaded = new ArrayList<FileInfo>();
                String[] proj = {
                        MediaStore.Files.FileColumns._ID,
                        MediaStore.Files.FileColumns.MIME_TYPE,
                        MediaStore.Files.FileColumns.SIZE,
                        MediaStore.Files.FileColumns.DATE_MODIFIED,
                        MediaStore.Files.FileColumns.DATA};
                // Asks for the MIME type of the "pdf" extension (application/pdf) and matches
                // MediaStore rows whose MIME_TYPE equals it exactly.
                String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension("pdf");
                String selection = MediaStore.Files.FileColumns.MIME_TYPE + "=?";
                String[] selectionArgs = new String[]{mime};
                // Stays empty for an unknown sort type, leaving the order to the provider.
                String sortOrder = "";
                String sortType = SpUtils.getFileManagerSortType();
                if("sort by date desc".equals(sortType)){
                    sortOrder=MediaStore.Files.FileColumns.DATE_MODIFIED + " desc";
                }else if("sort by name desc".equals(sortType)){
                    // Sorts by DISPLAY_NAME with no direction, which SQL treats as ascending.
                    sortOrder=MediaStore.Files.FileColumns.DISPLAY_NAME + " ";
                }else if("sort by size".equals(sortType)){
                    sortOrder=MediaStore.Files.FileColumns.SIZE + " desc";
                }
                // A null projection returns every column, so the DATA column looked up below is
                // present.
                Cursor cursor = mCtx.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                        null, selection, selectionArgs, sortOrder);
                if (cursor != null) {
                    try {
                    // DATA holds the file's absolute path, from which each FileInfo's File is
                    // built.
                    int idx = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
                    while (cursor.moveToNext()) {
                        String path = cursor.getString(idx);
                        mArrayExistFilePaths.add(path);

                        FileInfo fileInfo = new FileInfo();
                        fileInfo.file = new File(path);
                        loaded.add(fileInfo);
                    }
                    } finally {
                        cursor.close();
                    }
                }
                // Both lists are replaced in one UI-thread step, so the adapter never sees a
                // half-filled list; a null cursor leaves them empty and shows the empty view.
                com.blankj.utilcode.util.ViewUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mArrayFiles.clear();
                        mArrayFilesAll.clear();
                        mArrayFiles.addAll(loaded);
                        mArrayFilesAll.addAll(loaded);
                        if (mArrayFiles.size() == 0) {
                            ll_no_file_found.setVisibility(View.VISIBLE);
                        } else {
                            ll_no_file_found.setVisibility(View.GONE);
                        }
                        mAdapterFile.notifyDataSetChanged();
                        // Hidden only after the lists are filled, including when the result is
                        // empty.
                        ll_loading.setVisibility(View.GONE);
                    }
                });
            }
        });
    }
    /**
     * Removes every external MediaStore row whose DATA column equals filePath, using getContext()
     * rather than mCtx.
     */
    final void deleteFromSys(String filePath){
        getContext().getContentResolver().delete(MediaStore.Files.getContentUri("external")
                ,MediaStore.Files.FileColumns.DATA+"=?",new String[]{filePath});
    }

    /**
     * 通知媒体
     * @param filePath 更新的媒体文件全路径
     */
    private void notifyLocalMedia(String filePath){
        // Sends the media-scanner broadcast for this single file so the system re-indexes it.
        Intent intent =new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File file=new File(filePath);
        Uri uri=Uri.fromFile(file);
        intent.setData(uri);
        mCtx.sendBroadcast(intent);
    }

    /**
     * 刷新媒体
     */
    final void updateGallery(String filePath) {
        // Asks MediaScannerConnection to index the path; the completion callback only logs.
        MediaScannerConnection.scanFile(mCtx, new String[]{filePath}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        //刷新成功
                        Log.e("TGA", "刷新成功，文件路径：" + path);
                    }
                }
        );
    }
}
