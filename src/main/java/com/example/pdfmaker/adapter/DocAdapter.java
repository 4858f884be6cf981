/*
 * Shows a list of PdfFile entries as RecyclerView rows of three kinds (folder, device-files entry,
 * document) and routes taps by the mode string given at construction. Binding reads each item's
 * checked code for selection, delete and drag display, its password for the lock display, and
 * loads thumbnails through Glide. Document taps pass through password dialogs where needed, then
 * reach onPdfItemClicked, which either opens a tool screen with the pages loaded from DBService
 * or, in merge mode, toggles selection. The item list is shared with the caller and changed in
 * place by drag moves, folder deletes, long clicks and merge selection.
 */
package com.example.pdfmaker.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.PageListActivity;
import com.example.pdfmaker.activity.edit.EditShareActivity;
import com.example.pdfmaker.activity.tools.AntiWatermarkActivity;
import com.example.pdfmaker.activity.tools.ImageFileAdjustmentActivity;
import com.example.pdfmaker.activity.tools.PdfExtractSelectedActivity;
import com.example.pdfmaker.activity.tools.PdfFileListActivity;
import com.example.pdfmaker.activity.tools.PdfLongImageViewerActivity;
import com.example.pdfmaker.common.StringUtil;
import com.example.pdfmaker.recyclehelper.MyItemTouchCallback;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.service.FileService;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.view.BaseDialogView;
import com.example.pdfmaker.view.PopupFolderMoreMenu;
import com.example.pdfmaker.view.ViewUtils;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class DocAdapter extends RecyclerView.Adapter<DocAdapter.ViewHolder> implements MyItemTouchCallback.ItemTouchAdapter {
    private final static String TAG = PdfListAdapter.class.getName();
    /**
     * Stored by reference from the constructor, so moves, removals and checked changes made here
     * are seen by whoever else holds this list.
     */
    public List<PdfFile> pdfFileList;
    private Context mContext;
    /**
     * Mode string fixed for the adapter's lifetime. It is compared against "doc", "docSort",
     * "pdfToLongImage", "pdfPassword", "pdfUnlock", "pdfMerge", "pdfExtract", "pdfAntiWatermark",
     * "pdfAdjustment" and "importFiles" to choose visible controls and tap targets.
     */
    private String mszFrom;
    private IOnItemClickCallbackWithNothing mOnItemClickedCallbackWithNothing;

    /**
     * onItemClicked receives folder taps, merge selection changes and finished password or unlock
     * flows. onDelete receives taps on a row's remove icon.
     */
    public interface IOnItemClickedCallback {
        void onItemClicked(PdfFile pdfFile);

        void onDelete(PdfFile pdfFile);
    }

    /**
     * Moves the item at src to target by adjacent swaps, shifting the items between by one.
     * Example: src=1, target=3 on [A,B,C,D] swaps (1,2) then (2,3), giving [A,C,D,B].
     */
    @Override
    public void onMove(int src, int target) {
        //交换pos
        if (src < target) {
            for (int i = src; i < target; i++) {
                Collections.swap(this.pdfFileList, i, i + 1);
            }
        } else {
            for (int i = src; i > target; i--) {
                Collections.swap(this.pdfFileList, i, i - 1);
            }
        }
        // A single move notification matches the list change above, letting the RecyclerView
        // animate the row instead of redrawing all rows.
        notifyItemMoved(src, target);
    }

    @Override
    public void onSwiped(int position) {
    }

    /**
     * Called on every row tap before any item or mode handling, with no item passed.
     */
    public interface IOnItemClickCallbackWithNothing {
        void onItemClicked();
    }

    private IOnItemClickedCallback mOnItemClickedCallback;

    /**
     * Without a callback, folder taps, remove taps and merge selections reach no listener.
     */
    public DocAdapter(Context context, List<PdfFile> pdfFileList, String szFrom) {
        this(context, pdfFileList, szFrom, null);
    }

    public DocAdapter(Context context, List<PdfFile> pdfFileList
            , String szFrom
            , IOnItemClickedCallback callback) {
        this.pdfFileList = pdfFileList;
        this.mContext = context;
        this.fileService = new FileService();
        this.mszFrom = szFrom;
        this.mOnItemClickedCallback = callback;
    }

    public void setOnItemClickCallbackWithNothing(IOnItemClickCallbackWithNothing callback) {
        this.mOnItemClickedCallbackWithNothing = callback;
    }

    /**
     * View types come from getItemViewType: 0 inflates the folder row, 1 the device-files row,
     * anything else the document row.
     */
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = null;
        if (viewType == 0) {//文件夹
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_doc_list_folder, parent, false);
        } else if (viewType == 1) {//My device
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_my_device, parent, false);
        } else {//文件
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_doc_list, parent, false);
        }
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        PdfFile pdfItem = pdfFileList.get(position);

        // Device-files rows bind nothing, so their fileNameView tag is never set and onClick and
        // onLongClick stop at the null tag.
        if ("mydevice".equals(pdfItem.type)) {
            return;
        } else {
            holder.img_share.setTag(pdfItem);//for share
        }

        // Holders are reused, so background, drag handle and remove icon are reset before the
        // checked code is applied. The null checks cover layouts that lack these views.
        if (holder.sl_container != null) holder.sl_container.setBackgroundColor(Color.parseColor("#ffffff"));
        if (holder.img_drag != null) holder.img_drag.setVisibility(View.GONE);
        if (holder.img_remove != null) holder.img_remove.setVisibility(View.GONE);
        // Checked codes: 1 unselected with white background, 2 selected with light blue
        // background, 3 remove icon only, 4 drag handle only. Zero or less hides the checkmark but
        // keeps its space (INVISIBLE).
        if (pdfItem.checked > 0) {
            holder.img_checked.setVisibility(View.VISIBLE);
            if (pdfItem.checked == 1) {//未选
                holder.img_checked.setImageResource(R.mipmap.ic_circle_uncheck);
                holder.sl_container.setBackgroundColor(Color.parseColor("#ffffff"));
            } else if (pdfItem.checked == 2) {//选中
                holder.img_checked.setImageResource(R.mipmap.ic_circle_checked);
                holder.sl_container.setBackgroundColor(Color.parseColor("#EAF2FD"));
            } else if (pdfItem.checked == 3) {//删除
                holder.img_checked.setVisibility(View.GONE);
                holder.img_drag.setVisibility(View.GONE);
                holder.img_remove.setVisibility(View.VISIBLE);
            } else if (pdfItem.checked == 4) {//拖拽
                holder.img_drag.setImageResource(R.mipmap.ic_sort_black);
                holder.img_checked.setVisibility(View.GONE);
                holder.img_drag.setVisibility(View.VISIBLE);
                holder.img_remove.setVisibility(View.GONE);
            }
        } else {
            if (holder.img_checked != null) holder.img_checked.setVisibility(View.INVISIBLE);
        }


        holder.fileNameView.setText(pdfItem.fileName);
        holder.fileNameView.setTag(pdfItem);

        // The count is hidden for zero or negative page numbers; the text is set either way.
        holder.pageNumView.setVisibility(pdfItem.pageNum > 0 ? View.VISIBLE : View.GONE);
        holder.pageNumView.setText(pdfItem.pageNum + "");

        if (holder.img_remove != null) {
            holder.img_remove.setTag(pdfItem);
        }
        // Documents get a date and a thumbnail; folders get the fixed folder icon and keep
        // whatever date text the layout holds.
        if (!"folder".equals(pdfItem.type)) {
            holder.lastModifiedView.setText(StringUtil.DateFormat("MM/dd/yyyy HH:mm", pdfItem.lastModified));
            if (pdfItem.thumbPath != null) {
                // Memory and disk caches are skipped, so a thumbnail file rewritten at the same
                // path is read again. override(200, 200) bounds the decoded size.
                Glide.with(mContext).load(new File(pdfItem.thumbPath)).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).override(200, 200).centerCrop().into(holder.thumbView);
            } else {
                // Without a stored thumbnail the first page image stands in. If the document has
                // no pages, the view is cleared.
                List<ImageFile> imageFileLists = DBService.getInstance().getImageFileLists(pdfItem.id);
                // This database lookup runs during binding, once for each document row that has no
                // thumbPath.
                if (imageFileLists != null && imageFileLists.size() > 0) {
                    ImageFile firstImage = imageFileLists.get(0);
                    Glide.with(mContext).load(firstImage.getViewImagePath()).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).centerCrop().override(200, 200).into(holder.thumbView);
                } else {
                    // Clearing stops a reused holder from showing the previous row's image.
                    Glide.with(mContext).clear(holder.thumbView);
                }
            }
        } else {
            Glide.with(mContext).load(R.mipmap.ic_folder).into(holder.thumbView);
        }
        // Mode controls: "doc" shows the menu button on folders and the more container on
        // documents; "docSort" shows the drag handle, overriding the reset above; other modes hide
        // the menu button but keep its space.
        if ("doc".equals(mszFrom)) {
            if ("folder".equals(pdfItem.type)) {
                holder.moreView.setVisibility(View.VISIBLE);
            } else {
                holder.ll_more_container.setVisibility(View.VISIBLE);
            }
        } else if ("docSort".equals(mszFrom)) {
            holder.img_drag.setVisibility(View.VISIBLE);
        } else {
            holder.moreView.setVisibility(View.INVISIBLE);
        }

        // Both branches set all four views, so a reused holder never keeps the lock state of its
        // previous item.
        if (Utility.isNullOrEmpty(pdfItem.password)) {
            holder.img_locked.setVisibility(View.INVISIBLE);
            holder.view_background.setVisibility(View.INVISIBLE);
            holder.thumbView.setVisibility(View.VISIBLE);
            holder.rl_image.setBackgroundResource(R.drawable.shape_main_item);

        } else {
            holder.img_locked.setVisibility(View.VISIBLE);
            holder.view_background.setVisibility(View.VISIBLE);
            holder.thumbView.setVisibility(View.INVISIBLE);
            holder.rl_image.setBackgroundResource(0);
        }
    }


    @Override
    public int getItemCount() {
        // A null list gives zero rows instead of failing.
        return pdfFileList == null ? 0 : pdfFileList.size();
    }

    /**
     * Any type other than "folder" or "mydevice", null included, is treated as a document row (2).
     */
    @Override
    public int getItemViewType(int position) {
        PdfFile pdfFile = pdfFileList.get(position);
        if ("folder".equals(pdfFile.type)) {
            return 0;
        } else if ("mydevice".equals(pdfFile.type)) {
            return 1;
        }
        return 2;
    }

    /**
     * Looks up every child any row layout can hold, so each field may be null for a given layout.
     * Listeners are set once here and read the current item from fileNameView's tag, which
     * onBindViewHolder refreshes on each bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private FrameLayout sl_container;
        private LinearLayout ll_more_container;
        private LinearLayout ll_file_manager;
        private TextView fileNameView;
        private TextView lastModifiedView;
        private TextView lengthView;
        private RoundedImageView thumbView;
        private View moreView;
        private TextView pageNumView;
        private ImageView img_share, img_checked, img_drag, img_remove;
        private ImageView img_locked;
        private View view_background;
        private RelativeLayout rl_image;

        public ViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
            ll_more_container = view.findViewById(R.id.ll_more_container);
            sl_container = view.findViewById(R.id.sl_container);
            fileNameView = view.findViewById(R.id.fileNameView);
            lastModifiedView = view.findViewById(R.id.lastModifiedView);
            lengthView = view.findViewById(R.id.lengthView);
            thumbView = view.findViewById(R.id.thumbView);
            moreView = view.findViewById(R.id.moreView);
            pageNumView = view.findViewById(R.id.pageNumView);
            img_share = view.findViewById(R.id.img_share);
            img_checked = view.findViewById(R.id.img_checked);
            img_drag = view.findViewById(R.id.img_drag);
            img_remove = view.findViewById(R.id.img_remove);
            ll_file_manager = view.findViewById(R.id.ll_file_manager);

            img_locked = view.findViewById(R.id.img_locked);
            view_background = view.findViewById(R.id.view_background);
            rl_image = view.findViewById(R.id.rl_image);

            // 打开设备文件列表
            if (ll_file_manager != null) {
                // Logs the device-list tap (plus an extra event in "pdfToLongImage" mode) and
                // opens the device PDF list with the same mode string.
                ll_file_manager.setOnClickListener(v -> {
                    if ("pdfToLongImage".equals(mszFrom)) {
                        FirebaseUtils.logEvent("PDFCHOOSE2_MYDEVICE_TAP");
                    } else if ("pdfPassword".equals(mszFrom)) {

                    } else if ("pdfMerge".equals(mszFrom)) {

                    } else if ("pdfExtract".equals(mszFrom)) {

                    }
                    FirebaseUtils.logEventScanner("FILECHOOSE_MYDEVICE_TAP");
                    PdfFileListActivity.navThis(mContext, mszFrom);
                });
            }
            //更多按钮
            if (moreView != null) {
                moreView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FirebaseUtils.logEvent("DOCS_FOLDER_MORE_TAP");
                        // The tag is read at tap time rather than captured, because the holder may
                        // since have been bound to another item.
                        PdfFile tag = (PdfFile) fileNameView.getTag();
                        if ("folder".equals(tag.type)) {
                            ViewUtils.showFolderMoreMenu(mContext, view, tag, new PopupFolderMoreMenu.IOnPopFolderMoreMenuCallback() {
                                @Override
                                public void onRename(PdfFile pdfFile) {
                                    // Rename redraws every row to show the new name.
                                    notifyDataSetChanged();
                                }

                                @Override
                                public void onDelete(PdfFile pdfFile) {
                                    // The folder is removed from the shared list, then all rows
                                    // are redrawn.
                                    pdfFileList.remove(pdfFile);
                                    notifyDataSetChanged();
                                }
                            });
                        } else {
                            fileService.showFilePopwindow(mContext, tag, DocAdapter.this, null);
                        }
                    }
                });
            }
            //文件分享按钮
            if (img_share != null) {
                img_share.setOnClickListener(v -> {

                    FirebaseUtils.logEvent("DOC_FILESHARE_TAP");

                    // Sharing needs at least one page image. When pages exist, lastModified is set
                    // to now and saved before EditShareActivity opens; otherwise tip6 is shown.
                    PdfFile tag = (PdfFile) fileNameView.getTag();
                    List<ImageFile> imageFileLists = DBService.getInstance().getImageFileLists(tag.id);
                    if (imageFileLists != null && imageFileLists.size() > 0) {
                        tag.lastModified = new Date().getTime();//分享 更新时间
                        DBService.getInstance().saveOrUpdate(tag);//保存修改时间

                        // The raw cast requires getImageFileLists to return an ArrayList instance.
                        EditShareActivity.navThis(mContext, (ArrayList) imageFileLists, tag);
                    } else {
                        Toast.makeText(mContext, R.string.tip6, Toast.LENGTH_SHORT).show();
                    }
                });
            }
            // 删除
            if (img_remove != null) {
                // Passes the item tagged on img_remove during binding; with no callback the tap
                // does nothing.
                img_remove.setOnClickListener(v -> {
                    if (null != mOnItemClickedCallback)
                        mOnItemClickedCallback.onDelete((PdfFile) img_remove.getTag());
                });
            }
        }

        /**
         * The no-item callback fires first, for every row, before the tag check below.
         */
        @Override
        public void onClick(View view) {
            if (mOnItemClickedCallbackWithNothing != null) {
                mOnItemClickedCallbackWithNothing.onItemClicked();
            }
            //文件夹点击
            PdfFile pdfFile = fileNameView == null ? null : (PdfFile) fileNameView.getTag();
            if (pdfFile == null) {
                return;
            }
            if ("folder".equals(pdfFile.type)) {
                if (null != mOnItemClickedCallback) {
                    mOnItemClickedCallback.onItemClicked(pdfFile);
                }
            } else {//file
                // In "pdfPassword" mode, unprotected files get the set-password dialog and
                // protected ones the tips dialog. Either OK stores the new password in the
                // database and on the item, then reports the item.
                if ("pdfPassword".equals(mszFrom)) {
                    if (Utility.isNullOrEmpty(pdfFile.password)) {
                        //重置密码
                        ViewUtils.showResetPwd(mContext, new BaseDialogView.IOnClickedWithParamCallback() {
                            @Override
                            public void onOk(String pwd) {
                                resetPasswordSuccess(pwd, pdfFile);
                                //跳转到详情
                                if (mOnItemClickedCallback != null) {
                                    mOnItemClickedCallback.onItemClicked(pdfFile);
                                }
                            }
                        });
                    } else {//如果有密码提示开启密码
                        ViewUtils.showResetPwdTips(mContext, new BaseDialogView.IOnClickedWithParamCallback() {
                            @Override
                            public void onOk(String pwd) {
                                resetPasswordSuccess(pwd, pdfFile);
                                //跳转到详情
                                if (mOnItemClickedCallback != null) {
                                    mOnItemClickedCallback.onItemClicked(pdfFile);
                                }
                            }
                        });
                    }
                } else if ("pdfUnlock".equals(mszFrom)) {
                    // In "pdfUnlock" mode only protected files proceed. The password window (mode
                    // 2) signals success through onDelete, which is forwarded as onItemClicked.
                    // Unprotected files get an error toast.
                    if (!Utility.isNullOrEmpty(pdfFile.password)) {//开密码弹窗
                        new FileService().showEnterPassword2Window(mContext, pdfFile, 2, new IOnItemClickedCallback() {
                            @Override
                            public void onItemClicked(PdfFile pdfFile) {

                            }

                            @Override
                            public void onDelete(PdfFile pdfFile) {
                                if (mOnItemClickedCallback != null) {
                                    mOnItemClickedCallback.onItemClicked(pdfFile);
                                }
                            }
                        });
                    } else {
                        Utility.toastMakeError(mContext, mContext.getResources().getString(R.string.file_no_encrypt));
                    }
                } else if ("pdfMerge".equals(mszFrom) && pdfFile.checked==2) {
                    onPdfItemClicked(pdfFile);

                } else if (!Utility.isNullOrEmpty(pdfFile.password)) {//开密码弹窗
                    new FileService().showEnterPassword2Window(mContext, pdfFile, 1, new IOnItemClickedCallback() {
                        @Override
                        public void onItemClicked(PdfFile pdfFile) {
                            onPdfItemClicked(pdfFile);
                        }

                        @Override
                        public void onDelete(PdfFile pdfFile) {

                        }
                    });
                } else {
                    onPdfItemClicked(pdfFile);
                }
            }
        }

        /**
         * Marks every item unselected (1) and this one selected (2), returning true so the long
         * press is consumed. Nothing is redrawn here, so rows show the change only after the next
         * bind.
         */
        @Override
        public boolean onLongClick(View view) {
            PdfFile tag = fileNameView == null ? null : (PdfFile) fileNameView.getTag();
            if (tag == null) {
                return false;
            }
            for (PdfFile datum : pdfFileList) {
                datum.checked = 1;
            }
            tag.checked = 2;
            return true;
        }


        /**
         * Each navigating mode loads the document's pages from DBService by id and opens its
         * screen. "pdfMerge" instead toggles selection: checked 1 becomes 2, any other value
         * becomes 1, then the item is reported and its row redrawn. Modes not listed, such as
         * "docSort", do nothing.
         */
        private void onPdfItemClicked(PdfFile pdfFile) {
            if ("doc".equals(mszFrom)) {
                List<ImageFile> imageFileLists = DBService.getInstance().getImageFileLists(pdfFile.id);
                PageListActivity.navThis(mContext, "", pdfFile, (ArrayList) imageFileLists);
            } else if ("pdfToLongImage".equals(mszFrom)) {
                List<ImageFile> imageFileLists = DBService.getInstance().getImageFileLists(pdfFile.id);
                PdfLongImageViewerActivity.navThis(mContext, mszFrom, pdfFile, imageFileLists);
            } else if ("pdfMerge".equals(mszFrom)) {
                if (pdfFile.checked == 1) {
                    pdfFile.checked = 2;
                } else {
                    pdfFile.checked = 1;
                }
                if (mOnItemClickedCallback != null) {
                    mOnItemClickedCallback.onItemClicked(pdfFile);
                }
                // lastIndexOf finds the row by equals, so the item must still be in pdfFileList.
                notifyItemChanged(pdfFileList.lastIndexOf(pdfFile));
            } else if ("pdfExtract".equals(mszFrom)) {
                List<ImageFile> imageFileLists = DBService.getInstance().getImageFileLists(pdfFile.id);
                PdfExtractSelectedActivity.navThis(mContext, mszFrom, pdfFile.fileName, (ArrayList) imageFileLists);
            } else if ("pdfAntiWatermark".equals(mszFrom)) {
                List<ImageFile> imageFileLists = DBService.getInstance().getImageFileLists(pdfFile.id);
                AntiWatermarkActivity.navThis(mContext, mszFrom, "", pdfFile, imageFileLists, true, pdfFile.fileName);

            } else if ("pdfAdjustment".equals(mszFrom)) {
                List<ImageFile> imageFileLists = DBService.getInstance().getImageFileLists(pdfFile.id);
                ImageFileAdjustmentActivity.navThis(mContext, mszFrom, pdfFile.fileName, pdfFile, (ArrayList) imageFileLists);
            } else if ("importFiles".equals(mszFrom)) {

                List<ImageFile> imageFileLists = DBService.getInstance().getImageFileLists(pdfFile.id);
                PageListActivity.navThis(mContext, mszFrom, pdfFile, (ArrayList) imageFileLists);
            }
        }
    }

    /**
     * Returns the same list, not a copy; the cast requires the list passed to the constructor to
     * be an ArrayList.
     */
    public ArrayList<PdfFile> getPdfFileList() {
        return (ArrayList<PdfFile>) pdfFileList;
    }

    /**
     * Truncating integer division: 1536000 bytes gives 1500 KB, and 1500/1024 = 1, so "1MB";
     * 900000 bytes gives 878 KB, below 1024, so "878KB".
     */
    private String getSize(long length) {
        Long fileSizeUnit = 1024L;
        Long kb = length / fileSizeUnit;
        if ((kb / fileSizeUnit) > 0) {
            return (kb / fileSizeUnit) + "MB";
        }
        return kb + "KB";
    }

    /**
     * Created in the constructor and used for the more-button menu on document rows.
     */
    private FileService fileService;

    /**
     * Writes the password to the database, then onto the item, so the lock display appears at the
     * item's next bind. No redraw is requested here.
     */
    private void resetPasswordSuccess(String pwd, PdfFile pdfFile) {
        DBService.getInstance().updatePwd(pwd, pdfFile.id);
        pdfFile.password = pwd;
    }
}
