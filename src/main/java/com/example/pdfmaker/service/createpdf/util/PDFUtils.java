package com.example.pdfmaker.service.createpdf.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.example.pdfmaker.service.createpdf.interfaces.OnPdfReorderedInterface;
import com.example.pdfmaker.utils.ThreadPoolUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Page helpers for an existing PDF.
 */
public class PDFUtils {

    private final Activity mContext;

    public PDFUtils(Activity context) {
        mContext = context;
    }

    /**
     * Renders every page of the PDF (the Uri when one is given, else the file path) to a bitmap,
     * one pixel per point on white, in the background. The list, in page order, or the failure
     * is reported on the UI thread.
     */
    public void reorderPdfPages(Uri uri, String path, OnPdfReorderedInterface onPdfReorderedInterface) {
        onPdfReorderedInterface.onPdfReorderStarted();
        ThreadPoolUtils.THREADPOOL.execute(() -> {
            ArrayList<Bitmap> bitmaps = new ArrayList<>();
            ParcelFileDescriptor fileDescriptor = null;
            PdfRenderer renderer = null;
            PdfRenderer.Page page = null;
            try {
                fileDescriptor = uri != null ? mContext.getContentResolver().openFileDescriptor(uri, "r")
                        : ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
                renderer = new PdfRenderer(fileDescriptor);
                for (int i = 0; i < renderer.getPageCount(); i++) {
                    page = renderer.openPage(i);
                    Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    page.close();
                    bitmaps.add(bitmap);
                }
                renderer.close();
                mContext.runOnUiThread(() -> onPdfReorderedInterface.onPdfReorderCompleted(bitmaps));
            } catch (Exception e) {
                e.printStackTrace();
                closeQuietly(page, renderer, fileDescriptor);
                mContext.runOnUiThread(onPdfReorderedInterface::onPdfReorderFailed);
            }
        });
    }

    /** Closes what is open of a page, its renderer and their file, ignoring failures. */
    public static void closeQuietly(PdfRenderer.Page page, PdfRenderer renderer, ParcelFileDescriptor fileDescriptor) {
        try { if (page != null) page.close(); } catch (Exception ignored) { }
        try { if (renderer != null) renderer.close(); } catch (Exception ignored) { }
        try { if (fileDescriptor != null) fileDescriptor.close(); } catch (Exception ignored) { }
    }
}
