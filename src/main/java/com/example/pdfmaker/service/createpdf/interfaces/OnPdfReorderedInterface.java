/*
 * Callbacks for a page reorder run: one at the start, then either completion with a list of page
 * bitmaps or failure.
 */
package com.example.pdfmaker.service.createpdf.interfaces;

import android.graphics.Bitmap;

import java.util.List;

public interface OnPdfReorderedInterface {
    public void onPdfReorderStarted();
    public void onPdfReorderCompleted(List<Bitmap> pdfImagesBitmap);
    public void onPdfReorderFailed();
}
