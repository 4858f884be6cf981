/*
 * Lets the user pick and reorder page images, then saves the picked ones as a new PDF record with
 * its own copies of the image files. navThis packs the image list, origin and file name into the
 * intent; onBaseCreate reads them back, initData marks every image unselected and binds the
 * adapter, and initControl wires taps, drag, select-all and extract. All handlers mutate the
 * shared mArrayImageFiles that the adapter displays, and refreshTitle keeps the selected count and
 * the extract button in step with it. Extract runs in the background under the progress dialog,
 * then opens PageListActivity with the images reloaded from the database.
 */
package com.example.pdfmaker.activity.tools;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.FileUtils;
import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.PageListActivity;
import com.example.pdfmaker.adapter.GalleryConfirmAdapter;
import com.example.pdfmaker.base.BaseFragmentActivity;
import com.example.pdfmaker.base.ProgressDlg;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.view.DragGridView;
import com.example.pdfmaker.vo.ConstValue;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_pdf_extract_selected)
public class PdfExtractSelectedActivity extends BaseFragmentActivity {

    @ViewInject(R.id.tv_title)
    TextView tv_title;
    @ViewInject(R.id.galleryView)
    DragGridView galleryView;
    @ViewInject(R.id.ll_checked_all)
    LinearLayout ll_checked_all;
    @ViewInject(R.id.img_checked)
    ImageView img_checked;
    @ViewInject(R.id.tv_extract)
    TextView tv_extract;

    GalleryConfirmAdapter galleryAdapter;
    List<ImageFile> mArrayImageFiles;
    String mszFrom;
    String mszFileName;
    Drawable mDrawableChecked, mDrawableUnChecked;

    /**
     * The extra keys "arrayImages", "from" and "fileName" must match the ones read back in
     * onBaseCreate.
     */
    public static void navThis(Context context, String from, String fileName, ArrayList<ImageFile> arrayImageFiles) {
        Intent intent = new Intent();
        intent.setClass(context, PdfExtractSelectedActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("arrayImages", arrayImageFiles);
        bundle.putString("from", from);
        bundle.putString("fileName", fileName);

        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Override
    public void onBaseCreate() {
        mArrayImageFiles = (List<ImageFile>) getIntent().getSerializableExtra("arrayImages");
        mszFrom = getIntent().getStringExtra("from");
        mszFileName = mIntent.getStringExtra("fileName");

        // A missing list becomes empty, so the loops in initData, refreshTitle and the save step
        // run without a null check.
        if (mArrayImageFiles == null) mArrayImageFiles = new ArrayList<>();
    }

    @Override
    public void initControl() {
        tv_title.setText(R.string.tools_pdf_extracting);

        // isChecked: 2 = selected, 1 = not selected
        galleryView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FirebaseUtils.logEvent("FILEEXTRACT_PICTURE_TAP");
                ImageFile imageFile = mArrayImageFiles.get(position);
                // Any value other than 2, including 0, turns into selected, so a tap always
                // toggles between the two states.
                if (imageFile.isChecked == 2) imageFile.isChecked = 1;
                else imageFile.isChecked = 2;

                refreshTitle();
                galleryAdapter.notifyDataSetChanged();
            }
        });

        galleryView.setOnItemChangeListener(new DragGridView.OnItemChangeListener() {

            @Override
            public void onChange(int from, int to) {
                FirebaseUtils.logEvent("FILEEXTRACT_PICTURE_DRAG");
                // Moves the item at from to position to by adjacent swaps, shifting the items
                // between them one step. For example, from=1, to=3 on [A,B,C,D] swaps (1,2) then
                // (2,3), giving [A,C,D,B]; set(to) stores the moved item at its target.
                ImageFile imageFile = mArrayImageFiles.get(from);
                if (from < to) {
                    for (int i = from; i < to; i++) {
                        Collections.swap(mArrayImageFiles, i, i + 1);
                    }
                } else if (from > to) {
                    for (int i = from; i > to; i--) {
                        Collections.swap(mArrayImageFiles, i, i - 1);
                    }
                }
                mArrayImageFiles.set(to, imageFile);

                galleryAdapter.notifyDataSetChanged();
            }
        });

        ll_checked_all.setOnClickListener(view -> {
            FirebaseUtils.logEvent("FILEEXTRACT_SELECTALL_TAP");
            int isChecked;
            // The current select-all state comes from comparing the shown drawable by reference,
            // so img_checked must only ever hold the two cached drawables set in initData.
            if (img_checked.getDrawable() == mDrawableUnChecked) {
                isChecked = 2;
                img_checked.setImageDrawable(mDrawableChecked);
            } else {
                isChecked = 1;
                img_checked.setImageDrawable(mDrawableUnChecked);
            }

            for (ImageFile imageFile : mArrayImageFiles) imageFile.isChecked = isChecked;

            refreshTitle();
            galleryAdapter.notifyDataSetChanged();
        });
        tv_extract.setOnClickListener(view -> {
            FirebaseUtils.logEvent("FILEEXTRACT_GENERATEDOCUMENT_TAP");
            thread_saveNew();
        });
    }

    @Override
    public void initData() {
        mDrawableChecked = getDrawableByRsid(R.mipmap.ic_checked);
        mDrawableUnChecked = getDrawableByRsid(R.mipmap.ic_un_checked);

        img_checked.setImageDrawable(mDrawableUnChecked);
        // Every image starts unselected, so the first refreshTitle shows 0 and leaves extract
        // disabled.
        for (ImageFile imageFile : mArrayImageFiles) imageFile.isChecked = 1;

        galleryAdapter = new GalleryConfirmAdapter(this, mArrayImageFiles, true);
        galleryView.setAdapter(galleryAdapter);

        refreshTitle();
    }

    /**
     * Counts images with isChecked == 2, shows the count in the title, and enables extract only
     * when at least one image is selected.
     */
    private void refreshTitle() {
        int count = 0;
        for (ImageFile imageFile : mArrayImageFiles) {
            if (imageFile.isChecked == 2) count += 1;
        }

        if (count > 0) {
            tv_extract.setEnabled(true);
            tv_extract.setBackgroundResource(R.drawable.shape_button_background);
        } else {
            tv_extract.setEnabled(false);
            tv_extract.setBackgroundResource(R.drawable.shape_button_background_disable);
        }
        tv_title.setText(String.format("%d %s", count, getResources().getString(R.string.selected)));
    }


    private void thread_saveNew() {
        mProgressDlg.showDialog(new ProgressDlg.EventsInProgressDlg() {
            @Override
            public Object doInBackground(String... params) {
                String fileName = "";
                ArrayList<ImageFile> arrayTmp = new ArrayList<>();

                long length = 0;
                // Selected images are collected in their current on-screen order, which reflects
                // any drags, and their file sizes are summed into the PDF length.
                for (ImageFile imageFile : mArrayImageFiles) {
                    if (imageFile.isChecked == 2) {
                        arrayTmp.add(imageFile);
                        length += FileUtils.getFileLength(imageFile.imagePath);
                    }
                }

                PdfFile pdfFile = PdfFile.newInstance();
                // The name is made unique against stored names. With base "Doc" taken and "Doc(2)"
                // taken, the loop settles on "Doc(3)". If every suffix below MAX_FILE_FOLDER_NUM
                // is taken, the last one tried is kept.
                fileName = pdfFile.fileName.replace(".pdf", "");
                if (DBService.getInstance().queryExistFileName(fileName, false)) {
                    for (int j = 2; j < ConstValue.MAX_FILE_FOLDER_NUM; j++) {
                        fileName = pdfFile.fileName.replace(".pdf", "") + "(" + j + ")";
                        if (DBService.getInstance().queryExistFileName(fileName, false)) continue;
                        else break;
                    }
                }
                pdfFile.fileName = fileName;

                pdfFile.pageNum = arrayTmp.size();
                pdfFile.length = length;
                // Pages are written only if the PDF record was saved, and each page uses the
                // pdfFile.id read after that save.
                if (DBService.getInstance().saveOrUpdate(pdfFile)) {
                    for (ImageFile imageFile : arrayTmp) {
                        // Clears the source page's id and selection state, and links the image to
                        // the new PDF instead of its old one.
                        imageFile.id = 0;
                        imageFile.pdfId = pdfFile.id;
                        imageFile.isChecked = 0;
                        imageFile.szCurrentImagePath = "";

                        // The copy's name is the source directory plus a current-date string plus
                        // the source extension, so the new PDF owns a separate file from the one
                        // it was extracted from.
                        String szNewFileName = FileUtils.getDirName(imageFile.imagePath) + Utility.getStrDateByCurrentDate()
                                + "." + FileUtils.getFileExtension(imageFile.imagePath);
                        FileUtils.copy(imageFile.imagePath, szNewFileName);

                        imageFile.imagePath = szNewFileName;
                        DBService.getInstance().save(imageFile);
                    }
                }

                // The PdfFile is returned whether or not the save succeeded. onMainExecute
                // receives it on the main thread.
                return pdfFile;
            }

            @Override
            public void onMainExecute(Object result) {
                PdfFile pdfFile = (PdfFile) result;
                // Pages are reloaded from the database by the new id rather than reusing arrayTmp,
                // then passed on with the original origin and file name.
                List<ImageFile> imageFileList = DBService.getInstance().getImageFileLists(pdfFile.id);
                PageListActivity.navThis(mCtx, mszFrom, pdfFile, (ArrayList<ImageFile>) imageFileList, mszFileName);
            }
        });
    }
}
