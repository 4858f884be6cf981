/*
 * Binds a list of image files to full-screen preview pages in a RecyclerView. Glide loads each
 * file at full resolution into a zoomable PhotoView. Taps on the PhotoView or on the
 * SubsamplingScaleImageView go to the listener's onClickBigPhoto, and zoom changes from either
 * view go to onPhotoScaleChanged. The adapter keeps the caller's list by reference, so positions
 * and the item count always come from that list.
 */
package com.example.pdfmaker.adapter;

import android.content.Context;
import android.graphics.PointF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.Target;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.example.pdfmaker.R;
import com.example.pdfmaker.vo.ImageFile;
import com.github.chrisbanes.photoview.OnScaleChangedListener;
import com.github.chrisbanes.photoview.PhotoView;

import java.io.File;
import java.util.ArrayList;

public class PreviewPhotosAdapter extends RecyclerView.Adapter<PreviewPhotosAdapter.PreviewPhotosViewHolder> {
    private LayoutInflater inflater;
    private OnClickListener listener;
    /**
     * Indexed directly by adapter position in onBindViewHolder, and its size is the item count.
     */
    private ArrayList<ImageFile> photos;

    public PreviewPhotosAdapter(Context context, ArrayList<ImageFile> photos, OnClickListener listener) {
        this.photos = photos;
        inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    @Override
    public PreviewPhotosViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_preview_photo_easy_photos, parent, false);
        return new PreviewPhotosViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PreviewPhotosViewHolder holder, int position) {
        ImageFile photo = photos.get(position);
        // Set on every bind so a recycled holder always shows the PhotoView. The long-photo view
        // gets listeners here but no image.
        holder.ivPhotoView.setVisibility(View.VISIBLE);
        Glide.with(holder.ivPhotoView.getContext())
                .load(new File(photo.imagePath))
                .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                .transition((DrawableTransitionOptions.withCrossFade())).into(holder.ivPhotoView);

        // Both views send taps to the same callback, so the caller cannot tell which view was
        // tapped.
        holder.ivLongPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onClickBigPhoto();
            }
        });
        holder.ivPhotoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onClickBigPhoto();
            }
        });
        // Only scale changes are passed on. Pan moves reported through onCenterChanged are
        // ignored.
        holder.ivLongPhoto.setOnStateChangedListener(new SubsamplingScaleImageView.OnStateChangedListener() {
            @Override
            public void onScaleChanged(float newScale, int origin) {
                listener.onPhotoScaleChanged();
            }

            @Override
            public void onCenterChanged(PointF newCenter, int origin) {

            }
        });
        // reset zoom level
        holder.ivPhotoView.setScale(1.0f);

        holder.ivPhotoView.setOnScaleChangeListener(new OnScaleChangedListener() {
            @Override
            public void onScaleChange(float scaleFactor, float focusX, float focusY) {
                listener.onPhotoScaleChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return photos.size();
    }

    /**
     * Looks up the item's views once, so binds reuse them instead of searching the layout each
     * time.
     */
    static class PreviewPhotosViewHolder extends RecyclerView.ViewHolder {
        public SubsamplingScaleImageView ivLongPhoto;
        public PhotoView ivPhotoView;
        public ImageView ivPlay;

        PreviewPhotosViewHolder(View itemView) {
            super(itemView);
            this.ivLongPhoto = itemView.findViewById(R.id.iv_long_photo);
            this.ivPhotoView = itemView.findViewById(R.id.iv_photo_view);
            this.ivPlay = itemView.findViewById(R.id.iv_play);
        }
    }

    /**
     * Implemented by the screen hosting the pager. Both methods take no arguments, so the caller
     * must track the current page itself.
     */
    public interface OnClickListener {
        void onClickBigPhoto();

        void onPhotoScaleChanged();
    }
}
