/*
 * Shows the images passed in the launch bundle as a draggable grid. The user can toggle each
 * image, reorder images by dragging, or flip all of them from one header checkbox. navThis packs
 * the list, source tag, PDF and file name into the intent, and onBaseCreate reads them back. The
 * click, drag and select-all handlers change the same mArrayImageFiles list and then redraw the
 * grid. Leaving the screen hands the reordered list to PageListActivity.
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

import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.PageListActivity;
import com.example.pdfmaker.adapter.GalleryConfirmAdapter;
import com.example.pdfmaker.base.BaseFragmentActivity;
import com.example.pdfmaker.view.DragGridView;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * PDF多图提取页面
 */
@ContentView(R.layout.activity_image_file_adjustment)
public class ImageFileAdjustmentActivity extends BaseFragmentActivity {

    @ViewInject(R.id.galleryView)
    DragGridView galleryView;

    @ViewInject(R.id.tv_title)
    TextView tv_title;
    @ViewInject(R.id.img_checked)
    ImageView img_checked;

    @ViewInject(R.id.tv_extract)
    TextView tv_extract;
    @ViewInject(R.id.ll_checked_all)
    LinearLayout ll_checked_all;

    /**
     * Both icons are loaded once in initData. The select-all handler compares img_checked's
     * current drawable with mDrawableUnChecked by reference, so these same instances must be the
     * ones set on the view.
     */
    Drawable mDrawableChecked;
    Drawable mDrawableUnChecked;

    /**
     * Each item's isChecked is 2 when selected, which is the only value refreshTitle counts, and 1
     * when not. It is reset to 0 before returning to PageListActivity.
     */
    List<ImageFile> mArrayImageFiles;
    String mszFrom;
    String mszFileName;
    PdfFile mPdfFile;
    GalleryConfirmAdapter galleryAdapter;

    /**
     * The image list must be an ArrayList because it travels as a Serializable extra. onBaseCreate
     * reads the four values back under the same keys.
     */
    public static void navThis(Context context, String from, String szFileName, PdfFile pdfFile, ArrayList<ImageFile> arrayImageFiles){
        Intent intent = new Intent();
        intent.setClass(context, ImageFileAdjustmentActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("arrayImages", arrayImageFiles);
        bundle.putString("from", from);
        bundle.putSerializable("pdfFile", pdfFile);
        bundle.putString("fileName", szFileName);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Override
    public void onBaseCreate() {
        // This is an unchecked cast, so the extra must be the list navThis stored under
        // "arrayImages".
        mArrayImageFiles = (List< ImageFile >) getIntent().getSerializableExtra("arrayImages");
        mszFrom = getIntent().getStringExtra("from");
        mszFileName = mIntent.getStringExtra("fileName");
        mPdfFile = (PdfFile) mIntent.getSerializableExtra("pdfFile");
    }

    @Override
    public void initControl() {
        tv_title.setText(R.string.tools_pdf_extracting);
        galleryView.setDrag(true);
        galleryView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView< ? > parent, View view, int position, long id) {
                ImageFile imgFile = mArrayImageFiles.get(position);
                // A tap toggles between 2 and 1. Any other value, such as 0, becomes 2 on the
                // first tap.
                if(imgFile.isChecked == 2)
                    imgFile.isChecked = 1;
                else
                    imgFile.isChecked = 2;

                refreshTitle();
                galleryAdapter.notifyDataSetChanged();
            }
        });

        galleryView.setOnItemChangeListener(new DragGridView.OnItemChangeListener() {
            @Override
            public void onChange(int from, int to) {
                // Moves the dragged item one slot at a time, so the items in between each shift by
                // one. For example, from 1 to 3 swaps (1,2) then (2,3): the item lands at 3 and
                // the old items 2 and 3 end up at 1 and 2.
                ImageFile imgFile = mArrayImageFiles.get(from);
                if (from < to) {
                    for (int i = from; i < to; i++)
                        Collections.swap(mArrayImageFiles, i, i + 1);
                } else if (from > to) {
                    for (int i = from; i > to; i--)
                        Collections.swap(mArrayImageFiles, i, i - 1);
                }
                mArrayImageFiles.set(to, imgFile);
                galleryAdapter.notifyDataSetChanged();
            }
        });

        ll_checked_all.setOnClickListener(v -> {
            int isChecked = 1;
            // The header icon holds the toggle state. If it shows unchecked, every image becomes 2
            // and the icon flips; otherwise every image becomes 1.
            if(img_checked.getDrawable() == mDrawableUnChecked) {
                isChecked = 2;
                img_checked.setImageDrawable(mDrawableChecked);
            } else
                img_checked.setImageDrawable(mDrawableUnChecked);

            for(ImageFile imgFile: mArrayImageFiles)
                imgFile.isChecked = isChecked;
            refreshTitle();
            galleryAdapter.notifyDataSetChanged();
        });
    }

    @Override
    public void initData() {
        mDrawableChecked = getDrawableByRsid(R.mipmap.ic_checked);
        mDrawableUnChecked = getDrawableByRsid(R.mipmap.ic_un_checked);
        img_checked.setImageDrawable(mDrawableUnChecked);

        // Every image starts at 1 whatever value it arrived with, matching the unchecked header
        // icon set just above.
        for(ImageFile imgFile: mArrayImageFiles) {
            imgFile.isChecked = 1;
        }

       galleryAdapter = new GalleryConfirmAdapter(ImageFileAdjustmentActivity.this, mArrayImageFiles, true);
       galleryView.setAdapter(galleryAdapter);
       refreshTitle();
    }

    @Override
    public void onBackClick(View view) {
        // Clears all flags to 0, then passes the list in its current dragged order back to
        // PageListActivity before the base class handles the back action.
        for(ImageFile imgFile: mArrayImageFiles) {
            imgFile.isChecked = 0;
        }
        PageListActivity.navThis(mCtx,"", mPdfFile, (ArrayList< ImageFile >) mArrayImageFiles, mszFileName);
        super.onBackClick(view);
    }

    @Override
    public void onBackPressed() {
        // The system back key takes the same path, so both exits reset the flags and open
        // PageListActivity.
        onBackClick(null);
    }

    /**
     * Counts the items whose flag is 2 and shows the count before the selected label. It runs
     * after every selection change.
     */
    private void refreshTitle(){
        int nCount = 0;
        for(ImageFile imgFile: mArrayImageFiles) {
            if(imgFile.isChecked == 2)
                nCount ++;
        }
        tv_title.setText(String.format("%d %s", nCount, getResources().getString(R.string.selected)));
    }
}
