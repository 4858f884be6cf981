/*
 * Shows a strip of selected image thumbnails with rounded corners, a selector overlay on the
 * checked item and a delete control on each item. Taps on a thumbnail or its delete view are
 * passed, with the item and its bind-time position, to the listener when one is set.
 * checkedPosition is the only selection state. setChecked and resetChecked change it and rebind
 * every item, so the overlay moves to the new position.
 */
package com.example.pdfmaker.adapter;

import android.content.Context;
import android.graphics.Outline;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.example.pdfmaker.R;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.vo.ImageFile;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;
import java.util.ArrayList;

public class SelectedPhotosAdapter extends RecyclerView.Adapter<SelectedPhotosAdapter.PreviewPhotoVH> {
    /**
     * -1 means nothing is checked. It can never equal an adapter position, because positions start
     * at 0.
     */
    private int checkedPosition = -1;
    private LayoutInflater inflater;
    private OnSelectedClickListener listener;
    private ArrayList<ImageFile> photos;

    public SelectedPhotosAdapter(Context context, ArrayList<ImageFile> photos, OnSelectedClickListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.photos = photos;
    }

    @Override
    public PreviewPhotoVH onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = this.inflater.inflate(R.layout.item_preview_selected_photos_easy_photos, parent, false);
        return new PreviewPhotoVH(view);
    }

    @Override
    public void onBindViewHolder(PreviewPhotoVH holder, int position) {
        final ImageFile previewPhoto = this.photos.get(position);
        // The corner radius is 5dp converted to pixels. The rectangle is taken from the view's
        // current width and height each time the outline is queried, so it follows layout changes.
        ViewOutlineProvider viewOutlineProvider = new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), Utility.dip2px(view.getContext(), 5.0f));
            }
        };
        // Without clip-to-outline the rounded outline would only shape the shadow, not the drawn
        // image.
        holder.ivPhoto.setClipToOutline(true);
        holder.ivPhoto.setOutlineProvider(viewOutlineProvider);

        Glide.with(holder.ivPhoto.getContext())
                .load(new File(previewPhoto.imagePath))
                .transition((DrawableTransitionOptions.withCrossFade())).into(holder.ivPhoto);
        // Both branches set visibility, because a recycled holder may still show the overlay from
        // an earlier position.
        if (checkedPosition == position) {
            holder.v_selector.setVisibility(View.VISIBLE);
        } else {
            holder.v_selector.setVisibility(View.GONE);
        }
        holder.ivPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // position is the value captured when this holder was bound, not read again at
                // click time.
                if (listener != null) listener.onSelectedClickPhoto(previewPhoto, position);
            }
        });
        holder.v_image_deleted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) listener.onSelectedClickDelete(previewPhoto, position);

            }
        });

    }

    @Override
    public int getItemCount() {
        return this.photos.size();
    }

    /**
     * Checking the same position again returns early and skips a full rebind. Otherwise every item
     * is rebound; for example, moving from 2 to 5 hides the overlay at 2 and shows it at 5.
     */
    public void setChecked(int checkedPosition) {
        if (this.checkedPosition == checkedPosition) {
            return;
        }
        this.checkedPosition = checkedPosition;
        notifyDataSetChanged();
    }

    /**
     * Always rebinds every item, even when nothing was checked.
     */
    public void resetChecked() {
        this.checkedPosition = -1;
        notifyDataSetChanged();
    }

    public interface OnSelectedClickListener {
        void onSelectedClickDelete(ImageFile imageFile, int position);

        void onSelectedClickPhoto(ImageFile imageFile, int position);
    }

    static class PreviewPhotoVH extends RecyclerView.ViewHolder {
        RoundedImageView ivPhoto;
        View v_selector;
        View v_image_deleted;

        public PreviewPhotoVH(View itemView) {
            super(itemView);
            this.ivPhoto = itemView.findViewById(R.id.iv_photo);
            this.v_selector = itemView.findViewById(R.id.v_selector);
            this.v_image_deleted = itemView.findViewById(R.id.v_image_deleted);
        }
    }
}
