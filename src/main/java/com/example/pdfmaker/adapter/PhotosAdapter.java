/*
 * Shows a grid of ImageFile photos for picking, with numbered, ordered selection. Selection state
 * is kept in two places that every mutator updates together: the isSelected flag on each
 * ImageFile, and mSelectedIdList, whose order gives the 1-based number drawn on each selected
 * cell. Taps, preview taps and long presses are only forwarded to OnItemClickListener; the caller
 * changes the selection through select, add, remove, selectAll or deselectAll, and each of those
 * redraws the whole grid.
 */
package com.example.pdfmaker.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.example.pdfmaker.R;
import com.example.pdfmaker.vo.ImageFile;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotosAdapter extends RecyclerView.Adapter<PhotosAdapter.PhotoViewHolder> {

    /**
     * The only view type this adapter returns.
     */
    private static final int TYPE_ALBUM_ITEMS = 2;
    private List<ImageFile> imageFileList;
    /**
     * Kept in the order items were selected; indexOfSelectImageFile uses this order to number the
     * cells.
     */
    private List<String> mSelectedIdList;   //存放已经选中的对象


    /**
     * Only stored and returned; binding does not read it.
     */
    private boolean mIsSelectMode = false;
    private OnItemClickListener listener;
    private LayoutInflater mInflater;

    /**
     * For each preselected entry, the first photo with the same imagePath is flagged selected, and
     * that imagePath is what goes into mSelectedIdList, while select, add, remove and selectAll
     * store ablumImageId values.
     */
    public PhotosAdapter(Context context, List<ImageFile> photos, List<ImageFile> selectList, OnItemClickListener listener) {
        this.listener = listener;
        mInflater = LayoutInflater.from(context);
        imageFileList = photos;
        mSelectedIdList = new ArrayList<>();
        if (selectList != null && selectList.size() > 0) {
            for (int i = 0; i < selectList.size(); i++) {
                ImageFile selectImageFile = selectList.get(i);
                String path = selectImageFile.imagePath;     //先使用path来记录
                mSelectedIdList.add(path);                   //记录
                for (ImageFile imageFile : imageFileList) {
                    if (path.equals(imageFile.imagePath)) {
                        imageFile.isSelected = true;
                        break;
                    }
                }
            }
        }

    }

    //得到所有的图片
    public List<ImageFile> getAll() {
        return imageFileList;
    }

    //得到所有的选中的id
    public List<String> getSelectionList() {
        return mSelectedIdList;
    }

    /**
     * Rebuilds the photos in selection order by looking up each stored id; ids that match no photo
     * are skipped.
     */
    public List<ImageFile> getSelectedImageList() {
        List<ImageFile> selectedList = new ArrayList<>();
        for (int i = 0; i < mSelectedIdList.size(); i++) {
            String id = mSelectedIdList.get(i);
            ImageFile imageFile = getImageFile(id);
            if (imageFile != null) {
                selectedList.add(imageFile);
            }
        }
        return selectedList;
    }

    public String getItemInfo(int position) {
        return imageFileList.get(position).ablumImageId;
    }

    //删除指定的数据
    public void remove(ImageFile imageFile) {
        // A full refresh renumbers every remaining cell, e.g. removing the second of three
        // selections makes the third show "2".
        imageFile.isSelected = false;
        mSelectedIdList.remove(imageFile.ablumImageId);   //删除掉
        notifyDataSetChanged();
    }

    //添加指定的数据
    public void add(ImageFile imageFile) {
        // Adding an already selected photo leaves the list unchanged, so no duplicate number
        // appears.
        imageFile.isSelected = true;
        String itemInfo = imageFile.ablumImageId;
        if (!mSelectedIdList.contains(itemInfo)) {
            mSelectedIdList.add(itemInfo);
        }
        notifyDataSetChanged();
    }

    //选择或者取消指定位置的数据
    public boolean select(int position, boolean isSelected) {
        // Returns false without a refresh when the photo is already in the requested state, and
        // true after a change.
        ImageFile imageInfo = imageFileList.get(position);
        if (imageInfo.isSelected == isSelected) {
            return false;
        }
        imageInfo.isSelected = isSelected;
        String id = getItemInfo(position);
        if (isSelected) {
            if (!mSelectedIdList.contains(id)) {
                mSelectedIdList.add(id);
            }
        } else {
            mSelectedIdList.remove(id);
        }
        notifyDataSetChanged();
        return true;
    }

    //取消所有的选择
    public void deselectAll() {
        mSelectedIdList.clear();
        for (ImageFile item : imageFileList) {
            item.isSelected = false;
        }
        notifyDataSetChanged();
    }

    //选中所有的数据
    public void selectAll() {
        // Ids are appended in grid order after any existing picks, so earlier selections keep
        // their lower numbers.
        for (int i = 0; i < imageFileList.size(); i++) {
            ImageFile imageInfo = imageFileList.get(i);
            imageInfo.isSelected = true;
            if (!mSelectedIdList.contains(imageInfo.ablumImageId)) {
                mSelectedIdList.add(imageInfo.ablumImageId);
            }
        }
        notifyDataSetChanged();
    }

    public boolean isSelectMode() {
        return mIsSelectMode;
    }

    public void setSelectMode(boolean isSelectMode) {
        // Changing the mode does not trigger a redraw.
        if (mIsSelectMode == isSelectMode) {
            return;
        }
        this.mIsSelectMode = isSelectMode;
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_ALBUM_ITEMS;
    }

    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PhotoViewHolder(mInflater.inflate(R.layout.item_rv_photos_easy_photos, parent, false));
    }

    @Override
    public void onBindViewHolder(PhotoViewHolder holder, int position) {
        final ImageFile imageFile = imageFileList.get(position);   //得到当前的imageFile
        Glide.with(holder.ivPhoto.getContext()).load(new File(imageFile.imagePath)).into(holder.ivPhoto);
        // A selected cell with checkOrder 0 shows the cover and its selection number; any other
        // selected cell shows only the check icon, with no number or cover.
        if (imageFile.isSelected) {    //选中了要进行下面的判断
            //当前图片已经选择
            if (imageFile.checkOrder == 0) {
                holder.coverView.setVisibility(View.VISIBLE);
                holder.countView.setVisibility(View.VISIBLE);

                //找到这个imageFile在list里面的顺序
                int index = indexOfSelectImageFile(imageFile);
                // The number is the position in the selection list plus one, so the third photo
                // picked shows "3".
                if (index != -1) {
                    holder.countView.setText(String.valueOf(index + 1));
                }

                holder.vPreview.setVisibility(View.GONE);
                holder.ivPreview.setVisibility(View.GONE);
                holder.uncheckedView.setVisibility(View.GONE);
                // uncheckedView's tag is 1 for selected cells and null for unselected ones.
                holder.uncheckedView.setTag(1);
            } else {
                //这里是重复显示
                holder.vPreview.setVisibility(View.GONE);
                holder.ivPreview.setVisibility(View.GONE);
                holder.coverView.setVisibility(View.GONE);
                holder.countView.setVisibility(View.GONE);
                holder.uncheckedView.setVisibility(View.VISIBLE);
                holder.uncheckedView.setImageResource(R.mipmap.mk_icon_pdf_create_check);
                holder.uncheckedView.setTag(1);
            }
        } else {
            //当前图片可以选择
            holder.coverView.setVisibility(View.GONE);
            holder.countView.setVisibility(View.GONE);
            holder.vPreview.setVisibility(View.VISIBLE);  //显示预览
            holder.ivPreview.setVisibility(View.VISIBLE); //显示预览

            holder.uncheckedView.setVisibility(View.VISIBLE);
            holder.uncheckedView.setTag(null);
            holder.uncheckedView.setImageResource(R.mipmap.mk_icon_import_uncheck);
        }

        // The holder is stored on the image so that the long-click listener can get it from the
        // view.
        holder.ivPhoto.setTag(holder);
        holder.ivPhoto.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final PhotoViewHolder pressedHolder = (PhotoViewHolder) v.getTag();
                // The callback runs 600 ms after the press and reads getAdapterPosition at that
                // moment, so it reflects any changes made since binding, including NO_POSITION if
                // the item is gone.
                pressedHolder.itemView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onLongClickPhoto(imageFile, pressedHolder.getAdapterPosition());
                        }
                    }
                }, 600);
                return true;
            }
        });

        //点击图片，同样交给选择回调处理
        holder.ivPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                listener.onClickPhotoSelector(imageFile, holder.getAdapterPosition());

            }
        });
        // Photo taps and selector taps both go to onClickPhotoSelector; this adapter never calls
        // onClickPhoto.
        holder.vSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                listener.onClickPhotoSelector(imageFile, holder.getAdapterPosition());
            }
        });

        //点击预览按钮，预览当前图片
        holder.vPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                listener.onClickPhotoPreview(imageFile, holder.getAdapterPosition());
            }
        });
    }

    /**
     * Plays the pressed animation once, and only when it is not already running; at the end the
     * listener resets the progress and hides the view.
     */
    private void startAnim(PhotoViewHolder holder) {
        holder.lottiePhotoPressed.setVisibility(View.VISIBLE);
        holder.lottiePhotoPressed.setRepeatCount(0);
        holder.lottiePhotoPressed.setAnimation("image_pressed_anim.json");
        if (!holder.lottiePhotoPressed.isAnimating()) {
            holder.lottiePhotoPressed.clearAnimation();
            holder.lottiePhotoPressed.addAnimatorListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    holder.lottiePhotoPressed.clearAnimation();
                    holder.lottiePhotoPressed.setProgress(0);
                    holder.lottiePhotoPressed.setVisibility(View.GONE);
                }
            });
            holder.lottiePhotoPressed.playAnimation();
        }
    }

    @Override
    public int getItemCount() {
        // A null list shows as an empty grid.
        return imageFileList != null ? imageFileList.size() : 0;
    }

    /**
     * Looks up each child view once, so binding does not search the layout again.
     */
    public static class PhotoViewHolder extends RecyclerView.ViewHolder {

        final RoundedImageView ivPhoto;//图片
        final TextView countView;      //圆圈中显示的数字
        final ImageView uncheckedView;
        final View vSelector;
        final RoundedImageView coverView;

        final View vPreview;
        final ImageView ivPreview;

        final LottieAnimationView lottiePhotoPressed;

        PhotoViewHolder(View itemView) {
            super(itemView);
            ivPhoto = itemView.findViewById(R.id.iv_photo);
            countView = itemView.findViewById(R.id.countView);
            uncheckedView = itemView.findViewById(R.id.uncheckedView);

            vSelector = itemView.findViewById(R.id.v_selector);
            coverView = itemView.findViewById(R.id.coverView);

            vPreview = itemView.findViewById(R.id.v_preview);
            ivPreview = itemView.findViewById(R.id.iv_preview);

            lottiePhotoPressed = itemView.findViewById(R.id.lottie_photo_pressed);
        }
    }

    /**
     * 点击事件回调接口
     */
    public interface OnItemClickListener {
        /**
         * Called from the preview button, which is visible only on unselected cells.
         */
        void onClickPhotoPreview(ImageFile photo, int position);

        void onClickPhotoSelector(ImageFile photo, int position);

        void onClickPhoto(ImageFile photo, int position);

        /**
         * The returned value is ignored by the delayed long-press runnable.
         */
        boolean onLongClickPhoto(ImageFile photo, int position);
    }

    //查找该图片在选中列表中的位置
    private int indexOfSelectImageFile(ImageFile imageFile) {
        // Linear scan by ablumImageId; returns -1 when the photo is not in the selection.
        for (int i = 0; i < mSelectedIdList.size(); i++) {
            String mSelectedId = mSelectedIdList.get(i);
            if (mSelectedId.equals(imageFile.ablumImageId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the first photo whose ablumImageId equals id, or null; id must be non-null because
     * equals is called on it.
     */
    private ImageFile getImageFile(String id) {
        for (ImageFile imageFile : imageFileList) {
            if (id.equals(imageFile.ablumImageId)) {
                return imageFile;
            }
        }
        return null;
    }
}
