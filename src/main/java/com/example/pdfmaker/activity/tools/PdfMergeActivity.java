/*
 * Collects a list of saved documents, lets the user reorder them by long-press drag or remove
 * them, and merges all their pages into one new document record. Files arrive from the launch
 * intent in onBaseCreate or from the picker result in onActivityResult, which puts them at the
 * front. After each change to mArrayDatas, refreshView updates the counts, tips and button states.
 * The merge button chooses one of two jobs by the delete-origin toggle: thread_createNewPdf copies
 * every page image and leaves the sources alone, while thread_notKeep moves the existing pages to
 * the new record and deletes the sources. On success both open PageListActivity with the new
 * record and its pages.
 */
package com.example.pdfmaker.activity.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.FileUtils;
import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.PageListActivity;
import com.example.pdfmaker.adapter.DocAdapter;
import com.example.pdfmaker.base.BaseFragmentActivity;
import com.example.pdfmaker.base.ProgressDlg;
import com.example.pdfmaker.itemspace.SpaceItemDecoration;
import com.example.pdfmaker.recyclehelper.MyItemTouchCallback;
import com.example.pdfmaker.recyclehelper.OnRecyclerItemClickListener;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.vo.ConstValue;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_pdf_merge)
public class PdfMergeActivity extends BaseFragmentActivity {

    @ViewInject(R.id.ll_add_file)
    LinearLayout ll_add_file;
    @ViewInject(R.id.tv_select_files)
    TextView tv_select_files;
    @ViewInject(R.id.tv_longpress_tip)
    TextView tv_longpress_tip;
    @ViewInject(R.id.tv_unselect)
    TextView tv_unselect;
    @ViewInject(R.id.ll_no_files)
    LinearLayout ll_no_files;
    @ViewInject(R.id.pdfRecyclerView)
    RecyclerView pdfRecyclerView;
    @ViewInject(R.id.img_check)
    ImageView img_check;
    @ViewInject(R.id.ll_merge)
    LinearLayout ll_merge;
    @ViewInject(R.id.ll_delete_origin_file)
    LinearLayout ll_delete_origin_file;

    /**
     * Compared by reference with img_check.getDrawable() to read the delete-origin toggle, so
     * img_check must only ever be given one of these two instances.
     */
    Drawable drawableChecked, drawableUnChecked;
    /**
     * Ordered source documents. Both merge jobs walk this list front to back, so its order becomes
     * the page order of the merged document.
     */
    ArrayList<PdfFile> mArrayDatas = new ArrayList<>();
    DocAdapter mAdapterDoc;
    /**
     * Fixed to "pdfMerge"; nothing in this class reassigns it.
     */
    String mszFrom = "pdfMerge";
    /**
     * Written into the checked field of every listed item. The unselect button flips it between 4
     * and 3, and refreshView resets it to 4 when the list empties.
     */
    int nCheckedValue = 4;

    /**
     * The context is cast to Activity, so it must be one.
     */
    public static void navThis(Context context){
        Intent intent = new Intent(context, PdfMergeActivity.class);
        ((Activity)context).startActivity(intent);
    }

    /**
     * The list travels as a Serializable extra and is read back in onBaseCreate.
     */
    public static void navThis(Context context, ArrayList<PdfFile> arrayPdfFiles){
        Intent intent = new Intent(context, PdfMergeActivity.class);
        intent.putExtra("arrayPdfFiles", arrayPdfFiles);
        ((Activity)context).startActivity(intent);
    }

    @Override
    public void onBaseCreate() {
        ArrayList<PdfFile> arrayPdfFiles = (ArrayList<PdfFile>)mIntent.getSerializableExtra("arrayPdfFiles");
        // Null when the screen is opened through the overload without a list.
        if(arrayPdfFiles != null){
            for(PdfFile pdfFile : arrayPdfFiles){
                // Incoming files take the current mode value, which is 4 at creation, so they
                // match items added later.
                pdfFile.checked = nCheckedValue;
            }
            mArrayDatas.addAll(arrayPdfFiles);
        }
    }

    @Override
    public void initControl() {
        setStatusTitle(R.string.merge_pdf);
        drawableChecked = getDrawableByRsid(R.mipmap.ic_circle_checked);
        drawableUnChecked = getDrawableByRsid(R.mipmap.ic_circle_uncheck);

        // Starts unchecked, so by default merging keeps the original documents.
        img_check.setImageDrawable(drawableUnChecked);

        ll_add_file.setOnClickListener(v->{
            PdfDocManagerSelectActivity.navThis(mCtx, "pdfMerge");
        });

        ll_delete_origin_file.setOnClickListener(v->{
            // The image itself is the only state of this option; a click swaps it to the other
            // drawable instance.
            if(img_check.getDrawable() == drawableUnChecked){
                img_check.setImageDrawable(drawableChecked);
            }else{
                img_check.setImageDrawable(drawableUnChecked);
            }
        });

        tv_unselect.setOnClickListener(v->{
            // The mode is read from the button's own text. While it shows "unselect", a click
            // switches every item to 3 and relabels it "confirm"; any other text switches back to
            // 4.
            if(tv_unselect.getText().equals(getResources().getString(R.string.unselect))){
                nCheckedValue = 3;
                tv_unselect.setText(R.string.confirm);
            }else{
                nCheckedValue = 4;
                tv_unselect.setText(R.string.unselect);
            }

            // Every item is rewritten and the whole list redrawn. Items added later get
            // nCheckedValue where they are added.
            for(PdfFile pdfFile : mArrayDatas){
                pdfFile.checked = nCheckedValue;
            }
            mAdapterDoc.notifyDataSetChanged();
        });

        ll_merge.setOnClickListener(v->{
            // Unchecked keeps the sources and copies their pages; checked moves the pages and
            // deletes the sources.
            if(img_check.getDrawable() == drawableUnChecked){
                thread_createNewPdf();
            }else{
                thread_notKeep();
            }
        });
    }

    @Override
    public void initData() {
        pdfRecyclerView.setHasFixedSize(false);
        pdfRecyclerView.setLayoutManager(new LinearLayoutManager(mCtx));
        pdfRecyclerView.addItemDecoration(new SpaceItemDecoration(Utility.dip2px(mCtx, 8)));

        // mArrayDatas is handed to the adapter and, through it, to the drag callback.
        mAdapterDoc = new DocAdapter(mCtx, mArrayDatas, "", new DocAdapter.IOnItemClickedCallback() {

            @Override
            public void onItemClicked(PdfFile pdfFile) {
                if("pdfMerge".equals(mszFrom)) {
                    for (PdfFile one : mArrayDatas) {
                    }
                }
            }

            @Override
            public void onDelete(PdfFile pdfFile) {
                // The item is removed from the backing list first. refreshView then updates counts
                // and buttons, resetting the mode if this was the last item, before the adapter
                // redraws.
                mArrayDatas.remove(pdfFile);
                refreshView();
                mAdapterDoc.notifyDataSetChanged();
            }
        });
        pdfRecyclerView.setAdapter(mAdapterDoc);
        // Drags go through MyItemTouchCallback and are started by hand from the long-press
        // listener below.
        ItemTouchHelper.Callback callback = new MyItemTouchCallback(mAdapterDoc);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(pdfRecyclerView);
        pdfRecyclerView.addOnItemTouchListener(new OnRecyclerItemClickListener(pdfRecyclerView) {
            @Override
            public void onLongClick(RecyclerView.ViewHolder vh) {
                // dragging is only allowed while not in delete mode
                if(nCheckedValue == 4) {
                    itemTouchHelper.startDrag(vh);
                }
            }
        });

        // Sets the starting state. With fewer than two files, merge and the delete-origin option
        // stay disabled.
        refreshView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if(resultCode == RESULT_OK){
            if(requestCode == ConstValue.RQ_SELECT_DOC_FILE){
                if(intent != null){
                    ArrayList<PdfFile> arrayPdfFiles = (ArrayList<PdfFile>)intent.getSerializableExtra("arrayPdfFiles");
                    // New picks take the current mode value and are inserted at index 0, so their
                    // pages come first in the merged result.
                    for(PdfFile one : arrayPdfFiles){
                        one.checked = nCheckedValue;
                    }
                    mArrayDatas.addAll(0, arrayPdfFiles);
                    mAdapterDoc.notifyDataSetChanged();
                }
                // Runs even when the intent was null, keeping labels in step with the list.
                refreshView();
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Derives all label and button states from the list size. 0 shows the empty placeholder and
     * resets the mode to 4. 1 shows the list but keeps merge disabled. 2 or more enables merge,
     * the delete-origin option and the unselect button.
     */
    private void refreshView(){
        if(mArrayDatas.size() > 0){
            ll_no_files.setVisibility(View.GONE);
            tv_longpress_tip.setVisibility(View.VISIBLE);

            // For example, with 3 files this gives the select_file text followed by "(3)".
            tv_select_files.setText(String.format("%s(%d)", getResources().getString(R.string.select_file), mArrayDatas.size()));
        }else {
            tv_longpress_tip.setVisibility(View.INVISIBLE);
            ll_no_files.setVisibility(View.VISIBLE);
            tv_select_files.setText(R.string.select_file);
            tv_unselect.setVisibility(View.GONE);
            tv_unselect.setText(R.string.unselect);
            nCheckedValue = 4;
        }

        if(mArrayDatas.size() > 1){
            tv_unselect.setVisibility(View.VISIBLE);
            ll_merge.setEnabled(true);
            ll_merge.setBackground(getDrawableByRsid(R.drawable.selector_blue));
            ll_delete_origin_file.setEnabled(true);
            ll_delete_origin_file.setAlpha(1.0f);
        }else {
            // Hides the unselect button only when it is not showing "confirm", so the user can
            // still leave that mode with one file left. An empty list resets the text first, so
            // with 0 files it is always hidden.
            if(!getResources().getString(R.string.confirm).equals(tv_unselect.getText())){
                tv_unselect.setVisibility(View.GONE);
            }
            ll_merge.setEnabled(false);
            ll_merge.setBackground(getDrawableByRsid(R.drawable.shape_button_background_disable));
            ll_delete_origin_file.setEnabled(false);
            ll_delete_origin_file.setAlpha(0.4f);
        }
    }

    /**
     * Gathers every page of every listed document in list order and totals their file sizes. It
     * then builds a record with a fresh GUID and default name, and copies each page image to a new
     * file saved as a row under that record. doInBackground returns {save result, new record,
     * pages} for onMainExecute.
     */
    private void thread_createNewPdf() {
        ProgressDlg.EventsInProgressDlg eventsInProgressDlg = new ProgressDlg.EventsInProgressDlg() {
            @Override
            public Object doInBackground(String... ss) {
                ArrayList<ImageFile> arrayImageFiles = new ArrayList<>();

                // Sum of the source image sizes, measured before copying; stored as the new
                // record's length.
                long length = 0;
                for(PdfFile one : mArrayDatas){
                    List<ImageFile> imageLists = DBService.getInstance().getImageFileLists(one.id);

                    for(ImageFile imageFile : imageLists){
                        length += FileUtils.getFileLength(imageFile.imagePath);
                    }
                    arrayImageFiles.addAll(imageLists);
                }

                PdfFile tmpPdfFile = new PdfFile();
                tmpPdfFile.id = Utility.getGUID();
                tmpPdfFile.fileName = PdfFile.getDefaultFileName();
                tmpPdfFile.filePath = "";
                tmpPdfFile.lastModified = new Date().getTime();
                tmpPdfFile.length = length;
                // The page count is the total across all sources; for example, documents with 2
                // and 3 pages give 5.
                tmpPdfFile.pageNum = arrayImageFiles.size();

                // the original documents are kept, so every page is copied into a new image record
                for(ImageFile one : arrayImageFiles){
                    one.id = 0;
                    one.pdfId = tmpPdfFile.id;
                    one.filterType = -1;
                    // Filter, temp and crop data are cleared, so each copy carries only the raw
                    // image path.
                    one.imageFilterPath = "";
                    one.imageTmpPath = "";
                    one.cropRealPoints = null;

                    // The copy is placed in the source image's folder, named with
                    // Utility.getStrDateByCurrentDate() plus the original file extension.
                    String copyFilePath = FileUtils.getDirName(one.imagePath) + File.separator + Utility.getStrDateByCurrentDate() + "." + FileUtils.getFileExtension(one.imagePath);
                    FileUtils.copy(one.imagePath, copyFilePath);
                    one.imagePath = copyFilePath;

                    // Each page row is saved before the document record.
                    DBService.getInstance().saveOrUpdate(one);
                }

                if(arrayImageFiles.size() > 0){
                    // The thumbnail comes from the first page of the first listed document; it is
                    // left unset when there are no pages.
                    tmpPdfFile.thumbPath = arrayImageFiles.get(0).getViewImagePath();
                }

                // Index 0 holds the document save result, read back through
                // Utility.getSafeBoolean.
                return new Object[]{ DBService.getInstance().saveOrUpdate(tmpPdfFile), tmpPdfFile, arrayImageFiles };
            }

            @Override
            public void onMainExecute(Object obj) {
                // Unpacked by position, so the order must match the array built in doInBackground.
                boolean bSuccess = Utility.getSafeBoolean(((Object[])obj)[0]);
                PdfFile pdfFile = (PdfFile) ((Object[])obj)[1];
                ArrayList<ImageFile> arrayImageFiles = (ArrayList<ImageFile>) ((Object[])obj)[2];

                if(Utility.getSafeBoolean(bSuccess)) {
                    Utility.toastMakeSuccess(mCtx, mCtx.getResources().getString(R.string.opera_success));

                    PageListActivity.navThis(mCtx, "pdfMerge", pdfFile, arrayImageFiles);
                }else {
                    Utility.toastMakeSuccess(mCtx, mCtx.getResources().getString(R.string.opera_fail));
                }
            }
        };
        ProgressDlg progressDlg = new ProgressDlg(mCtx);
        progressDlg.showDialog(eventsInProgressDlg);
    }

    /**
     * Gathers pages and builds the record the same way as thread_createNewPdf but copies no image
     * files. Existing page rows are reused, and the source documents are removed with
     * DBService.deletePdfFile. onMainExecute handles the result as in the copying job.
     */
    private void thread_notKeep() {
        ProgressDlg.EventsInProgressDlg eventsInProgressDlg = new ProgressDlg.EventsInProgressDlg() {
            @Override
            public Object doInBackground(String... ss) {
                ArrayList<ImageFile> arrayImageFiles = new ArrayList<>();

                long length = 0;
                for(PdfFile one : mArrayDatas){
                    List<ImageFile> imageLists = DBService.getInstance().getImageFileLists(one.id);

                    for(ImageFile imageFile : imageLists){
                        length += FileUtils.getFileLength(imageFile.imagePath);
                    }
                    arrayImageFiles.addAll(imageLists);
                }

                PdfFile tmpPdfFile = new PdfFile();
                tmpPdfFile.id = Utility.getGUID();
                tmpPdfFile.filePath = "";
                tmpPdfFile.fileName = PdfFile.getDefaultFileName();
                tmpPdfFile.lastModified = new Date().getTime();
                tmpPdfFile.length = length;
                tmpPdfFile.pageNum = arrayImageFiles.size();

                if(arrayImageFiles.size() > 0){
                    tmpPdfFile.thumbPath = arrayImageFiles.get(0).getViewImagePath();
                }

                // The new document is saved first, and pages are only repointed to it and the
                // source documents deleted if that save succeeds.
                boolean bSuccess = DBService.getInstance().saveOrUpdate(tmpPdfFile);

                if(bSuccess) {
                    for (ImageFile one : arrayImageFiles) {
                        // Only pdfId changes; each page keeps its id, image paths and filter
                        // settings.
                        one.pdfId = tmpPdfFile.id;
                        DBService.getInstance().saveOrUpdate(one);
                    }
                    // Deletes every document still in the list, which are exactly the ones whose
                    // pages were just gathered.
                    for (PdfFile one : mArrayDatas) {
                        DBService.getInstance().deletePdfFile(one.id);
                    }
                }

                return new Object[]{ bSuccess, tmpPdfFile, arrayImageFiles };
            }

            @Override
            public void onMainExecute(Object obj) {
                boolean bSuccess = Utility.getSafeBoolean(((Object[])obj)[0]);
                PdfFile pdfFile = (PdfFile) ((Object[])obj)[1];
                ArrayList<ImageFile> arrayImageFiles = (ArrayList<ImageFile>) ((Object[])obj)[2];

                if(Utility.getSafeBoolean(bSuccess)){
                    Utility.toastMakeSuccess(mCtx, mCtx.getResources().getString(R.string.opera_success));

                    PageListActivity.navThis(mCtx, "pdfMerge", pdfFile, arrayImageFiles);
                }else {
                    Utility.toastMakeSuccess(mCtx, mCtx.getResources().getString(R.string.opera_fail));
                }
            }
        };
        ProgressDlg progressDlg = new ProgressDlg(mCtx);
        progressDlg.showDialog(eventsInProgressDlg);
    }
}
