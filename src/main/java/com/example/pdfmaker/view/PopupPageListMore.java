/*
 * Shows a page-list menu under a view with rename, select and sort rows, and reports the chosen
 * action to the caller through IOnPopupPageListMoreCallback. Each row logs an event and dismisses
 * the popup first. Select and sort report at once, while rename first opens FileService's rename
 * window and reports only when the rename is confirmed.
 */
package com.example.pdfmaker.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.example.pdfmaker.R;
import com.example.pdfmaker.service.FileService;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.vo.PdfFile;

public class PopupPageListMore extends BasePopupView
{
    public enum MENU_TYPE {
        MENU_TYPE_RENAME, // 重命名
        MENU_TYPE_SELECT, // 选择
        MENU_TYPE_SORT // 排序
    }

    /**
     * Receives the action that was taken; the caller decides what to do for each MENU_TYPE.
     */
    public interface IOnPopupPageListMoreCallback
    {
        void onClicked(MENU_TYPE menuType);
    }

    public PopupPageListMore(Context ctx)
    {
        super(ctx);
    }

    @Override
    public View getView()
    {
        return LayoutInflater.from(mCtx).inflate(R.layout.popup_pagelist_more, null);
    }

    /**
     * callback is called without a null check, so it must be supplied.
     */
    public void showDialogView(View view, PdfFile pdfFile, IOnPopupPageListMoreCallback callback)
    {
        super.showDialogView(view);
        if(mView == null)
            return;

        FirebaseUtils.logEventScanner("PAGELIST_POPUP_MORE_DISPLAY");

        // 重命名
        mView.findViewById(R.id.ll_rename).setOnClickListener(view1 ->
        {
            FirebaseUtils.logEventScanner("PAGELIST_POPUP_MORE_RENAME_TAP");
            dismiss();
            FileService fileService = new FileService();
            fileService.showRenameWindow(mCtx, pdfFile, null, new BaseDialogView.IOnClickedCallback(){
                public void onOk()
                {
                    // 重命名窗口同意重命名
                    callback.onClicked(MENU_TYPE.MENU_TYPE_RENAME);
                }

                // Cancelling the rename reports nothing, so the caller is not notified.
                public void onCancel()
                {

                }
            });
        });

        // 选择
        mView.findViewById(R.id.ll_select).setOnClickListener(view1 ->
        {
            FirebaseUtils.logEventScanner("PAGELIST_POPUP_MORE_SELECT_TAP");
            dismiss();
            callback.onClicked(MENU_TYPE.MENU_TYPE_SELECT);
        });

        // 排序
        mView.findViewById(R.id.ll_sort).setOnClickListener(view1 ->
        {
            FirebaseUtils.logEventScanner("PAGELIST_POPUP_MORE_SORT_TAP");
            dismiss();
            callback.onClicked(MENU_TYPE.MENU_TYPE_SORT);
        });
    }
}
