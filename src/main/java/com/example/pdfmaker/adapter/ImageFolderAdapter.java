/*
 * Binds folder rows for a picker. Each row shows a name, an image count and a thumbnail of its
 * first image, or, for a folder tagged "fileManager", a fixed icon and an arrow in place of the
 * count. The bind stores the row position on the name view. A tap reads that position back and
 * passes it to ImportActivity.changeImageFolder, so the adapter needs that activity as its
 * context. Each folder's isSelected value picks the text colours.
 */
package com.example.pdfmaker.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.ImportActivity;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.vo.ImageFolder;

import java.io.File;
import java.util.List;

public class ImageFolderAdapter extends RecyclerView.Adapter<ImageFolderAdapter.ViewHolder> {
    private static final String TAG = ImageFolderAdapter.class.getName();

    /**
     * Public and read directly; getItemCount treats null as empty.
     */
    public List<ImageFolder> imageFolderList;
    private Context mContext;

    public ImageFolderAdapter(List<ImageFolder> list, Context context) {
        imageFolderList = list;
        this.mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.mk_adapter_grallery_folder_list, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        ImageFolder imageFolder = imageFolderList.get(i);

        viewHolder.folderNameView.setText(imageFolder.name);
        // onClick reads this tag to learn which row was tapped.
        viewHolder.folderNameView.setTag(i);
        // The tag is passed through Utility.getSafeString before being compared with
        // "fileManager".
        if ("fileManager".equals(Utility.getSafeString(imageFolder.tag))) {
            viewHolder.thumbView.setImageResource(R.mipmap.ic_folder_file_manager);
            viewHolder.img_arrow_right.setVisibility(View.VISIBLE);
            viewHolder.countView.setVisibility(View.GONE);
        } else {
            viewHolder.img_arrow_right.setVisibility(View.GONE);
            viewHolder.countView.setText("" + imageFolder.imageFileList.size());
            viewHolder.countView.setVisibility(View.VISIBLE);


            String path = null;
            if (imageFolder.imageFileList != null && imageFolder.imageFileList.size() > 0) {
                path = imageFolder.imageFileList.get(0).imagePath;
            }
            // Only the first row skips a leading "camera" entry, and only when another entry
            // follows; otherwise the first entry's path stays.
            if (i == 0 && imageFolder.imageFileList.size() > 1
                    && "camera".equals(imageFolder.imageFileList.get(0).imagePath)) {
                path = imageFolder.imageFileList.get(1).imagePath;
            }
            if (path != null) {
                // Thumbnails load at 58 by 58 pixels; with no path, a placeholder drawable is
                // shown at the same size.
                Glide.with(mContext).load(new File(path)).override(58, 58).into(viewHolder.thumbView);
            } else {
                Glide.with(mContext).load(R.drawable.mk_shape_corner1).override(58, 58)
                        .into(viewHolder.thumbView);
            }
        }

        // Both branches set both colours, so recycled rows never keep another row's highlight.
        if (imageFolder.isSelected) {
            viewHolder.folderNameView.setTextColor(mContext.getResources().getColor(R.color.theme_btn_color));
            viewHolder.countView.setTextColor(mContext.getResources().getColor(R.color.theme_btn_color));
        } else {
            viewHolder.folderNameView.setTextColor(Color.parseColor("#24324F"));
            viewHolder.countView.setTextColor(Color.parseColor("#65718A"));
        }
    }

    @Override
    public int getItemCount() {
        return imageFolderList == null ? 0 : imageFolderList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private TextView countView;
        private TextView folderNameView;
        private ImageView thumbView;
        ImageView img_arrow_right;

        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            countView = (TextView) itemView.findViewById(R.id.countView);
            folderNameView = (TextView) itemView.findViewById(R.id.folderNameView);
            thumbView = (ImageView) itemView.findViewById(R.id.thumbView);
            img_arrow_right = itemView.findViewById(R.id.img_arrow_right);
        }

        @Override
        public void onClick(View view) {
            // The cast requires mContext to be an ImportActivity; any other context throws
            // ClassCastException on tap.
            Integer position = (Integer) folderNameView.getTag();
            ((ImportActivity) mContext).changeImageFolder(position);
        }

        @Override
        public boolean onLongClick(View view) {
            // Returning true consumes the long press, so it triggers nothing further, including
            // the click.
            return true;
        }
    }
}
