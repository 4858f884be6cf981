/*
 * Shows a per-folder "more" dropdown for a PdfFile, placed 106 dp left of the anchor. Rename
 * closes the popup, opens the FileService rename window and calls onRename once it is confirmed.
 * Delete closes the popup, asks for confirmation, deletes the record by id through DBService and
 * then calls onDelete.
 */
package com.example.pdfmaker.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.example.pdfmaker.R;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.service.FileService;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.vo.PdfFile;

public class PopupFolderMoreMenu extends BasePopupView {
    /**
     * Lets the caller react after a rename or delete of the given file has been confirmed.
     */
    public interface IOnPopFolderMoreMenuCallback {
        void onRename(PdfFile file);

        void onDelete(PdfFile file);
    }

    public PopupFolderMoreMenu(Context ctx) {
        super(ctx);
    }

    @Override
    public View getView() {
        return LayoutInflater.from(mCtx).inflate(R.layout.popup_folder_more_menu, null);
    }

    /**
     * Listeners are bound after super.showDialogView, which inflates mView.
     */
    public void showAsDropDown(View anchorView, PdfFile file, IOnPopFolderMoreMenuCallback callback) {
        setShowAsDropdown(anchorView, -Utility.dip2px(mCtx, 106), 0);
        super.showDialogView(anchorView, "#00000000");
        //重命名
        LinearLayout ll_rename = (LinearLayout) mView.findViewById(R.id.ll_rename);
        // The menu is dismissed before the rename window opens; onRename runs only on onOk, and
        // cancel does nothing.
        ll_rename.setOnClickListener(view -> {
            dismiss();
            FirebaseUtils.logEvent("DOCS_FOLDERMORE_RENAME_TAP");
            FileService fileService = new FileService();
            fileService.showRenameWindow(mCtx, file, null, new BaseDialogView.IOnClickedCallback() {
                @Override
                public void onOk() {
                    callback.onRename(file);
                }

                @Override
                public void onCancel() {
                }
            });
        });
        //移动至
        LinearLayout ll_move = (LinearLayout) mView.findViewById(R.id.ll_move);
        ll_move.setOnClickListener(view -> {
            FirebaseUtils.logEvent("DOCS_FOLDERMORE_MOVE_TAP");
        });
        //加密文件夹
        LinearLayout ll_lock = (LinearLayout) mView.findViewById(R.id.ll_lock);
        ll_lock.setOnClickListener(view -> {
        });

        //删除
        LinearLayout ll_delete = (LinearLayout) mView.findViewById(R.id.ll_delete);
        ll_delete.setOnClickListener(view -> {
            FirebaseUtils.logEvent("DOCS_FOLDERMORE_DELETE_TAP");
            dismiss();
            // Nothing is deleted unless the confirm dialog reports onOk.
            ViewUtils.showDeleteOnePage(mCtx, mCtx.getResources().getString(R.string.delete_the_folder), new BaseDialogView.IOnClickedCallback() {
                @Override
                public void onOk() {
                    // The database row is removed before the caller is notified.
                    DBService.getInstance().deletePdfFile(file.id);
                    callback.onDelete(file);
                }

                @Override
                public void onCancel() {
                }
            });
        });
    }

}
