/*
 * Offers two ways to merge the documents passed to showDialogView into one new document, plus
 * cancel. Both run on a ProgressDlg. doInBackground gathers every page of each source in list
 * order, sums the sizes of their image files and saves a new PdfFile record. onMainExecute then
 * reads the returned array and, on success, dismisses the popup and opens PageListActivity on the
 * merged pages. Keeping the originals duplicates each page's image file and record; not keeping
 * them moves the existing page records and deletes the source documents. The mArrayPdfFiles field
 * carries the selection from showDialogView to these background tasks.
 */
package com.example.pdfmaker.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.blankj.utilcode.util.FileUtils;
import com.example.pdfmaker.R;
import com.example.pdfmaker.activity.PageListActivity;
import com.example.pdfmaker.base.ProgressDlg;
import com.example.pdfmaker.service.DBService;
import com.example.pdfmaker.utils.FirebaseUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.vo.ImageFile;
import com.example.pdfmaker.vo.PdfFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PopupMergeMethodMenu extends BasePopupView
{
    /**
     * Set on each showDialogView call and read later on the background thread; the merged page
     * order follows this list's order.
     */
    ArrayList<PdfFile> mArrayPdfFiles;

    public PopupMergeMethodMenu(Context ctx)
    {
        super(ctx);
    }

    @Override
    public View getView()
    {
        return LayoutInflater.from(mCtx).inflate(R.layout.popup_merge_method_menu, null);
    }

    public void showDialogView(View view, ArrayList<PdfFile> arrayPdfFiles)
    {
        FirebaseUtils.logEvent("MERGE_METHOD_POPUP");
        mArrayPdfFiles = arrayPdfFiles;

        // The rows below are looked up on mView, which must be present after the base call.
        super.showDialogView(view);
        LinearLayout ll_merge_and_keep = mView.findViewById(R.id.ll_merge_and_keep);
        LinearLayout ll_merge_not_keep = mView.findViewById(R.id.ll_merge_not_keep);
        LinearLayout ll_cancel = mView.findViewById(R.id.ll_cancel);
        ll_merge_and_keep.setOnClickListener(view1 ->
        {
            FirebaseUtils.logEvent("MERGE_METHOD_KEEPOLDFILES");
            thread_createNewPdf();
        });

        ll_merge_not_keep.setOnClickListener(view1 ->
        {
            FirebaseUtils.logEvent("MERGE_METHOD_NOTKEEPOLDFILES");
            thread_notKeep();
        });

        ll_cancel.setOnClickListener(view1 ->
        {
            FirebaseUtils.logEvent("MERGE_METHOD_CANCEL");
            dismiss();
        });
    }

    // 保留原文件，并新建一个文件
    private void thread_createNewPdf()
    {
        new ProgressDlg(mCtx).showDialog(new ProgressDlg.EventsInProgressDlg()
        {
            @Override
            public Object doInBackground(String... values)
            {
                ArrayList<ImageFile> arrayImageFiles = new ArrayList<>();
                // Total bytes of all page images: sources with pages of 100 and 200 bytes and
                // another of 50 bytes give a length of 350.
                long length = 0;
                for(PdfFile pdfFile : mArrayPdfFiles)
                {
                    List<ImageFile> imageFiles = DBService.getInstance().getImageFileLists(pdfFile.id);
                    for(ImageFile imageFile : imageFiles)
                        length += FileUtils.getFileLength(imageFile.imagePath);
                    arrayImageFiles.addAll(imageFiles);
                }

                PdfFile pdfFile = new PdfFile();
                pdfFile.id = Utility.getGUID();
                pdfFile.fileName = PdfFile.getDefaultFileName();
                pdfFile.filePath = "";
                pdfFile.lastModified = new Date().getTime();
                pdfFile.length = length;
                // Page count across all sources, for example 3 pages plus 2 pages gives 5.
                pdfFile.pageNum = arrayImageFiles.size();
                // With no pages, thumbPath stays unset and pageNum is 0, and the record is still
                // saved.
                if(arrayImageFiles.size() > 0)
                    pdfFile.thumbPath = arrayImageFiles.get(0).getViewImagePath();
                boolean isCreated = DBService.getInstance().saveOrUpdate(pdfFile);
                // Page copies are made only if the merged record was saved; otherwise the result
                // reports failure and nothing else is written.
                if(isCreated)
                {
                    // 把现有图片全部拷贝一份，作为新文件的图片
                    for(ImageFile imageFile : arrayImageFiles)
                    {
                        // The ImageFile objects taken from the source lists are changed in place,
                        // so after the loop they describe the copies and are what PageListActivity
                        // receives.
                        imageFile.id = 0;
                        imageFile.pdfId = pdfFile.id;
                        // 本来效果图、tmp根据参数适用于原文件，所以新的清空
                        imageFile.filterType = -1;
                        imageFile.imageFilterPath = "";
                        imageFile.imageTmpPath = "";
                        imageFile.cropRealPoints = null;
                        // The copy sits beside the source image, named from the current date
                        // string, and keeps the source extension.
                        String strNewImagePath = FileUtils.getDirName(imageFile.imagePath) + File.separator + Utility.getStrDateByCurrentDate() + "." + FileUtils.getFileExtension(imageFile.imagePath);
                        FileUtils.copy(imageFile.imagePath, strNewImagePath);
                        imageFile.imagePath = strNewImagePath;
                        DBService.getInstance().saveOrUpdate(imageFile);
                    }
                }

                // onMainExecute reads this array by position: index 0 is the success flag, 1 the
                // new document and 2 its pages.
                return new Object[]{isCreated, pdfFile, arrayImageFiles};
            }

            @Override
            public void onMainExecute(Object result)
            {
                Object[] resultArray = (Object[]) result;
                boolean isSuccess = Utility.getSafeBoolean(resultArray[0]);
                PdfFile pdfFile = (PdfFile) resultArray[1];
                ArrayList<ImageFile> arrayImageFiles = (ArrayList<ImageFile>) resultArray[2];
                // On failure the popup stays open, so the user can choose again or cancel.
                if(Utility.getSafeBoolean(isSuccess))
                {
                    Utility.toastMakeSuccess(mCtx, mCtx.getResources().getString(R.string.opera_success));
                    dismiss();
                    PageListActivity.navThis(mCtx, "pdfMerge", pdfFile, arrayImageFiles);
                }
                else
                {
                    Utility.toastMakeSuccess(mCtx, mCtx.getResources().getString(R.string.opera_fail));
                }
            }
        });
    }

    // 不保留原文件，把所有图片移到一个新文件中
    private void thread_notKeep()
    {
        new ProgressDlg(mCtx).showDialog(new ProgressDlg.EventsInProgressDlg()
        {
            @Override
            public Object doInBackground(String... values)
            {
                ArrayList<ImageFile> arrayImageFiles = new ArrayList<>();
                long length = 0;
                for(PdfFile pdfFile : mArrayPdfFiles)
                {
                    List<ImageFile> imageFiles = DBService.getInstance().getImageFileLists(pdfFile.id);
                    for(ImageFile imageFile : imageFiles)
                        length += FileUtils.getFileLength(imageFile.imagePath);
                    arrayImageFiles.addAll(imageFiles);
                }

                PdfFile pdfFile = new PdfFile();
                pdfFile.id = Utility.getGUID();
                pdfFile.filePath = "";
                pdfFile.fileName = PdfFile.getDefaultFileName();
                pdfFile.lastModified = new Date().getTime();
                pdfFile.length = length;
                pdfFile.pageNum = arrayImageFiles.size();
                if(arrayImageFiles.size() > 0)
                    pdfFile.thumbPath = arrayImageFiles.get(0).getViewImagePath();
                boolean isCreated = DBService.getInstance().saveOrUpdate(pdfFile);
                if(isCreated)
                {
                    for(ImageFile imageFile : arrayImageFiles)
                    {
                        // Only pdfId changes, so the merged document reuses the image files and
                        // their filter and crop data as they are.
                        imageFile.pdfId = pdfFile.id;
                        DBService.getInstance().saveOrUpdate(imageFile);
                    }
                    // The source records are deleted only once the merged record is saved.
                    for(PdfFile one : mArrayPdfFiles)
                        DBService.getInstance().deletePdfFile(one.id);
                }
                
                return new Object[]{isCreated, pdfFile, arrayImageFiles};
            }

            @Override
            public void onMainExecute(Object result)
            {
                Object[] resultArray = (Object[]) result;
                boolean isSuccess = Utility.getSafeBoolean(resultArray[0]);
                PdfFile pdfFile = (PdfFile) resultArray[1];
                ArrayList<ImageFile> arrayImageFiles = (ArrayList<ImageFile>) resultArray[2];
                if(Utility.getSafeBoolean(isSuccess))
                {
                    Utility.toastMakeSuccess(mCtx, mCtx.getResources().getString(R.string.opera_success));
                    dismiss();
                    // The pages passed here are the moved records, which now point at the new
                    // document.
                    PageListActivity.navThis(mCtx, "pdfMerge", pdfFile, arrayImageFiles);
                }
                else
                {
                    Utility.toastMakeSuccess(mCtx, mCtx.getResources().getString(R.string.opera_fail));
                }
            }
        });
    }

}
