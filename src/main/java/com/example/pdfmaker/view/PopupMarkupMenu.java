/*
 * Shows a markup menu under a view for one page image, offering smudge and annotation. Either
 * choice dismisses the popup and opens the doodle editor on that image through navDoodleActivity;
 * the two differ only in the doodle type passed.
 */
package com.example.pdfmaker.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import cn.hzw.doodle.DoodleParams;

import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.edit.DoodleActivity;
import com.example.pdfmaker.utils.PathUtils;
import com.example.pdfmaker.vo.ConstValue;
import com.example.pdfmaker.vo.ImageFile;

public class PopupMarkupMenu extends BasePopupView
{
    public PopupMarkupMenu(Context ctx)
    {
        super(ctx);
    }

    @Override
    public View getView()
    {
        return LayoutInflater.from(mCtx).inflate(R.layout.popup_markup_menu, null);
    }

    public void showDialogView(View view, ImageFile imageFile)
    {
        super.showDialogView(view);
        // If the base call left no view, no rows get listeners.
        if(mView == null)
            return;

        // 涂抹
        LinearLayout ll_smudge = mView.findViewById(R.id.ll_smudge);
        ll_smudge.setOnClickListener(view1 ->
        {
            dismiss();
            // Smudging passes doodle type 1 and annotation passes 2; the editor gets the number as
            // DoodleParams.mDoodleType.
            navDoodleActivity(imageFile, 1);
        });

        // 批注
        LinearLayout ll_annotation = mView.findViewById(R.id.ll_annotation);
        ll_annotation.setOnClickListener(view1 ->
        {
            dismiss();
            navDoodleActivity(imageFile, 2);
        });
    }

    /**
     * Opens DoodleActivity on the page image with white paint of unit size 2. The save path is a
     * directory. The result returns to the hosting Activity under request code RQ_DOODLE, so
     * mCtx must be an Activity.
     */
    private void navDoodleActivity(ImageFile imageFile, int doodleType)
    {
        DoodleParams params = new DoodleParams();
        params.mImagePath = imageFile.imagePath;
        // Only a directory is given here; mSavePathIsDir below tells the editor to treat it as
        // one.
        params.mSavePath = PathUtils.getImageDoodleRootPath();
        params.mPaintColor = Color.WHITE;
        params.mSavePathIsDir = true;
        params.mPaintUnitSize = 2f;
        params.mDoodleType = doodleType;
        DoodleActivity.startActivityForResult((Activity) mCtx, params, imageFile, ConstValue.RQ_DOODLE);
    }
}
