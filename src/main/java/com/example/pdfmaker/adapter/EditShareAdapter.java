/*
 * Shows a list of ImageFile pages as share-preview rows, each in a CropImageView with the crop
 * overlay turned off. The watermark-removal tip appears only on the first page and only for
 * non-VIP users; VIP users see no watermark controls. A page's in-memory bitmapAntiTheft is shown
 * when present, otherwise the image file is loaded asynchronously.
 */
package com.example.pdfmaker.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.base.BaseNewAdapter;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.GlobalSetting;
import com.example.pdfmaker.utils.PackageConfigUtils;
import com.example.pdfmaker.vo.ImageFile;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.util.ArrayList;

public class EditShareAdapter extends BaseNewAdapter {

    /**
     * Held by reference; getCount and getView require it to be non-null.
     */
    ArrayList<ImageFile> mArrayDatas;

    public EditShareAdapter(Context context, ArrayList<ImageFile> filesUrl) {
        mArrayDatas = filesUrl;
        this.setInflater(context);
    }


    @Override
    public int getCount() {
        return mArrayDatas.size();
    }

    @Override
    public Object getItem(int i) {
        return mArrayDatas.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are positions, so they change whenever pages are inserted or removed.
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ImageFile mImageFile = mArrayDatas.get(position);

        if (null == view) {
            view = this.getView(R.layout.item_pdf_preview);
        }

        CropImageView cropImageView = (CropImageView) view.findViewById(R.id.img_preview);
        cropImageView.setShowCropOverlay(false);

        final LinearLayout ll_vip_container = view.findViewById(R.id.ll_vip_container);
        // This tap and the remove-watermark icon tap both only log the same analytics event.
        ll_vip_container.setOnClickListener((View v) -> {
            FirebaseUtils.logEvent("EDITSHARE_WATERMARKER_DELETEICON_TAP");
        });

        RelativeLayout rl_remove_tips = view.findViewById(R.id.rl_remove_tips);
        // Set visible first because a reused row may have it hidden; the VIP and position checks
        // below hide it again.
        rl_remove_tips.setVisibility(View.VISIBLE);

        ImageView img_remove_watermark = (ImageView) view.findViewById(R.id.img_remove_watermark);
        img_remove_watermark.setOnClickListener(v -> {
            FirebaseUtils.logEvent("EDITSHARE_WATERMARKER_DELETEICON_TAP");
        });

        TextView tv_watermark = (TextView) view.findViewById(R.id.tv_watermark);
        PackageConfigUtils.isPackageMaker();
        // VIP hides the watermark icon, its text and that text's parent container, along with the
        // tip.
        if (GlobalSetting.isVip ) {
            img_remove_watermark.setVisibility(View.GONE);
            tv_watermark.setVisibility(View.GONE);
            ((View) tv_watermark.getParent()).setVisibility(View.GONE);
            rl_remove_tips.setVisibility(View.GONE);
        }


        // Only position 0 keeps the tip, so it appears once per list.
        if (position>0){
            rl_remove_tips.setVisibility(View.GONE);
        }

        final Bitmap bitmapAntiTheft = mImageFile.bitmapAntiTheft;
        // The prepared bitmap is used directly; otherwise the cropper decodes viewImagePath off
        // the main thread.
        if (bitmapAntiTheft != null) {
            cropImageView.setImageBitmap(bitmapAntiTheft);

        } else {
            cropImageView.setImageUriAsync(Uri.fromFile(new File(mImageFile.getViewImagePath())));
        }

        return view;
    }
}
