/*
 * Binds a page list in which each photo cell shows a 1-based number and a thumbnail, while
 * "camera" and add-mark entries show icon tiles. Each entry's isChecked value sets its look: above
 * zero is check mode, and 2 marks the entry as chosen. getCount can hide the final entry unless
 * the full count is forced. getView resets every varying property on each bind because cells are
 * recycled.
 */
package com.example.pdfmaker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.example.pdfmaker.R;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.vo.ImageFile;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;
import java.util.List;

public class GalleryConfirmAdapter extends BaseAdapter {

    private final Context mContext;
    private LayoutInflater mInflater;
    private List<ImageFile> imageFileList;
    /**
     * When false, getCount may leave out the last entry.
     */
    private boolean mIsShowFullCount;

    /**
     * Defaults to not forcing the full count.
     */
    public GalleryConfirmAdapter(Context context, List<ImageFile> list) {
        this(context, list, false);
    }

    public GalleryConfirmAdapter(Context context, List<ImageFile> list, boolean isShowFullCount) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        this.imageFileList = list;
        mIsShowFullCount = isShowFullCount;
    }


    @Override
    public int getCount() {

        // Gives the full size when forced, when the list is empty, or when the first entry's
        // isChecked is 0 or less, and one fewer otherwise, so the last entry is never bound.
        // Example: 5 entries, first isChecked 1, flag false gives 4, so positions 0 to 3 are
        // shown.
        if (mIsShowFullCount || imageFileList.size() <= 0 || imageFileList.get(0).isChecked <= 0) {
            return imageFileList.size();
        }

        return imageFileList.size() - 1;
    }

    @Override
    public Object getItem(int position) {
        return imageFileList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id.
        return position;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final ImageFile imageFile = imageFileList.get(i);
        ViewHolder holder = null;
        // Child views are looked up once per inflated cell and kept in its tag for reuse.
        if (view == null) {
            holder = new ViewHolder();
            view = mInflater.inflate(R.layout.item_gallery_confirm, viewGroup, false);
            holder.ll_container = (LinearLayout) view.findViewById(R.id.ll_container);
            holder.photoView = (RelativeLayout) view.findViewById(R.id.photoView);
            holder.thumbView = (RoundedImageView) view.findViewById(R.id.thumbView);
            holder.uncheckedView = (ImageView) view.findViewById(R.id.uncheckedView);
            holder.countView = (TextView) view.findViewById(R.id.countView);
            holder.cameraView = (RelativeLayout) view.findViewById(R.id.cameraView);
            holder.cameraImageView = (ImageView) view.findViewById(R.id.cameraImageView);
            holder.tv_edit = view.findViewById(R.id.tv_edit);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Set before branching, so icon tiles carry their entry in the tag too.
        holder.ll_container.setTag(imageFile);
        if ("camera".equals(imageFile.imagePath)) {
            holder.photoView.setVisibility(View.GONE);
            holder.cameraView.setVisibility(View.VISIBLE);
            holder.cameraImageView.setImageResource(R.mipmap.mk_icon_import_camera);
        } else if (imageFile.isAddMark()) {
            holder.photoView.setVisibility(View.GONE);
            holder.cameraView.setVisibility(View.VISIBLE);
            holder.cameraImageView.setImageResource(R.mipmap.ic_add_new_page_icon);
        } else {
            holder.photoView.setVisibility(View.VISIBLE);
            holder.cameraView.setVisibility(View.GONE);

            holder.uncheckedView.setVisibility(View.GONE);
            // The number follows list position: index 0 shows 1.
            holder.countView.setText("" + (i + 1));
            int padding = 0;

            // The thumbnail is cleared when the file does not exist.
            File file = new File(imageFile.getViewImagePath());
            if (file.exists()) {
                // In check mode Glide caches normally; otherwise memory and disk caches are
                // skipped, so each bind reads the file again.
                if (imageFile.isChecked > 0) {
                    Glide.with(mContext).load(file).centerCrop().into(holder.thumbView);
                } else {
                    Glide.with(mContext).load(file).centerCrop().skipMemoryCache(true) .diskCacheStrategy(DiskCacheStrategy.NONE).into(holder.thumbView);
                }
            } else {
                Glide.with(mContext).clear(holder.thumbView);
            }

            // Resets to the default look first, since a recycled cell may still carry another
            // entry's checked icon, border, number background or hidden edit label.
            holder.uncheckedView.setImageResource(R.mipmap.mk_icon_import_uncheck);
            holder.ll_container.setBackgroundResource(0);
            holder.countView.setBackgroundResource(R.drawable.shape_pagelist_number);
            holder.tv_edit.setVisibility(View.VISIBLE);
            // Any value above 0 shows the indicator and hides edit; only 2 adds the checked icon,
            // border, highlighted number and a 1 dp inset.
            if (imageFile.isChecked > 0) {
                holder.uncheckedView.setVisibility(View.VISIBLE);
                holder.tv_edit.setVisibility(View.INVISIBLE);
                if(imageFile.isChecked == 2){
                    holder.uncheckedView.setImageResource(R.mipmap.ic_checked);
                    holder.ll_container.setBackgroundResource(R.drawable.shape_page_list_item_border);
                    holder.countView.setBackgroundResource(R.drawable.shape_pagelist_number_select);
                    padding = Utility.dip2px(mContext, 1);
                }
            }

            // All four margins take padding, which stays 0 unless isChecked is 2, and
            // requestLayout applies the changed params.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.thumbView.getLayoutParams();
            layoutParams.leftMargin = padding;
            layoutParams.bottomMargin = padding;
            layoutParams.rightMargin = padding;
            layoutParams.topMargin = padding;
            holder.thumbView.requestLayout();
        }
        return view;
    }

    class ViewHolder {
        LinearLayout ll_container;
        RelativeLayout photoView;
        RoundedImageView thumbView;
        ImageView uncheckedView;
        TextView countView;
        ImageView addImageView;
        RelativeLayout cameraView;
        ImageView cameraImageView;
        TextView tv_edit;
    }

}
