/*
 * Shows a document's pages in a draggable grid so the user can reorder them and toggle each page's
 * isChecked flag, then returns the list to the caller. The caller starts it for a result, passing
 * the PdfFile and the image list as extras. The list is read once on the first resume and edited
 * in place by the tap and drag listeners. It is sent back with RESULT_OK under "arrayImages" when
 * the back arrow or system back is used.
 */
package com.example.pdfmaker.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.adapter.GalleryConfirmAdapter;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.view.DragGridView;
import com.example.pdfmaker.vo.ConstValue;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.xutils.view.annotation.ViewInject;

public class CreateOrderActivity extends BaseActivity {

    @ViewInject(R.id.backView)
    private ImageView backView;

    @ViewInject(R.id.titleView)
    private TextView titleView;

    @ViewInject(R.id.toolbarView)
    private RelativeLayout toolbarView;

    @ViewInject(R.id.galleryView)
    private DragGridView galleryView;

    private List<ImageFile> imageFileList;
    private PdfFile pdfFile;

    private GalleryConfirmAdapter galleryAdapter;

    /**
     * Starts the screen through startActivityForResult with request code ConstValue.RQ_SORT, so
     * context must be an Activity or the cast fails.
     */
    public static void navThis(Context context,PdfFile pdfFile,List<ImageFile> imageFileList){
        Intent intent = new Intent(context,CreateOrderActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("pdfFile",pdfFile);
        bundle.putSerializable("arrayImages",(Serializable)imageFileList);
        intent.putExtras(bundle);
        ((Activity)context).startActivityForResult(intent,ConstValue.RQ_SORT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is set before initView, which attaches listeners to its views.
        setContentView(R.layout.mk_activity_create_order);

        initView();

    }


    @Override
    public void onResume() {
        super.onResume();

        // Loads the list from the intent only on the first resume, so later resumes keep the
        // user's order and isChecked flags and the existing adapter.
        if (galleryAdapter == null) {
            initData();
        }
    }

    @Override
    protected void initView() {
        super.initView();


        FirebaseUtils.logEventScanner("PAGELISTSORT_DISPLAY");

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseUtils.logEventScanner("PAGELISTSORT_EXIT_TAP");

                // Returns the current, possibly reordered list so the caller can pick up the
                // edits; the result is RESULT_OK even when nothing changed.
                Intent intent = new Intent();
                intent.putExtra("arrayImages",(Serializable)imageFileList);
                setResult(RESULT_OK,intent);
                CreateOrderActivity.this.finish();
            }
        });

        galleryView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i,
                                    long l) {

                FirebaseUtils.logEventScanner("PAGELISTSORT_IMAGE_TAP");


                ImageFile imageFile = imageFileList.get(i);

                // Tapping flips the page's isChecked between 2 and 1; any value other than 2
                // becomes 2.
                if (imageFile.isChecked == 2){

                    imageFile.isChecked = 1;

                }else{

                    imageFile.isChecked = 2;

                }

                galleryAdapter.notifyDataSetChanged();

            }
        });

        galleryView.setDrag(true);
        galleryView.setOnItemChangeListener(new DragGridView.OnItemChangeListener() {
            @Override
            public void onChange(int from, int to) {

                FirebaseUtils.logEventScanner("PAGELISTSORT_IMAGE_DRAG");

                // Move the item at "from" to "to", shifting the items in between
                ImageFile temp = imageFileList.get(from);
                if (from < to) {
                    //当前位置向后移动
                    for (int i = from; i < to; i++) {
                        // 循环实现当前位置与下一个位置的数据交互
                        Collections.swap(imageFileList, i, i + 1);
                    }
                } else if (from > to) {
                    for (int i = from; i > to; i--) {
                        Collections.swap(imageFileList, i, i - 1);
                    }
                }

                imageFileList.set(to, temp);
                galleryAdapter.notifyDataSetChanged();
            }
        });

    }

    @Override
    protected void initData() {

        // The adapter is built over this same list object, so the listeners' in-place edits show
        // after notifyDataSetChanged.
        imageFileList = (List<ImageFile> )getIntent().getSerializableExtra("arrayImages");
        pdfFile = (PdfFile)getIntent().getSerializableExtra("pdfFile");

        // Every page starts with isChecked set to 1, replacing whatever value came in the extras.
        for (ImageFile imageFile : imageFileList) {
            imageFile.isChecked = 1;
        }

        galleryAdapter = new GalleryConfirmAdapter(this,imageFileList,true);
        galleryView.setAdapter(galleryAdapter);

    }

    @Override
    public void onBackPressed() {

        // Routes system back through the back arrow's handler so both exits log the event and set
        // the result.
        backView.performClick();
    }

}
