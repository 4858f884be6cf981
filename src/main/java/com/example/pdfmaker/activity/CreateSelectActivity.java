/*
 * Lets the user select pages from the list handed over in the intent and delete them, then returns
 * to PageListActivity with what is left. initData loads the list on resume, drops its last entry
 * and builds the adapter over the shared selection list. The grid's tap listener adds images to or
 * removes them from that selection, the delete button removes the selected images from the page
 * list, and the title shows the selection count. The back arrow and the back key both restart
 * PageListActivity with the current list and pdfFile and finish this screen.
 */
package com.example.pdfmaker.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.adapter.GalleryAdapter;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ViewInject;

public class CreateSelectActivity extends BaseActivity {

    @ViewInject(R.id.backView)
    private ImageView backView;

    @ViewInject(R.id.titleView)
    private TextView titleView;

    @ViewInject(R.id.delView)
    private ImageView delView;

    @ViewInject(R.id.toolbarView)
    private RelativeLayout toolbarView;

    @ViewInject(R.id.galleryView)
    private GridView galleryView;

    private List<ImageFile> imageFileList;
    /**
     * Holds the images picked for deletion; it is shared with the adapter, so it is cleared in
     * place rather than replaced.
     */
    private List<ImageFile> selectedImageList;

    private PdfFile pdfFile;
    private GalleryAdapter galleryAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mk_activity_create_select);

        initView();

    }

    @Override
    public void onResume() {
        super.onResume();

        initData();
    }

    @Override
    protected void initView() {
        super.initView();

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent();
                intent.setClass(CreateSelectActivity.this,PageListActivity.class);

                Bundle bundle = new Bundle();
                bundle.putSerializable("imageFileList",(Serializable) imageFileList);
                bundle.putSerializable("pdfFile",pdfFile);
                intent.putExtras(bundle);

                CreateSelectActivity.this.startActivity(intent);
                CreateSelectActivity.this.overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
                CreateSelectActivity.this.finish();
            }
        });

        delView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Collects the page entries that are in the selection, then removes them in one
                // removeAll call, which drops every equal entry from the page list.
                List<ImageFile> temList = new ArrayList<>();

                for (int i = 0;i<imageFileList.size();i++){

                    if (selectedImageList.contains(imageFileList.get(i))){

                        temList.add(imageFileList.get(i));
                    }
                }

                imageFileList.removeAll(temList);

                galleryAdapter.notifyDataSetChanged();

                // The selection is emptied after the delete so the count resets to zero and
                // deleted images do not stay selected.
                selectedImageList.clear();
                refreshCount();

            }
        });


        galleryView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position,
                                    long l) {

                RoundedImageView thumbView = (RoundedImageView)view.findViewById(R.id.thumbView);
                ImageView uncheckedView = (ImageView)view.findViewById(R.id.uncheckedView);

                TextView countView = (TextView)view.findViewById(R.id.countView);

                ImageFile imageFile = imageFileList.get(position);

                // A null tag on the check icon counts as unselected: the image is added and the
                // icon switches to the checked picture; any tag means it is removed and the icon
                // reverts.
                if (uncheckedView.getTag() == null){

                    selectedImageList.add(imageFile);

                    uncheckedView.setImageResource(R.mipmap.mk_icon_pdf_create_check);

                    galleryAdapter.notifyDataSetChanged();

                }else{

                    selectedImageList.remove(imageFile);

                    uncheckedView.setImageResource(R.mipmap.mk_icon_import_uncheck);

                    galleryAdapter.notifyDataSetChanged();

                }

                refreshCount();
            }
        });

        // Created here, before onResume runs initData, which clears it and passes it to the
        // adapter.
        selectedImageList = new ArrayList<>();
    }

    @Override
    protected void initData() {

        List<ImageFile> tmpList = (List<ImageFile> )getIntent().getSerializableExtra("imageFileList");
        PdfFile tmpPdfFile = (PdfFile)getIntent().getSerializableExtra("pdfFile");

        // Returns early when the extra is absent; since the extra is removed at the end, every
        // resume after the first lands here and keeps the current list, selection and adapter.
        if (tmpList == null){
            return;
        }
        pdfFile = tmpPdfFile;

        // The last entry of the incoming list is dropped before display, so an incoming list of 5
        // shows 4 images.
        if (tmpList != null && tmpList.size() > 0){
            tmpList.remove(tmpList.size()-1);
        }

        imageFileList = tmpList;

        selectedImageList.clear();

        galleryAdapter = new GalleryAdapter(this,imageFileList,selectedImageList);
        galleryView.setAdapter(galleryAdapter);

        refreshCount();

        getIntent().removeExtra("imageFileList");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter exists only if initData received a list, so it is checked before its
        // receiver is unregistered.
        if (galleryAdapter != null) {
            galleryAdapter.unregisterReceiver();
        }
    }

    private void refreshCount(){

        String titleBase = getResources().getString(R.string.select_count);

        // The count is passed as a string argument to the select_count format, e.g. 3 selected
        // images pass "3".
        String title = String.format(titleBase,""+selectedImageList.size());

        titleView.setText(title);

    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Handles the back key on release the same way as the back arrow, and returns true to
        // consume the event.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP){

            Intent intent = new Intent();
            intent.setClass(CreateSelectActivity.this,PageListActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("imageFileList",(Serializable) imageFileList);
            bundle.putSerializable("pdfFile",pdfFile);
            intent.putExtras(bundle);

            CreateSelectActivity.this.startActivity(intent);
            CreateSelectActivity.this.overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
            CreateSelectActivity.this.finish();

            return true;
        }

        return super.onKeyUp(keyCode, event);
    }
}
