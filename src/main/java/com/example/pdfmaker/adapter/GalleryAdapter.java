/*
 * Backs a selectable image grid in which each photo cell shows a thumbnail and a checked or
 * unchecked mark, while entries whose imagePath is "camera" or "add" render as icon tiles.
 * Selection is held as an ordered list of ids. add, remove, the constructor and broadcasts
 * received from inside the app all update that list, and getSelectedImageList turns the ids back
 * into items. Which cells look checked and what number they show comes from a separate
 * caller-supplied list. The receiver registered in the constructor stays registered until
 * unregisterReceiver runs. Taps on a cell's preview icon go to the optional callback.
 */
package com.example.pdfmaker.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.example.pdfmaker.R;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.vo.ImageFile;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GalleryAdapter extends BaseAdapter {

    private final Context mContext;
    private LayoutInflater mInflater;
    /**
     * Grid contents in display order; getItem, getView and the preview callback all index into it.
     */
    private List<ImageFile> imageFileList;
    /**
     * Selected ids in the order they were added, each at most once; only getSelectedImageList
     * reads it.
     */
    private List<String> mSelectedIdList;
    /**
     * Caller's list, read only by indexOfSelectImageFile to decide checked state and badge number;
     * add and remove never change it.
     */
    private List<ImageFile> selectedImageList;
    /**
     * Optional; preview taps do nothing while it is null.
     */
    IOnPreviewCallback mOnPreviewCallback;

    public void setOnPreviewCallback(IOnPreviewCallback callback) {
        mOnPreviewCallback = callback;
    }

    public List<ImageFile> getAll() {
        return imageFileList;
    }

    public List<ImageFile> getSelectedImageList() {
        // Resolves each stored id against imageFileList in selection order and drops ids with no
        // matching item, so the result can be shorter than mSelectedIdList.
        List<ImageFile> list = new ArrayList<>();
        for (int i = 0; i < mSelectedIdList.size(); i++) {
            ImageFile imageFile = getImageFile(mSelectedIdList.get(i));
            if (imageFile != null) {
                list.add(imageFile);
            }
        }
        return list;
    }

    /**
     * Linear search returning the first item whose ablumImageId equals id, or null when
     * Utility.isNullOrEmpty rejects the id or nothing matches.
     */
    private ImageFile getImageFile(String id) {
        if (Utility.isNullOrEmpty(id)) {
            return null;
        }

        for (ImageFile imageFile : imageFileList) {
            if (id.equals(imageFile.ablumImageId)) {
                return imageFile;
            }
        }

        return null;
    }

    public void clearSelectedList() {
        // Only the ids are cleared; isSelected flags on items keep their values.
        mSelectedIdList.clear();
    }

    public void remove(ImageFile imageFile) {
        // Removing an id that is not stored leaves the list unchanged; the flag is still cleared
        // on the given object.
        imageFile.isSelected = false;
        mSelectedIdList.remove(imageFile.ablumImageId);
    }

    public void add(ImageFile imageFile) {
        imageFile.isSelected = true;
        // The contains check keeps each id unique, so adding an item twice does not move it in the
        // selection order.
        if (!mSelectedIdList.contains(imageFile.ablumImageId)) {
            mSelectedIdList.add(imageFile.ablumImageId);
        }
    }

    /**
     * Seeds the id list from each selected item's ablumImageId and flags the first item in list with
     * its imagePath. list must be non-null whenever selectList is non-empty.
     */
    public GalleryAdapter(Context context, List<ImageFile> list, List<ImageFile> selectList) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        this.imageFileList = list;
        this.selectedImageList = selectList;
        mSelectedIdList = new ArrayList<>();
        if (selectList != null && selectList.size() > 0) {
            // Each selected entry adds its id and flags the first grid item with an equal
            // imagePath: the match is by path, while the stored key is the id.
            for (int i = 0; i < selectList.size(); i++) {
                String selectedPath = selectList.get(i).imagePath;
                mSelectedIdList.add(selectList.get(i).ablumImageId);
                for (ImageFile imageFile : list) {
                    if (selectedPath.equals(imageFile.imagePath)) {
                        imageFile.isSelected = true;
                        break;
                    }
                }
            }
        }
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out; the registration holds
        // mContext until unregisterReceiver is called.
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_DELETE_IMAGEFILE");
        filter.addAction("ACTION_ADD_IMAGEFILE");
        ContextCompat.registerReceiver(context, mBroadcastRecv, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Unregisters the receiver that the constructor registered. The screen that made the adapter
     * calls this when it replaces the adapter or is destroyed.
     */
    public void unregisterReceiver() {
        // Android throws IllegalArgumentException if the receiver is no longer registered, so this
        // must run once per adapter.
        mContext.unregisterReceiver(mBroadcastRecv);
    }

    @Override
    public int getCount() {
        return imageFileList != null ? imageFileList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return imageFileList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across list changes.
        return position;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final ImageFile imageFile = imageFileList.get(i);
        ViewHolder holder = null;
        // Child views are looked up once per inflated cell and kept in its tag; recycled cells
        // reuse that holder.
        if (view == null) {
            holder = new ViewHolder();
            view = mInflater.inflate(R.layout.mk_adapter_gallery, viewGroup, false);
            holder.photoView = view.findViewById(R.id.photoView);
            holder.thumbView = view.findViewById(R.id.thumbView);
            holder.coverView = view.findViewById(R.id.coverView);
            holder.uncheckedView = view.findViewById(R.id.uncheckedView);
            holder.countView = view.findViewById(R.id.countView);
            holder.cameraView = view.findViewById(R.id.cameraView);
            holder.cameraImageView = view.findViewById(R.id.cameraImageView);
            // Keeps the layout's own camera drawable so that a recycled cell which last showed the
            // add icon can be switched back.
            holder.cameraDrawable = holder.cameraImageView.getDrawable();
            holder.img_preview = view.findViewById(R.id.img_preview);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.img_preview.setVisibility(View.VISIBLE);
        // The position is stored on the view and read back at tap time, and the listener is
        // replaced on every bind, so a recycled cell reports its current item.
        holder.img_preview.setTag(i);
        holder.img_preview.setOnClickListener(view1 -> {
            if (mOnPreviewCallback != null) {
                int position = Utility.getSafeInt32(view1.getTag());
                mOnPreviewCallback.onPreviewCallback(position, imageFileList.get(position));
            }
        });


        DisplayMetrics metrics  = mContext.getResources().getDisplayMetrics();
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.photoView.getLayoutParams();
        // Cell height is a third of the screen width minus twice 8 dp; on a 1080-pixel-wide screen
        // where 8 dp is 24 px, that is 360 - 48 = 312 px.
        layoutParams.height = metrics.widthPixels/3 - Utility.dip2px(mContext, 8) * 2;

        if ("camera".equals(imageFile.imagePath)) {
            holder.photoView.setVisibility(View.GONE);
            holder.cameraView.setVisibility(View.VISIBLE);
            holder.cameraImageView.setImageDrawable(holder.cameraDrawable);
            layoutParams = (LinearLayout.LayoutParams) holder.cameraView.getLayoutParams();
            layoutParams.height = metrics.widthPixels/3 - Utility.dip2px(mContext, 8) * 2;
        } else if ("add".equals(imageFile.imagePath)) {
            holder.photoView.setVisibility(View.GONE);
            holder.cameraView.setVisibility(View.VISIBLE);
            // The add tile is given no height here and keeps whatever its cameraView params
            // already hold.
            holder.cameraImageView.setImageResource(R.mipmap.mk_icon_pdf_create_add);
        } else {
            holder.photoView.setVisibility(View.VISIBLE);
            holder.cameraView.setVisibility(View.GONE);
            File file = new File(imageFile.imagePath);
            // Glide loads the file sized to 520 by 520 pixels rather than at full resolution.
            Glide.with(mContext).load(file).override(520, 520).into(holder.thumbView);
            holder.coverView.setTag(imageFile);

            // Checked state is found by path in selectedImageList, not from mSelectedIdList or
            // isSelected, so add and remove alone do not change what is drawn.
            int index = indexOfSelectImageFile(imageFile);
            if (index != -1) {
                if (imageFile.checkOrder == 0) {
                    holder.coverView.setVisibility(View.VISIBLE);
                    holder.countView.setVisibility(View.VISIBLE);
                    // The badge is 1-based: the third entry of selectedImageList shows 3.
                    holder.countView.setText("" + (index + 1));
                    holder.uncheckedView.setVisibility(View.GONE);
                    // A tag of 1 marks a selected cell; the unselected branch resets it to null so
                    // recycled cells don't keep it.
                    holder.uncheckedView.setTag(1);
                } else {
                    holder.coverView.setVisibility(View.GONE);
                    holder.countView.setVisibility(View.GONE);
                    holder.uncheckedView.setVisibility(View.VISIBLE);
                    holder.uncheckedView.setImageResource(R.mipmap.mk_icon_pdf_create_check);
                    holder.uncheckedView.setTag(1);
                }
            } else {
                holder.coverView.setVisibility(View.GONE);
                holder.countView.setVisibility(View.GONE);
                holder.uncheckedView.setVisibility(View.VISIBLE);
                holder.uncheckedView.setTag(null);
                holder.uncheckedView.setImageResource(R.mipmap.mk_icon_import_uncheck);
            }
        }
        return view;
    }

    /**
     * Returns the index of the first entry whose imagePath equals the item's, or -1 when none
     * does.
     */
    private int indexOfSelectImageFile(ImageFile imageFile) {
        for (int i = 0; i < selectedImageList.size(); ++i) {
            ImageFile file = selectedImageList.get(i);
            if (file.imagePath.equals(imageFile.imagePath)) {
                return i;
            }
        }
        return -1;
    }

    BroadcastReceiver mBroadcastRecv = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast carries a serialized ImageFile under "imageFile", and the action
            // picks remove or add. Neither path calls notifyDataSetChanged, so visible cells
            // change only when next bound.
            if ("ACTION_DELETE_IMAGEFILE".equals(intent.getAction())) {
                ImageFile imageFile = (ImageFile) intent.getSerializableExtra("imageFile");
                GalleryAdapter.this.remove(imageFile);
            } else if ("ACTION_ADD_IMAGEFILE".equals(intent.getAction())) {
                ImageFile imageFile = (ImageFile) intent.getSerializableExtra("imageFile");
                GalleryAdapter.this.add(imageFile);
            }
        }
    };

    class ViewHolder {
        RelativeLayout photoView;
        RoundedImageView thumbView;
        RoundedImageView coverView;
        ImageView uncheckedView;
        TextView countView;
        ImageView addImageView;
        RelativeLayout cameraView;
        ImageView cameraImageView;
        Drawable cameraDrawable;
        ImageView img_preview;
    }

    /**
     * Receives the tapped position and the item at that position in imageFileList.
     */
    public interface IOnPreviewCallback{
        void onPreviewCallback(int position,ImageFile imageFile);
    }
}
